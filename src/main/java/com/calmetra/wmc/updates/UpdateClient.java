/*
 * Asks an update server whether a newer build exists by posting the request's five fields as a
 * URL-encoded form, then turns the HTTP reply into an UpdateResponse. getUpdateInfo builds the
 * form. postRequest sends it with a fresh client and buffers the body before closing the
 * connection. getUpdateResponse maps the status code and hands a 200 body to XmlUpdateParser. No
 * call throws: failures are logged and come back as an unsuccessful response.
 */
package com.calmetra.wmc.updates;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.updates.entities.UpdateRequest;
import com.calmetra.wmc.updates.entities.UpdateResponse;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UpdateClient
{
	private static final String APP_IDENTIFIER = "appIdentifier";

	private static final String APP_VERSION = "appVersion";

	private static final String MCC = "mcc";

	private static final String MNC = "mnc";

	private static final String IMEI = "imei";
	
	private static final int HTTP_OK = 200;

	private static final int HTTP_NOT_FOUND = 404;
	
	/**
	 * Target of every POST; setUrl must be called before getUpdateInfo, as UpdateManager.init
	 * does.
	 */
	private String url;
	
	public void setUrl(String url)
	{
		this.url = url;
	}

	public UpdateResponse getUpdateInfo(UpdateRequest request)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(APP_IDENTIFIER, request.getAppIdentifier()));
		nameValuePairs.add(new BasicNameValuePair(APP_VERSION, request.getAppVersion()));
		nameValuePairs.add(new BasicNameValuePair(MCC, request.getMcc()));
		nameValuePairs.add(new BasicNameValuePair(MNC, request.getMnc()));
		nameValuePairs.add(new BasicNameValuePair(IMEI, request.getImei()));

		HttpResponse httpResponse = postRequest(nameValuePairs);
		return getUpdateResponse(httpResponse);
	}

	/**
	 * post version request
	 * 
	 * @return the HTTP response, or null if the request failed
	 */
	private HttpResponse postRequest(List<NameValuePair> pairs)
	{
		// A new client per call, shut down in the finally block, so no connection outlives this
		// method.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		HttpResponse response = null;
		try
		{
			httppost.setEntity(new UrlEncodedFormEntity(pairs));
			response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				// The body is copied into memory here because the connection manager is shut down
				// before the caller reads it; without the copy the later parse would read from a
				// closed stream.
				response.setEntity(new BufferedHttpEntity(entity));
			}
		}
		catch (UnsupportedEncodingException uee)
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, UpdateManager.TAG, uee.toString(), uee);
		}
		catch (Exception e)
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, UpdateManager.TAG, e.toString(), e);
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}
	
	private UpdateResponse getUpdateResponse(HttpResponse httpResponse)
	{
		UpdateResponse response = new UpdateResponse(false);
		// No reply at all gives an unsuccessful response with no status code set.
		if (httpResponse == null)
		{
			return response;
		}

		switch (httpResponse.getStatusLine().getStatusCode())
		{
			case HTTP_OK:
				response = parseUpdateResponse(httpResponse);
				break;
			// A 404 counts as a completed check: success is set but nothing is parsed, so no
			// update details are filled in.
			case HTTP_NOT_FOUND:
				response.setSuccess(true);
				break;
			default:
				break;
		}

		// Set on whichever object the switch produced, including the parsed one, so callers can
		// tell 200, 404 and other codes apart.
		response.setCode(httpResponse.getStatusLine().getStatusCode());
		return response;
	}

	private UpdateResponse parseUpdateResponse(HttpResponse httpResponse)
	{
		UpdateResponse response = new UpdateResponse(false);
		
		// A null entity makes the getContent call inside the try below throw, so the method
		// returns the unsuccessful default.
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream is = null;
		try 
		{
			is = httpEntity.getContent();
			XmlUpdateParser parser = new XmlUpdateParser();
			parser.parse(is);
			// The parser reports its own XML and I/O errors through the returned object rather
			// than by throwing.
			response = parser.getResponse();
		}
		catch (Exception ex)
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, UpdateManager.TAG, ex.toString(), ex);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return response;
	}
}
