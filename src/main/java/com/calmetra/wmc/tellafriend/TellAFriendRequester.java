package com.calmetra.wmc.tellafriend;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class that handles all Tell a Friend network requests
 */
class TellAFriendRequester {

    private long tokenExpiry = -1;
    private String tokenType = "";
    private String accessToken = "";

    private ArrayList<String> templateCache = new ArrayList<>();
    private long templateCacheTime = 0;

    /**
     * Trigger a network request to check the given number, authenticating first if the token has expired
     *
     * @param config      The configuration to use for the Tell a Friend network request
     * @param phoneNumber The phone number to check
     * @param trigger     The trigger to use
     * @param callback    The result callback to invoke with the request outcome
     */
    void checkIsVodafone(final com.calmetra.wmc.tellafriend.TellAFriendConfig config, final String phoneNumber, final String trigger,
                         final com.calmetra.wmc.tellafriend.TellAFriendCallbacks.NetworkRequestCallback callback) {
        // AsyncTask instances must be created and executed on the main thread, so the choice
        // between authenticating and querying is made after posting to the main looper.
        // tokenExpiry is also read there.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // tokenExpiry uses the same clock, deep sleep included, it is set with after
                // authentication. Its initial -1 is below any time, so the first call authenticates.
                if (tokenExpiry < SystemClock.elapsedRealtime()) {
                    AuthenticationRequestTask authTask = new AuthenticationRequestTask(config, phoneNumber, trigger, callback);
                    authTask.execute();
                } else {
                    // A cached token may still be rejected, so this path allows one 403 to trigger
                    // a new authentication. The task started after that authentication passes
                    // false, so a second 403 is not retried.
                    CustomerInfoRequestTask customerInfoTask = new CustomerInfoRequestTask(config, phoneNumber, true, trigger, callback);
                    customerInfoTask.execute();
                }
            }
        });
    }

    // -----------------------------------------------------------------
    // PRIVATE CLASSES
    // -----------------------------------------------------------------

    /**
     * AsyncTask task to handle Tell a Friend api authentication
     */
    private class AuthenticationRequestTask extends AsyncTask<Void, Integer, Void> {
        private TellAFriendConfig apiConfig;
        private String phoneNumber;
        private TellAFriendCallbacks.NetworkRequestCallback listener;

        // SMAPI Event
        private String status = "failure-other";
        private String requestProtocol = "";
        private String responseCode = "timeout";
        private String requestUrl = "";
        private String responseTime = "";
        private String tokenType = "";
        private String tokenValidity = "";
        private String eventDescription = "";

        /**
         * Progress value that tells onProgressUpdate to continue with the customer info request.
         */
        private int authProgressId = 0;
        private String trigger;

        /**
         * Constructor - Sets request variables
         *
         * @param apiConfig   The configuration to use for the Tell a Friend network request
         * @param phoneNumber The phone number to check
         * @param trigger     The trigger to use
         * @param callback    The result callback to invoke with the request outcome
         */
        AuthenticationRequestTask(TellAFriendConfig apiConfig, String phoneNumber, String trigger, TellAFriendCallbacks.NetworkRequestCallback callback) {
            this.apiConfig = apiConfig;
            this.phoneNumber = phoneNumber;
            this.listener = callback;
            this.trigger = trigger;
        }

        /**
         * Performs Tell a Friend api authentication request
         *
         * @param params Task params
         * @return Always null
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Perform request attempt without custom client
            if (!performRequest(false)) {
                // Failed to perform request, attempt to perform with custom client
                performRequest(true);
            }
            return null;
        }

        /**
         * Performs a request for the given parameters
         *
         * @param useCustomClient True when using custom client, false otherwise
         * @return False if the default client attempt failed with an exception, true otherwise
         */
        private boolean performRequest(boolean useCustomClient) {
            long timeoutStart = System.currentTimeMillis();
            HttpClient httpclient = null;
            try {

                // Use custom client only if previous attempt failed
                if (useCustomClient) {
                    Logger.debug("TellAFriendHTTPClient", "AuthenticationRequestTask | CustomHttpClient");
                    httpclient = new com.calmetra.wmc.tellafriend.TellAFriendRequester.CustomHttpClient();
                } else {
                    // First attempt without using a custom client. Custom client will be used only on failure
                    Logger.debug("TellAFriendHTTPClient", "AuthenticationRequestTask | DefaultHttpClient");
                    httpclient = new DefaultHttpClient();
                }

                HttpPost httppost = new HttpPost(apiConfig.getApiAuthEndpoint());
                httppost.addHeader("Accept", "application/json");
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

                List<BasicNameValuePair> nameValuePair = new ArrayList<>(2);
                nameValuePair.add(new BasicNameValuePair("grant_type", "client_credentials"));
                nameValuePair.add(new BasicNameValuePair("client_id", apiConfig.getClientId()));
                nameValuePair.add(new BasicNameValuePair("client_secret", apiConfig.getClientSecret()));
                nameValuePair.add(new BasicNameValuePair("scope", "user_check"));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                HttpResponse response = httpclient.execute(httppost);

                Logger.debug("TellAFriendHTTPClient", "HTTPResponse to AuthenticationRequestTask for number " + phoneNumber + ": " + response.getStatusLine());
                responseCode = String.valueOf(response.getStatusLine().getStatusCode());
                requestProtocol = response.getStatusLine().getProtocolVersion().toString();
                requestUrl = apiConfig.getApiAuthEndpoint();
                responseTime = String.valueOf(System.currentTimeMillis() - timeoutStart);

                // Check if authentication was successful
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Lines are joined without separators. Line breaks are only whitespace in
                    // JSON, so parsing is unaffected.
                    String json = "";
                    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        json += line;
                    }

                    JSONTokener tokener = new JSONTokener(json);
                    JSONObject jsonObj = new JSONObject(tokener);
                    Logger.debug("TellAFriendHTTPClient", "HTTPResponse JSON: " + jsonObj.toString());

                    // Check json object and retrieve token
                    if (jsonObj.length() > 0) {
                        // Make sure we have everything in our JSON and then check
                        if (jsonObj.isNull("access_token") || jsonObj.isNull("token_type") || jsonObj.isNull("expires_in")) {
                            status = "failure-network";
                            reportEvent();
                            listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, response.getStatusLine().getStatusCode());
                            // No token is stored on this path, so the next call authenticates
                            // again.
                            return true;
                        } else {
                            // The outer class is named explicitly because this task has its own
                            // tokenType field, which only feeds the report event.
                            TellAFriendRequester.this.tokenType = jsonObj.getString("token_type");
                            accessToken = jsonObj.getString("access_token");
                            // Expire the token 10s before the server does
                            tokenExpiry = SystemClock.elapsedRealtime() + ((jsonObj.getInt("expires_in") - 10) * 1000);
                            status = "success";
                            this.tokenType = TellAFriendRequester.this.tokenType;
                            this.tokenValidity = String.valueOf(jsonObj.getInt("expires_in"));
                            reportEvent();
                            // The customer info task is started from onProgressUpdate, which runs
                            // on the main thread, rather than from this background thread.
                            publishProgress(authProgressId);
                            return true;
                        }
                    } else {
                        status = "failure-network";
                        reportEvent();
                        listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, response.getStatusLine().getStatusCode());
                        return true;
                    }
                }
                // Reached for any status other than 200. The status code goes into both the event
                // description and the failure callback.
                status = "failure-network";
                eventDescription = "Error: HTTP Status Code -> " + response.getStatusLine().getStatusCode();
                reportEvent();
                listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, response.getStatusLine().getStatusCode());
            } catch (Exception e) {
                if (useCustomClient) {
                    Logger.error("TellAFriendHTTPClient", "Failed to contact Tell a Friend platform - Exception=" + e.getMessage());
                    responseTime = String.valueOf(System.currentTimeMillis() - timeoutStart);
                    status = "failure-local";
                    eventDescription = e.getMessage();
                    reportEvent();
                    // 503 stands in as the failure code when no HTTP response was received at all.
                    listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, 503);
                    return true;
                }
                // Only an exception from the default client returns false, which makes
                // doInBackground repeat the whole request once with CustomHttpClient. Any HTTP
                // response, even an error, counts as done.
                return false;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return true;
        }

        /**
         * Invoked on the UI thread when progress is published; starts the customer info request
         *
         * @param values Values passed to the method in case there are any
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only authProgressId continues the chain, so any other published value starts
            // nothing.
            if (values != null && values.length > 0 && values[0] == authProgressId) {
                CustomerInfoRequestTask customerInfoRequestTask = new CustomerInfoRequestTask(apiConfig, phoneNumber, false, trigger, listener);
                customerInfoRequestTask.execute();
            }
        }

        /**
         * Send SMAPI Event
         */
        private void reportEvent() {
            Logger.debug("TellAFriendHTTPClient", "Sending IsVodafoneOauthToken SMAPI Event | status: " + status + " | request-protocol: " + requestProtocol + " | response-code: " + responseCode + " | response-time: " + responseTime + " | request-url: " + requestUrl + " | token-type: " + tokenType + " | token-validity: " + tokenValidity + " | event-description: " + eventDescription);
            UxReportEvents.sendIsVodafoneOauthTokenEvent(status, requestProtocol, responseCode, requestUrl, responseTime, tokenType, tokenValidity, eventDescription);
        }
    }

    /**
     * AsyncTask task to handle Tell a Friend api request
     */
    private class CustomerInfoRequestTask extends AsyncTask<Void, Integer, Void> {
        private TellAFriendConfig apiConfig;
        private String phoneNumber;
        private ArrayList<String> templates = new ArrayList<>();
        private boolean retryOnForbidden;
        private TellAFriendCallbacks.NetworkRequestCallback listener;

        // SMAPI Event
        private String status = "other";
        private String responseValue = "";
        private String isVodafone = "failure";
        private String international = "false";
        private String requestProtocol = "";
        private String responseCode = "timeout";
        private String requestUrl = "";
        private String responseTime = "";
        private String eventDescription = "";

        private int authProgressId = 0;
        private int templatesProgressId = 1;
        private String trigger;

        /**
         * Constructor - Sets request variables
         *
         * @param apiConfig        The configuration to use for the Tell a Friend network request
         * @param phoneNumber      The phone number to check
         * @param retryOnForbidden True if should retry request with new token if it fails
         * @param trigger          The trigger to use
         * @param callback         The result callback to invoke with the request outcome
         */
        CustomerInfoRequestTask(TellAFriendConfig apiConfig, String phoneNumber, boolean retryOnForbidden, String trigger,
                                TellAFriendCallbacks.NetworkRequestCallback callback) {
            this.apiConfig = apiConfig;
            this.phoneNumber = phoneNumber;
            this.retryOnForbidden = retryOnForbidden;
            this.listener = callback;
            this.trigger = trigger;
        }

        /**
         * Performs Tell a Friend api request
         *
         * @param params Task params
         * @return Always null
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Perform request attempt without custom client
            if (!performRequest(false)) {
                // Failed to perform request, attempt to perform with custom client
                performRequest(true);
            }
            return null;
        }

        /**
         * Performs a request for the given parameters
         *
         * @param useCustomClient True when using custom client, false otherwise
         * @return False if the default client attempt failed with an exception, true otherwise
         */
        private boolean performRequest(boolean useCustomClient) {

            //first check if we already have the templates available
            if (templateCacheTime > 0 && !templateCache.isEmpty() && (System.currentTimeMillis() - templateCacheTime) < 3600000) {
                Logger.debug("TellAFriendHTTPClient", "Using cached templates");
                // The cached list itself is reused, and no request or report event is made on this
                // path.
                templates = templateCache;
                publishProgress(templatesProgressId);
            } else {
                // Reset cache since we need to perform new checks to update it if the request is successful
                templateCacheTime = 0;
                templateCache = new ArrayList<>();

                long timeoutStart = System.currentTimeMillis();
                HttpClient httpclient = null;
                try {

                    // Use custom client only if previous attempt failed
                    if (useCustomClient) {
                        Logger.debug("TellAFriendHTTPClient", "CustomerInfoRequestTask | CustomHttpClient");
                        httpclient = new com.calmetra.wmc.tellafriend.TellAFriendRequester.CustomHttpClient();
                    } else {
                        // First attempt without using a custom client. Custom client will be used only on failure
                        Logger.debug("TellAFriendHTTPClient", "CustomerInfoRequestTask | DefaultHttpClient");
                        httpclient = new DefaultHttpClient();
                    }

                    HttpGet httpget = new HttpGet(apiConfig.getApiEndpoint());
                    // Uses whatever token the last successful authentication stored. An expired or
                    // rejected token shows up as 403 below.
                    httpget.addHeader("Authorization", tokenType + " " + accessToken);

                    HttpResponse response = httpclient.execute(httpget);
                    Logger.debug("TellAFriendHTTPClient", "HTTPResponse to CustomerInfoRequestTask for number " + phoneNumber + ": " + response.getStatusLine());
                    responseCode = String.valueOf(response.getStatusLine().getStatusCode());
                    requestProtocol = response.getStatusLine().getProtocolVersion().toString();
                    requestUrl = apiConfig.getApiEndpoint();
                    responseTime = String.valueOf(System.currentTimeMillis() - timeoutStart);
                    // Only used for the report event. Invalid numbers count as not international.
                    international = PhoneNumberUtils.isValidNumber(phoneNumber) && PhoneNumberUtils.isInternationalNumber(phoneNumber) ? "true" : "false";

                    // A 403 with retryOnForbidden false falls through to the generic failure
                    // branch and reports 403 to the listener.
                    if (retryOnForbidden && response.getStatusLine().getStatusCode() == 403) {
                        // 403 Response Code == Forbidden
                        // If retryOnForbidden flag is true we attempt to authenticate ONLY once
                        status = "failure-network-customer-info";
                        reportEvent();
                        // The re-authentication then starts a CustomerInfoRequestTask with
                        // retryOnForbidden false, so this happens at most once per check.
                        publishProgress(authProgressId);
                    } else if (response.getStatusLine().getStatusCode() == 200) {
                        String json = "";
                        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        String line = "";
                        while ((line = rd.readLine()) != null) {
                            json += line;
                        }

                        JSONTokener tokener = new JSONTokener(json);
                        final JSONObject jsonObj = new JSONObject(tokener);
                        Logger.debug("TellAFriendHTTPClient", "HTTPResponse JSON: " + jsonObj.toString());

                        // An empty object and a missing "links" key are reported separately, each
                        // ending the check with the HTTP code, which is 200 here.
                        if (jsonObj.length() == 0) {
                            Logger.error("TellAFriendHTTPClient", "Empty JSON object");
                            eventDescription = "Empty JSON object";
                            status = "failure-network-customer-info";
                            reportEvent();
                            listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, response.getStatusLine().getStatusCode());
                            return true;
                        }

                        if (jsonObj.isNull("links")) {
                            Logger.error("TellAFriendHTTPClient", "JSON object \"links\" not found");
                            eventDescription = "JSON object links not found";
                            status = "failure-network-customer-info";
                            reportEvent();
                            listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, response.getStatusLine().getStatusCode());
                            return true;
                        }

                        templates.clear();
                        // json object "links" may be an array or a single object
                        JSONArray linksArray = jsonObj.optJSONArray("links");
                        if (linksArray == null) {
                            // json object "links" is a single object
                            JSONObject linksObj = jsonObj.getJSONObject("links");
                            // Only entries with both keys and a case-insensitive title match are
                            // kept. Entries lacking either key are skipped silently.
                            if (!linksObj.isNull("template") && !linksObj.isNull("title") && "Customer information user check".equalsIgnoreCase(linksObj.getString("title"))) {
                                templates.add(linksObj.getString("template"));
                            }
                        } else {
                            // json object "links" is an array, iterate it
                            for (int i = 0; i < linksArray.length(); i++) {
                                // A non-object array element throws here, which the catch treats
                                // like a network exception.
                                JSONObject item = linksArray.getJSONObject(i);
                                if (!item.isNull("template") && !item.isNull("title") && "Customer information user check".equalsIgnoreCase(item.getString("title"))) {
                                    templates.add(item.getString("template"));
                                }
                            }
                        }

                        // With no matching template the cache stays cleared, so the next call
                        // requests the list again.
                        if (templates.size() == 0) {
                            Logger.error("TellAFriendHTTPClient", "No mTemplates were found");
                            eventDescription = "No mTemplates were found";
                            status = "failure-network-customer-info";
                            reportEvent();
                            listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, response.getStatusLine().getStatusCode());
                            return true;
                        }
                        // update templates cache
                        templateCache = templates;
                        templateCacheTime = System.currentTimeMillis();
                        publishProgress(templatesProgressId);
                    } else {
                        status = "failure-network-customer-info";
                        reportEvent();
                        listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, response.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    if (useCustomClient) {
                        Logger.error("TellAFriendHTTPClient", "Failed to contact Tell a Friend platform - Exception=" + e.getMessage());
                        responseTime = String.valueOf(System.currentTimeMillis() - timeoutStart);
                        status = "failure-local-customer-info";
                        eventDescription = "Failed to contact Tell a Friend platform - Exception=" + e.getMessage();
                        reportEvent();
                        listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, 503);
                        return true;
                    }
                    return false;
                } finally {
                    if (httpclient != null) {
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            }

            return true;
        }

        /**
         * Invoked on the UI thread when progress is published; starts authentication or the template checks
         *
         * @param values Values passed to the method in case there are any
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (values != null && values.length > 0) {
                // Progress ids 0 and 1 choose the next step: re-authentication after a 403, or the
                // template checks.
                if (values[0] == authProgressId) {
                    AuthenticationRequestTask authTask = new AuthenticationRequestTask(apiConfig, phoneNumber, trigger, listener);
                    authTask.execute();
                } else if (values[0] == templatesProgressId) {
                    // retryOnForbidden is passed on, so template checks started after a fresh
                    // authentication do not re-authenticate a second time.
                    TemplateCheckTask templateCheckTask = new TemplateCheckTask(apiConfig, templates, phoneNumber, retryOnForbidden, trigger, listener);
                    templateCheckTask.execute();
                }
            }
        }

        /**
         * Send SMAPI Event
         */
        private void reportEvent() {
            Logger.debug("TellAFriendHTTPClient", "Sending IsVodafoneQuery SMAPI Event | trigger: " + trigger
                    + " | status: " + status + " | request-protocol: " + requestProtocol
                    + " | is-vodafone: " + isVodafone
                    + " | response-value: " + responseValue
                    + " | international: " + international
                    + " | response-code: " + responseCode
                    + " | response-time: " + responseTime
                    + " | request-url: " + requestUrl
                    + " | event-description: " + eventDescription);
            UxReportEvents.sendIsVodafoneQueryEvent(trigger, status, responseValue, isVodafone, international, requestProtocol, responseCode, requestUrl,
                    responseTime, eventDescription);
        }
    }

    /**
     * AsyncTask task to perform Tell a Friend template checks
     */
    private class TemplateCheckTask extends AsyncTask<Void, Integer, Void> {

        private TellAFriendConfig apiConfig;
        private String phoneNumber;
        private ArrayList<String> templates;
        private boolean retryOnForbidden;
        private TellAFriendCallbacks.NetworkRequestCallback listener;

        // SMAPI Event
        private String status = "other";
        private String responseValue = "";
        private String isVodafone = "failure";
        private String international = "false";
        private String requestProtocol = "";
        private String responseCode = "timeout";
        private String requestUrl = "";
        private String responseTime = "";
        private String eventDescription = "";

        private int authProgressId = 0;
        private String trigger;

        /**
         * Constructor - Sets request variables
         *
         * @param apiConfig        The configuration to use for the Tell a Friend network request
         * @param templates        The list of endpoint templates that the user check request will try in sequence until one is successful
         * @param phoneNumber      The phone number to check
         * @param retryOnForbidden True if should retry request with new token if it fails
         * @param trigger          The trigger to use
         * @param callback         The result callback to invoke with the request outcome
         */
        TemplateCheckTask(TellAFriendConfig apiConfig, ArrayList<String> templates, String phoneNumber, boolean retryOnForbidden, String trigger,
                          TellAFriendCallbacks.NetworkRequestCallback callback) {
            this.apiConfig = apiConfig;
            this.templates = templates;
            this.phoneNumber = phoneNumber;
            this.retryOnForbidden = retryOnForbidden;
            this.listener = callback;
            this.trigger = trigger;
        }

        /**
         * Performs Tell a Friend request
         *
         * @param params Task params
         * @return Always null
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Perform request attempt without custom client
            if (!performRequest(false)) {
                // Failed to perform request, attempt to perform with custom client
                performRequest(true);
            }


            return null;
        }

        /**
         * Performs a request for the given parameters
         *
         * @param useCustomClient True when using custom client, false otherwise
         * @return False if the default client attempt failed with an exception, true otherwise
         */
        private boolean performRequest(boolean useCustomClient) {
            long timeoutStart = System.currentTimeMillis();
            HttpClient httpclient = null;
            try {

                // Use custom client only if previous attempt failed
                if (useCustomClient) {
                    Logger.debug("TellAFriendHTTPClient", "CheckRequestTask | CustomHttpClient");
                    httpclient = new com.calmetra.wmc.tellafriend.TellAFriendRequester.CustomHttpClient();
                } else {
                    // First attempt without using a custom client. Custom client will be used only on failure
                    Logger.debug("TellAFriendHTTPClient", "CheckRequestTask | DefaultHttpClient");
                    httpclient = new DefaultHttpClient();
                }

                // One request object is reused for every template, with only its URI replaced per
                // iteration.
                HttpGet httpget = new HttpGet();
                httpget.addHeader("Authorization", tokenType + " " + accessToken);

                // Worked example: "+123" becomes "?msisdn=tel%3A%2B123", since form encoding
                // escapes ':' as %3A and '+' as %2B.
                String queryVar = "?msisdn=" + URLEncoder.encode("tel:" + phoneNumber, "UTF-8");

                //Iterate through all the templates until one successfully identifies the msisdn as Vodafone; If none return a valid result, the msisdn is non-Vodafone
                for (String template : templates) {
                    // Only the literal "{?msisdn}" placeholder is replaced. A template without it
                    // is requested unchanged, with no number.
                    String modifiedTemplate = template.replace("{?msisdn}", queryVar);
                    // URI.create throws on a malformed template. The catch treats that like a
                    // connection failure and retries with the custom client.
                    httpget.setURI(URI.create(modifiedTemplate));

                    Logger.debug("TellAFriendHTTPClient", "HTTPRequest using user-check template: " + modifiedTemplate);

                    HttpResponse response = httpclient.execute(httpget);
                    Logger.debug("TellAFriendHTTPClient", "HTTPResponse to CheckRequestTask for number " + phoneNumber + ": " + response.getStatusLine().getProtocolVersion());
                    responseCode = String.valueOf(response.getStatusLine().getStatusCode());
                    requestProtocol = response.getStatusLine().getProtocolVersion().toString();
                    requestUrl = modifiedTemplate;
                    // Measured from before the first template, so it accumulates across all
                    // templates tried.
                    responseTime = String.valueOf(System.currentTimeMillis() - timeoutStart);
                    international = PhoneNumberUtils.isValidNumber(phoneNumber) && PhoneNumberUtils.isInternationalNumber(phoneNumber) ? "true" : "false";

                    // A 403 on any template abandons the remaining ones. Authentication then
                    // reruns the customer info step, which may reuse the cached templates.
                    if (retryOnForbidden && response.getStatusLine().getStatusCode() == 403) {
                        // 403 Response Code == Forbidden
                        // If retryOnForbidden flag is true we attempt to authenticate ONLY once
                        status = "failure-network-query";
                        reportEvent();
                        publishProgress(authProgressId);
                        return true;
                    }
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String json = "";
                        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            json += line;
                        }

                        JSONTokener tokener = new JSONTokener(json);
                        final JSONObject jsonObj = new JSONObject(tokener);
                        Logger.debug("TellAFriendHTTPClient", "HTTPResponse JSON: " + jsonObj.toString());
                        if (!jsonObj.isNull("customer-state")) {
                            // Kept even when it does not match, so the event reports the last
                            // customer-state seen.
                            responseValue = jsonObj.getString("customer-state");
                        }
                        // Only a case-insensitive match ends the loop. Non-200 responses and any
                        // other customer-state move on to the next template.
                        if (!jsonObj.isNull("customer-state") && jsonObj.getString("customer-state").equalsIgnoreCase("vodafone")) {
                            // Msisdn identified as Vodafone, consider the request successful
                            isVodafone = "yes";
                            status = "success";
                            reportEvent();
                            listener.onNetworkTellAFriendRequestResultCallback(phoneNumber, true);
                            return true;
                        }
                    } else if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                }
                // Every template answered without a match. This is reported as a successful check
                // with a negative result, not as a failure.
                Logger.error("TellAFriendHTTPClient", "None of the template based requests were successful");
                responseTime = String.valueOf(System.currentTimeMillis() - timeoutStart);
                status = "success";
                isVodafone = "no";
                reportEvent();
                listener.onNetworkTellAFriendRequestResultCallback(phoneNumber, false);

            } catch (Exception e) {
                if (useCustomClient) {
                    Logger.error("TellAFriendHTTPClient", "Failed to contact Tell a Friend platform - Exception=" + e.getMessage());
                    responseTime = String.valueOf(System.currentTimeMillis() - timeoutStart);
                    status = "failure-local-query";
                    // Reset because an earlier attempt may have set it before throwing.
                    isVodafone = "failure";
                    eventDescription = "Failed to contact Tell a Friend platform - Exception=" + e.getMessage();
                    reportEvent();
                    listener.onNetworkTellAFriendRequestFailureCallback(phoneNumber, 503);
                    return true;
                }
                return false;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return true;
        }

        /**
         * Invoked on the UI thread when progress is published; starts a new authentication
         *
         * @param values Values passed to the method in case there are any
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0 && values[0] == authProgressId) {
                AuthenticationRequestTask authTask = new AuthenticationRequestTask(apiConfig, phoneNumber, trigger, listener);
                authTask.execute();
            }
        }

        /**
         * Send SMAPI Event
         */
        private void reportEvent() {
            Logger.debug("TellAFriendHTTPClient", "Sending IsVodafoneQuery SMAPI Event | trigger: " + trigger
                    + " | status: " + status + " | request-protocol: " + requestProtocol
                    + " | is-vodafone: " + isVodafone
                    + " | response-value: " + responseValue
                    + " | international: " + international
                    + " | response-code: " + responseCode
                    + " | response-time: " + responseTime
                    + " | request-url: " + requestUrl
                    + " | event-description: " + eventDescription);
            UxReportEvents.sendIsVodafoneQueryEvent(trigger, status, responseValue, isVodafone, international, requestProtocol, responseCode, requestUrl,
                    responseTime, eventDescription);
        }
    }

    // -----------------------------------------------------------------
    // CLASSES WITH RELAXED HOSTNAME VERIFICATION
    // -----------------------------------------------------------------

    /**
     * Extension of the class DefaultHttpClient that registers an https scheme with a relaxed hostname verifier
     */
    public class CustomHttpClient extends org.apache.http.impl.client.DefaultHttpClient {

        /**
         * Default constructor
         */
        CustomHttpClient() {
            super();
            // The library's default SSL socket factory is used, with its hostname check replaced
            // by DefaultHostnameVerifier.
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(new DefaultHostnameVerifier());

            Scheme sch = new Scheme("https", sslSocketFactory, 443);
            // Registering under "https" replaces the default scheme for port 443 in this client
            // only.
            getConnectionManager().getSchemeRegistry().register(sch);
        }
    }

    /**
     * Hostname verifier that checks sessions and sockets through the platform default verifier
     */
    public class DefaultHostnameVerifier implements X509HostnameVerifier {

        public DefaultHostnameVerifier() {

        }

        /**
         * Delegates to the platform verifier used by HttpsURLConnection.
         */
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(hostname, session);
        }

        public void verify(String host, SSLSocket ssl) {
            // The socket is closed before throwing so a rejected connection is not left open. The
            // runtime exception reaches the task's catch(Exception).
            if (!verify(host, ssl.getSession())) {
                try {
                    ssl.close();
                } catch (IOException ignored) {
                    // Socket is discarded anyway
                }
                throw new IllegalStateException("Hostname " + host + " not verified");
            }
        }

        public void verify(String host, X509Certificate cert) {
            // Nothing to do
        }

        public void verify(String host, String[] cns, String[] subjectAlts) {
            // Nothing to do
        }
    }
}
