/*
 * Decides whether a phone number belongs to a customer in the expected state, by running a chain
 * of background HTTP tasks against the Tell a Friend platform. A check starts on the main thread
 * and either authenticates first or goes straight to the customer-info request, depending on
 * whether the cached token has expired. Authentication stores the token in this object's fields,
 * which the other tasks read when they build the Authorization header. The customer-info response
 * supplies URL templates, and the check task tries each one until a response confirms the
 * customer. Every outcome reaches the caller through the listener, as either a true or false
 * result or a failure.
 */
package com.calmetra.wmc.tellafriend;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TellAFriendHTTPClient {

    private static final String TAG = "TellAFriendHTTPClient";

    /**
     * Deadline in SystemClock.elapsedRealtime() milliseconds after which the token counts as
     * expired; the initial -1 is below any clock reading, so the first check on a new client
     * always authenticates.
     */
    private long mExpiresIn = -1;
    /**
     * Token type and access token from the last successful authentication, joined with a space to
     * form the Authorization header; both stay empty until a token is received.
     */
    private String mTokenType = "";
    private String mAccessToken = "";

    /**
     * Checks whether the user match any criteria based on its phone number
     *
     * @param config   Tell a Friend access configuration (base URL, client id and secret)
     * @param msisdn   The user's phone number to check the criteria
     * @param listener Listener to receive the result of the operation
     */
    public void checkIfVodafone(final TellAFriendConfig config, final String msisdn, final TellAFriendCallback.NetworkTellAFriendRequestResultCallback listener) {
        // Hops to the main thread before starting any task, so callers on any thread get the same
        // start path and tasks are always executed from the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mExpiresIn < SystemClock.elapsedRealtime()) {
                    new AuthenticationRequestTask(config, msisdn, listener).execute();
                } else {
                    // Refresh is allowed here because the cached token may still be rejected; a
                    // 403 then triggers one re-authentication.
                    new CustomerInfoRequestTask(config, msisdn, true, listener).execute();
                }
            }
        });
    }

    /**
     * Fetches the API endpoint, picks the user-check link templates out of the JSON response and
     * hands them to CheckRequestTask; it ends in a failure callback whenever no templates can be
     * gathered.
     */
    private class CustomerInfoRequestTask extends AsyncTask<Void, Void, Void> {

        private TellAFriendConfig mConfig;
        private String mMSISDN;
        private boolean mTokenRefreshAllowed;
        private TellAFriendCallback.NetworkTellAFriendRequestResultCallback mCallback;

        public CustomerInfoRequestTask(TellAFriendConfig config, String msisdn, boolean tokenRefreshAllowed, TellAFriendCallback.NetworkTellAFriendRequestResultCallback listener) {
            mConfig = config;
            mMSISDN = msisdn;
            mTokenRefreshAllowed = tokenRefreshAllowed;
            mCallback = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(mConfig.getApiEndpoint());
                // Uses the shared token fields at the moment the task runs, so a token stored by a
                // finished AuthenticationRequestTask is picked up.
                String header = mTokenType + " " + mAccessToken;
                httpget.addHeader("Authorization", header);

                HttpResponse response = httpclient.execute(httpget);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse to CustomerInfoRequestTask for number " + mMSISDN + ": " + response.getStatusLine());

                // A 403 with refresh allowed starts re-authentication, which runs this task again
                // with refresh disabled, so a second 403 becomes a plain failure and cannot loop.
                if (mTokenRefreshAllowed && response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                    new AuthenticationRequestTask(mConfig, mMSISDN, mCallback).execute();
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseStr = "";

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseStr += line;
                    }

                    JSONTokener tokener = new JSONTokener(responseStr);
                    JSONObject responseJSON = new JSONObject(tokener);
                    // response in JSON
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse JSON: " + responseJSON.toString());

                    // An empty object such as {} has nothing to search, so it is reported as a
                    // failure rather than as a negative result.
                    if (responseJSON.length() == 0) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Empty JSON object");
                        mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
                        return null;
                    }

                    // isNull is true both when "links" is absent and when it is JSON null.
                    if (responseJSON.isNull("links")) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "JSON object \"links\" not found");
                        mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
                        return null;
                    }

                    ArrayList<String> templates = new ArrayList<String>();
                    // "links" may be an array or a single object; optJSONArray returns null for a
                    // non-array, and getJSONObject then throws if it is neither, which the catch
                    // below turns into a failure.
                    JSONArray linksJsonArray = responseJSON.optJSONArray("links");
                    if (linksJsonArray == null) {
                        JSONObject linksJsonObject = responseJSON.getJSONObject("links");
                        // Only links whose title matches ignoring case are kept; a link missing
                        // either field is skipped instead of failing the request.
                        if (!linksJsonObject.isNull("template") && !linksJsonObject.isNull("title") && "Customer information user check".equalsIgnoreCase(linksJsonObject.getString("title"))) {
                            templates.add(linksJsonObject.getString("template"));
                        }

                    } else {
                        for (int i = 0; i < linksJsonArray.length(); i++) {
                            JSONObject linksJsonObject = linksJsonArray.getJSONObject(i);
                            if (!linksJsonObject.isNull("template") && !linksJsonObject.isNull("title") && "Customer information user check".equalsIgnoreCase(linksJsonObject.getString("title"))) {
                                templates.add(linksJsonObject.getString("template"));
                            }
                        }
                    }

                    if (templates.size() == 0) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "No templates were found");
                        mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
                        return null;
                    }

                    // The refresh flag is passed on, so after a re-authentication a 403 during the
                    // checks is also not retried.
                    new CheckRequestTask(mConfig, templates, mMSISDN, mTokenRefreshAllowed, mCallback).execute();

                } else {
                    // Any other status ends here, including a 403 once refresh is no longer
                    // allowed.
                    mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
                }
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to contact Tell a Friend platform - Exception=" + e.getMessage());
                mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
            }
            return null;
        }
    }

    /**
     * Requests each collected template in order with the caller's number filled in; it reports
     * true on the first confirming response and false only after every template has been tried
     * without one.
     */
    private class CheckRequestTask extends AsyncTask<Void, Void, Void> {

        private TellAFriendConfig mConfig;
        private ArrayList<String> mTemplates;
        private String mMSISDN;
        private boolean mTokenRefreshAllowed;
        private TellAFriendCallback.NetworkTellAFriendRequestResultCallback mCallback;

        public CheckRequestTask(TellAFriendConfig config, ArrayList<String> templates, String msisdn, boolean tokenRefreshAllowed, TellAFriendCallback.NetworkTellAFriendRequestResultCallback listener) {
            mConfig = config;
            mTemplates = templates;
            mMSISDN = msisdn;
            mTokenRefreshAllowed = tokenRefreshAllowed;
            mCallback = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // One request object is reused for all templates; only its URI changes on each
                // pass, and the Authorization header set once stays in place.
                HttpGet httpget = new HttpGet();
                String header = mTokenType + " " + mAccessToken;
                httpget.addHeader("Authorization", header);
                // The number is prefixed with "tel:" and URL-encoded, so "+441234" becomes
                // "?msisdn=tel%3A%2B441234".
                String msisdnTemplate = "?msisdn=" + URLEncoder.encode("tel:" + mMSISDN, "UTF-8");

                for (String template : mTemplates) {
                    // Replaces the literal "{?msisdn}" placeholder, so ".../check{?msisdn}"
                    // becomes ".../check?msisdn=tel%3A%2B441234"; a template without the
                    // placeholder is requested unchanged.
                    String parsedTemplate = template.replace("{?msisdn}", msisdnTemplate);
                    httpget.setURI(URI.create(parsedTemplate));
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPRequest using user-check template: " + parsedTemplate);

                    HttpResponse response = httpclient.execute(httpget);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse to CheckRequestTask for number " + mMSISDN + ": " + response.getStatusLine());

                    // Returns right after starting re-authentication, leaving the remaining
                    // templates untried; the new chain makes its own customer-info request and
                    // checks.
                    if (mTokenRefreshAllowed && response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                        new AuthenticationRequestTask(mConfig, mMSISDN, mCallback).execute();
                        return null;
                    }

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String responseStr = "";

                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            responseStr += line;
                        }

                        JSONTokener tokener = new JSONTokener(responseStr);
                        JSONObject responseJSON = new JSONObject(tokener);
                        // response in JSON
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse JSON: " + responseJSON.toString());

                        // Only a "customer-state" equal, ignoring case, to the expected value
                        // gives a true result; any other 200 response moves on to the next
                        // template.
                        if (!responseJSON.isNull("customer-state") && responseJSON.getString("customer-state").equalsIgnoreCase("vodafone")) {
                            mCallback.onNetworkTellAFriendRequestResultCallback(mMSISDN, true);
                            return null;
                        }
                    } else if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                }

                // Reached when the loop ends without a confirming response, including when no
                // template returned 200.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "None of the template based requests were successful");
                // A negative result, as opposed to the failure callback used when the platform
                // could not be reached or parsed.
                mCallback.onNetworkTellAFriendRequestResultCallback(mMSISDN, false);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to contact Tell a Friend platform - Exception=" + e.getMessage());
                mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
            } finally {
                // Shuts down the client on every path, including the early returns inside the
                // loop.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Obtains a token with a client-credentials POST, stores it in the shared fields and then
     * restarts the customer-info step with refresh disabled.
     */
    private class AuthenticationRequestTask extends AsyncTask<Void, Void, Void> {

        private TellAFriendConfig mConfig;
        private String mMSISDN;
        private TellAFriendCallback.NetworkTellAFriendRequestResultCallback mCallback;

        public AuthenticationRequestTask(TellAFriendConfig config, String msisdn, TellAFriendCallback.NetworkTellAFriendRequestResultCallback listener) {
            mConfig = config;
            mMSISDN = msisdn;
            mCallback = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(mConfig.getApiAuthEndpoint());
                httppost.addHeader("Accept", "application/json");
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Form-encoded body carrying grant type, client id, client secret and the
                // "user_check" scope.
                nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
                nameValuePairs.add(new BasicNameValuePair("client_id", mConfig.getClientId()));
                nameValuePairs.add(new BasicNameValuePair("client_secret", mConfig.getClientSecret()));
                nameValuePairs.add(new BasicNameValuePair("scope", "user_check"));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httppost);

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse to AuthenticationRequestTask for number " + mMSISDN + ": " + response.getStatusLine());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseStr = "";

                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseStr += line;
                    }

                    JSONTokener tokener = new JSONTokener(responseStr);
                    JSONObject responseJSON = new JSONObject(tokener);
                    // response in JSON, logged without the access token
                    JSONObject loggedJSON = new JSONObject(responseJSON.toString());
                    loggedJSON.remove("access_token");
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse JSON: " + loggedJSON.toString());

                    if (responseJSON.length() > 0) {
                        // All three fields are needed; a response missing any of them fails
                        // without touching the previously stored token.
                        if (responseJSON.isNull("access_token") || responseJSON.isNull("token_type") || responseJSON.isNull("expires_in")) {
                            mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
                        } else {
                            mTokenType = responseJSON.getString("token_type");
                            mAccessToken = responseJSON.getString("access_token");
                            // Ten seconds are taken off the lifetime so the token is renewed
                            // before the server rejects it; expires_in 3600 gives a deadline of
                            // now plus (3600 - 10) * 1000 = 3,590,000 ms.
                            mExpiresIn = SystemClock.elapsedRealtime() + ((responseJSON.getInt("expires_in") - 10) * 1000);

                            // Refresh is disabled because the token was just issued; a 403 now
                            // means the check itself failed.
                            new CustomerInfoRequestTask(mConfig, mMSISDN, false, mCallback).execute();
                        }
                    } else {
                        mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
                    }
                } else {
                    mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
                }
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to contact Tell a Friend platform - Exception=" + e.getMessage());
                mCallback.onNetworkTellAFriendRequestFailureCallback(mMSISDN);
            } finally {
                // Shuts down this task's client whether the request succeeded, failed or threw.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
