/*
 * Sends an alert push request to a fixed HTTPS endpoint. sendAlertPushRequest logs the call and
 * starts a PushRequestTask, whose background method builds an XML body from sender, recipient and
 * type, posts it with an Apache HttpClient and logs the status line. Each call gets its own task
 * and client, so requests share nothing, and errors are only logged, never returned.
 */
package com.calmetra.wmc.chats;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TimeoutMessageHTTPClient {
	
	private static final String TAG = "TimeoutMessageHTTPClient";
	
	/**
	 * The constant's name() is sent verbatim as the Type element, so renaming a constant changes
	 * the value sent to the server.
	 */
	public enum APN_TYPE {APN_CHAT, APN_GROUPCHAT, APN_FILETRANSFER, APN_LOCATIONSHARE, APN_VOICECALL, APN_VIDEOCALL};
	
	/**
	 * This method will start the client which will send the alert push message to the platform.
	 * 
	 * @param fromURI		Sender's public user identity
	 * @param toURI			Recipient's public user identity
	 */
	public void sendAlertPushRequest(String fromURI, String toURI, APN_TYPE apnType) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendAlertPushRequest (" + fromURI + " | " + toURI + " | " + apnType + ")");
		// An AsyncTask instance can run only once, so a new one is made per call; this method
		// returns before the request is sent.
		new PushRequestTask(fromURI, toURI, apnType).execute();
	}

	/**
	 * Escapes XML special characters; null is returned unchanged.
	 */
	private static String escapeXml(String value) {
		// A null URI comes back as null, which the string concatenation then writes as the text
		// null.
		if (value == null) {
			return null;
		}
		return TextUtils.htmlEncode(value);
	}
	
	/**
	 * PushRequestTask
	 * AsyncTask that sends the alert push request to the AlertPush platform server
	 */
	private class PushRequestTask extends AsyncTask<Void, Void, Void> {

		private final String serverURI = "https://alerts.example/PNG/api/telco/client/sendAlertPushRequest";
		
		private String fromURI;
		private String toURI;
		private String apnType;
		
		public PushRequestTask(String fromURI, String toURI, APN_TYPE apnType) {
			this.fromURI = fromURI;
			this.toURI = toURI;
			// Converted here, on the caller's thread, so a null type throws NullPointerException
			// at construction rather than in the background.
			this.apnType = apnType.name();
		}
		
		@Override
    	protected Void doInBackground(Void... params) {
    		
			HttpClient httpclient = new DefaultHttpClient();
			try {
	            HttpPost httpPost = new HttpPost(serverURI);
	            httpPost.addHeader("Accept", "application/xml");
	                        
	            // Only the URIs pass through escapeXml; the type is an enum constant name made of
	            // identifier characters.
	            String xmlString="<?xml version=\"1.0\"?>" +
	        			 "<SendAlertPushRequest><SIP-URI>" + escapeXml(fromURI) + "</SIP-URI>" +
	        			 "<ToURI>" + escapeXml(toURI) + "</ToURI>" +
	        			 "<Type>" + apnType + "</Type>" +
	           			 "</SendAlertPushRequest>";

	            StringEntity entity = new StringEntity(xmlString, "UTF-8");
	            entity.setContentType("application/xml");
	            
	            httpPost.setEntity(entity);
			
	            // Execute HTTP POST Request
	            HttpResponse response = httpclient.execute(httpPost);
	                    
	            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse to PushRequestTask (" + fromURI + " | " + toURI + " | " + apnType + 
	            					"): " + response.getStatusLine());
	            
	            response.getStatusLine().getStatusCode();
			} catch (Exception e){
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to contact Alert Push platform - Exception=" + e.getMessage());
			} finally {
				// Runs on success and failure alike, so the client's connections are released
				// either way.
				httpclient.getConnectionManager().shutdown();
			}
            
            return null;
        }
    	
    }
	
}
