/*
 * Sends the device's update query as an HTTP form POST and turns the reply into an UpdateResponse.
 * getUpdateInfo packs the request fields into form parameters, and postRequest sends them to the
 * URL last given to setUrl and buffers the body. handleResponse then decides by status code
 * whether parseResponseBody hands the body to XmlUpdateParser. Failures are logged and returned as
 * an UpdateResponse rather than thrown.
 */
package com.calmetra.wmc.tasks;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.update.UpdateRequest;
import com.calmetra.wmc.update.UpdateResponse;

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

public class UpdateHttpClient {
    /**
     * Must be set through setUrl before getUpdateInfo; UpdateManager sets it in isUpdateEnabled.
     */
    private String serverUrl;

    public void setUrl(String url) {
        serverUrl = url;
    }

    public UpdateResponse getUpdateInfo(UpdateRequest updateInfo) {
        // The field names are the ones the server reads; a null value from the request is still
        // added as a parameter.
        List<NameValuePair> parms = new ArrayList<NameValuePair>();
        parms.add(new BasicNameValuePair("appIdentifier", updateInfo.getAppIdentifier()));
        parms.add(new BasicNameValuePair("appVersion", updateInfo.getAppVersion()));
        parms.add(new BasicNameValuePair("mcc", updateInfo.getMcc()));
        parms.add(new BasicNameValuePair("mnc", updateInfo.getMnc()));
        parms.add(new BasicNameValuePair("imei", updateInfo.getImei()));

        HttpResponse httpResponse = postRequest(parms);
        return handleResponse(httpResponse);
    }

    private HttpResponse postRequest(List<NameValuePair> parms) {
        // A new client is made per request and its connection manager is shut down in finally, so
        // no connection is reused between checks.
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = null;

        try {
            HttpPost httppost = new HttpPost(serverUrl);
            // The UrlEncodedFormEntity constructor declares UnsupportedEncodingException, which is
            // why that exception has its own catch.
            httppost.setEntity(new UrlEncodedFormEntity(parms));
            response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // Buffering copies the body into memory now, because the finally block shuts the
                // connection down before handleResponse reads it.
                response.setEntity(new BufferedHttpEntity(entity));
            }

        } catch (UnsupportedEncodingException e) {
            Logger.error("UpdateManager", e.toString(), e);
        } catch (Exception e) {
            // A failure before execute returns is logged and leaves response null, which
            // handleResponse turns into a failed result.
            Logger.error("UpdateManager", e.toString(), e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return response;
    }

    private UpdateResponse handleResponse(HttpResponse response) {
        UpdateResponse updateResponse = new UpdateResponse(false);

        if (response != null) {
            // Example: 200 parses the XML body; 404 yields success true with no parsed fields and
            // code 404; a null response yields success false with no code set.
            if (response.getStatusLine().getStatusCode() == 200) {
                updateResponse = parseResponseBody(response);
            } else {
                updateResponse.setSuccess(true);
            }

            updateResponse.setCode(response.getStatusLine().getStatusCode());
        }

        return updateResponse;
    }

    private UpdateResponse parseResponseBody(HttpResponse response) {
        UpdateResponse updateResponse = new UpdateResponse(false);
        // A 200 reply with no entity makes the getContent call throw; that is caught below and the
        // failed response is returned.
        HttpEntity entityResponse = response.getEntity();
        InputStream stream = null;

        try {
            stream = entityResponse.getContent();

            // The parser logs its own XML errors and then reports success=false, so a truncated
            // body yields no partly filled response.
            XmlUpdateParser xmlUpdateParser = new XmlUpdateParser();
            xmlUpdateParser.parse(stream);
            updateResponse = xmlUpdateParser.getResponse();

        } catch (Exception e) {
            Logger.error("UpdateManager", e.toString(), e);
        } finally {
            // Errors from close are ignored because the body has already been read into the
            // parser's result.
            try {
                if (stream != null) {
                    stream.close();
                }

            } catch (Exception e) {
            }
        }

        return updateResponse;
    }
}
