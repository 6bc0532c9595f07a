/*
 * Fetches the promo link for the device's MCC on a background thread and keeps it in preferences
 * as a JSON session of MCC, ETag and URL. A stored session that is valid for the current MCC
 * supplies its ETag as If-None-Match, so the server may answer 304, in which case the saved values
 * are written back unchanged. A 200 body is parsed for the link and paired with the response ETag.
 * Any other status, or an exception before saving, leaves the stored session as it was. When the
 * task ends or is cancelled, the listener is called on the main thread.
 */
package com.calmetra.wmc.settings;

import android.os.AsyncTask;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Async task for obtaining a url with offers app for the MCC country
 */
public class ObtainMoreVodafoneUrlTask extends AsyncTask<Void, Void, Void> {
    private TaskFinishedListener listener;

    /**
     * Constructor
     * @param listener callback to return after execution
     */
    public ObtainMoreVodafoneUrlTask(TaskFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DefaultHttpClient httpClient = null;
        try {
            final String mcc = AppUtils.getMCC();
            final String currentSession = PreferencesHelper.getCurrentMoreVodafoneAppsUrlSession(WmcApplication.getContext());
            // convertToSession yields null when nothing is stored or the stored JSON lacks any of
            // its three keys.
            MoreVodafoneAppsUrlSession data = MoreVodafoneAppsUrlSession.convertToSession(currentSession);
            boolean hasSession = data != null;
            httpClient = new DefaultHttpClient();
            String url = "https://promos.example/api/promos/" + mcc;
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept", "application/json");
            httpGet.addHeader("Content-Type", "application/json");
            // The conditional header is only sent when the session has a non-empty URL and ETag
            // and was saved for this same MCC. For example, a session saved under one MCC while
            // the device now reports another gets a full request.
            if (hasSession && data.isValid(mcc)) {
                httpGet.addHeader("If-None-Match", data.getETag());
            }
            Logger.debug("ObtainMoreVodafoneUrlHttpClientTask", "doInBackground HTTPRequest for mcc: " + mcc);
            HttpResponse response = httpClient.execute(httpGet);

            Logger.debug("ObtainMoreVodafoneUrlHttpClientTask", "HTTPResponse to ObtainMoreVodafoneAppsTask, statusCode: "+response.getStatusLine().getStatusCode());

            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    StringBuilder builder = new StringBuilder();
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                    try {
                        String aux;
                        while ((aux = buffer.readLine()) != null) {
                            builder.append(aux);
                        }
                    } finally {
                        buffer.close();
                    }

                    JSONTokener tokener = new JSONTokener(builder.toString());
                    JSONObject finalResult = new JSONObject(tokener);
                    Logger.debug("ObtainMoreVodafoneUrlHttpClientTask", "HTTPResponse JSON: " + finalResult.toString());

                    // The url variable is reused to hold the href found under links and the
                    // relation key. A missing key throws JSONException, which is caught below, so
                    // nothing is saved.
                    url = finalResult.getJSONObject("links").getJSONObject("http://start.ixvoza.com/rels/promos/inapp").getString("href");
                    Header header = response.getFirstHeader("ETag");
                    // With no ETag header an empty string is stored. isValid then fails on the
                    // next run, so that request goes out without If-None-Match.
                    String eTag = header != null ? header.getValue() : "";
                    saveSession(mcc, eTag, url);
                    break;
                case 304:
                    saveSession(mcc, data.getETag(), data.getUrl());
                    break;
                default:
                    Logger.warn("ObtainMoreVodafoneUrlHttpClientTask", "Unexpected response: " + response.getStatusLine().getStatusCode());
                    break;
            }

        } catch (Exception e) {
            // Network, HTTP and JSON failures are only logged. The task still completes normally,
            // so onPostExecute notifies the listener.
            Logger.error("ObtainMoreVodafoneUrlHttpClientTask", "Failed to obtain url - Exception=" + e);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * Save session for future comparison
     * @param currentMcc the most recently used MCC
     * @param eTag the eTag to save
     * @param url the url to save
     */
    private void saveSession(String currentMcc, String eTag, String url) {
        final MoreVodafoneAppsUrlSession obj = new MoreVodafoneAppsUrlSession(currentMcc, eTag, url);
        PreferencesHelper.setCurrentMoreVodafoneAppsUrlSession(WmcApplication.getContext(), MoreVodafoneAppsUrlSession.convertFromSession(obj));
    }

    /**
     * Notify listeners that this task is finished
     * @param result the result of this task
     */
    @Override
    protected void onPostExecute(Void result) {
        listener.taskFinished();
    }

    /**
     * Notify listeners that this task is finished
     */
    @Override
    protected void onCancelled() {
        listener.taskFinished();
    }

    /**
     * Notify listeners that this task is finished
     * @param result the result of this task
     */
    @Override
    protected void onCancelled(Void result) {
        // AsyncTask calls this on cancellation. Because it does not call super, the no-argument
        // onCancelled is not reached through it, so the listener gets one call.
        listener.taskFinished();
    }
}
