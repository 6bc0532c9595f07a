/*
 * Sends an AWSDynamoDBEntry to DynamoDB as one PutItem request over HTTPS and reports the outcome
 * through AWSDynamoDBInsertCallback. insertEntry hops to the main looper to start an
 * InsertEntryTask. Its doInBackground builds the POST headers, asks generateAuthHeader for an AWS
 * Signature Version 4 Authorization value, then sends the request and reads the reply.
 * generateAuthHeader hashes a canonical request into a string to sign and signs it with the key
 * getSignatureKey derives from the date, region and service. The region, service and host fields
 * feed the URL, the credential scope and the key derivation, so they must agree.
 */
package com.calmetra.wmc.database.dao;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.database.entities.AWSDynamoDBEntry;
import com.calmetra.wmc.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AWSDynamoDBAdapter {

    private static final String TAG = "AWSDynamoDBAdapter";

    private final String mRegion = "eu-west-1";
    private final String mService = "dynamodb";
    private final String mHost = "dynamodb.eu-west-1.amazonaws.com";
    private final String mTargetPrefix = "DynamoDB_20120810";
    
    /**
     * Single shared adapter, created on the first getInstance call; its fields are constants, so
     * every task can use the same instance.
     */
    private static AWSDynamoDBAdapter mAdapterInstance = null;

    /**
     * Get an instance of AWSDynamoDBAdapter
     *
     * @return AWSDynamoDBAdapter instance
     */
    public static AWSDynamoDBAdapter getInstance() {
        if (mAdapterInstance == null) {
            mAdapterInstance = new AWSDynamoDBAdapter();
        }

        return mAdapterInstance;
    }

    /**
     * Constructor
     */
    private AWSDynamoDBAdapter() {
        // Nothing to do here.
    }

    /**
     * Insert an Entry on AWS dynamo DB
     *
     * @param entry - Entry to insert
     * @param callback
     */
    public void insertEntry(final AWSDynamoDBEntry entry, final AWSDynamoDBInsertCallback callback) {
        // Posting to the main looper makes the task get created and executed on the main thread,
        // whichever thread called insertEntry; the request itself still runs on the task's
        // background thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new InsertEntryTask(entry, callback).execute();
            }
        });
    }

    /**
     * AsyncTask to insert an Entry on AWS dynamo DB
     */
    private class InsertEntryTask extends AsyncTask<Void, Void, Void> {
        
        private AWSDynamoDBEntry mEntry;
        private AWSDynamoDBInsertCallback mCallback;
        
        /**
         * Constructor
         *
         * @param entry - Entry to insert
         * @param callback
         */
        public InsertEntryTask(AWSDynamoDBEntry entry, AWSDynamoDBInsertCallback callback) {
            mEntry = entry;
            mCallback = callback;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Stays 0 when the request fails before a response arrives, so the failure callback
            // then reports code 0.
            int httpStatusCode = 0;
            HttpClient httpclient = null;
            
            try {
                // Get the current date and the entry body
                Date now = new Date();
                // The same body string is hashed for the signature and sent as the entity, so it
                // must not change between signing and sending.
                String body = mEntry.toString();

                // Create the POST Request
                httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://" + mHost);
                httpPost.addHeader("Host", mHost);
                httpPost.addHeader("X-Amz-Target", mTargetPrefix + ".PutItem");
                // Formatted from the same now that is passed to generateAuthHeader, so X-Amz-Date
                // matches the timestamp inside the string to sign.
                httpPost.addHeader("X-Amz-Date", Utils.getISO8601StringForDate(now, "yyyyMMdd'T'HHmmss'Z'"));
                httpPost.addHeader("Content-Type", "application/x-amz-json-1.0");
                // Computed from the headers added so far, so Authorization is not among the signed
                // headers, and any header added after this line would be sent unsigned.
                httpPost.addHeader("Authorization", generateAuthHeader("POST", httpPost.getAllHeaders(),
                        body, now));
                
                // Write the headers on debug, keeping the request signature out of the logs
                Header[] headers = httpPost.getAllHeaders();
                for (Header header : headers) {
                    // Replaces the Authorization value with *** in the debug log; every other
                    // header value is logged as it is.
                    String value = "Authorization".equalsIgnoreCase(header.getName()) ? "***" : header.getValue();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, header.getName()
                            + ": " + value);
                }

                // Set the body and send the request
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, body);
                // UTF-8 here matches the encoding used when hashing the body in
                // generateAuthHeader, so the payload hash covers the exact bytes sent.
                httpPost.setEntity(new StringEntity(body, "UTF-8"));
                HttpResponse response = httpclient.execute(httpPost);

                // Write the response on debug
                httpStatusCode = response.getStatusLine().getStatusCode();
                String responseBody = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String output;
                // Lines are appended without their line breaks, so a multi-line reply is logged as
                // one joined string.
                while ((output = br.readLine()) != null) {
                    responseBody += output;
                }
                br.close();
                // Success is reported only for status 200 exactly; any other code is reported as a
                // failure carrying that code. The callback runs on the task's background thread,
                // not the main thread.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "HTTPResponse - httpStatusCode= " +
                        httpStatusCode + "; body=" + responseBody);

                // Response successfully received
                mCallback.onAWSDynamoDBInsertResult(mEntry, httpStatusCode == 200, httpStatusCode);

            } catch (Exception e) {
                // Also reached when reading the response fails after the status is known; the
                // callback then gets that real status code instead of 0.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                        "Failed to insert entry on DB - Exception=" + e.getMessage());
                
                // The insert failed
                mCallback.onAWSDynamoDBInsertResult(mEntry, false, httpStatusCode);
            } finally {
                if (httpclient != null) {
                    // Shuts down this per-request client's connection manager whether the request
                    // succeeded or threw.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            // Nothing is posted back to the main thread; all results leave through the callback.
            return null;
        }
    }
    
    /**
     * Method to authenticate each request with AWS
     *
     * @param method - HTTP METHOD
     * @param headers - HTTP Headers
     * @param requestBody - HTTP Request Body
     * @param date - Date
     *
     * @return the AUthorization Header
     */
    private String generateAuthHeader(String method, Header[] headers, String requestBody,
            Date date) throws Exception {
        // Canonical request lines, in order: method, path, query string, canonical headers, blank
        // line, signed header names, then the lowercase hex SHA-256 of the body.
        StringBuilder canonicalRequestStringBuilder = new StringBuilder();
        canonicalRequestStringBuilder.append(method.toUpperCase()).append('\n');
        // Path "/" followed by an empty query string line, since the request has no path or query
        // parameters.
        canonicalRequestStringBuilder.append("/\n\n");

        // Sort the headers
        Arrays.sort(headers, new Comparator<Header>() {
            @Override
            public int compare(Header lhs, Header rhs) {
                // Case-insensitive name order; with Host, X-Amz-Target, X-Amz-Date and
                // Content-Type this gives content-type, host, x-amz-date, x-amz-target.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        // Add CannonicalHeaders and SignedHeaders
        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeadersBuilder = new StringBuilder();
        // Each header adds "name:value" plus a newline to the canonical block, with a lowercased
        // name and trimmed value, and adds its lowercased name to the semicolon list, e.g.
        // content-type;host;x-amz-date;x-amz-target.
        for (Header header : headers) {
            if (signedHeadersBuilder.length() > 0) {
                signedHeadersBuilder.append(';');
            }
            signedHeadersBuilder.append(header.getName().toLowerCase());

            canonicalHeaders.append(header.getName().toLowerCase()).append(':');
            canonicalHeaders.append(header.getValue().trim()).append('\n');
        }
        // Each canonical header already ends in a newline, so this extra newline yields the blank
        // line that separates the header block from the signed header list.
        canonicalRequestStringBuilder.append(canonicalHeaders).append('\n');
        canonicalRequestStringBuilder.append(signedHeadersBuilder).append('\n');

        // Add BodyDigest
        canonicalRequestStringBuilder.append(Utils.bytesToHexString(
                MessageDigest.getInstance("SHA256").digest(requestBody.getBytes("UTF-8")))
                        .toLowerCase());

        // Hash it
        String hashedCanonicalRequest = Utils.bytesToHexString(
                MessageDigest.getInstance("SHA256").digest(
                        canonicalRequestStringBuilder.toString().getBytes("UTF-8"))).toLowerCase();

        // The full timestamp goes into the string to sign; the day-only form starts the credential
        // scope and seeds the key derivation.
        String iso8601DateString = Utils.getISO8601StringForDate(date, "yyyyMMdd'T'HHmmss'Z'");
        String iso8601DateStringSimplified = Utils.getISO8601StringForDate(date, "yyyyMMdd");

        // AWS Version and Algorithm
        StringBuilder stringToSignBuilder = new StringBuilder();
        // String to sign: algorithm name, timestamp, credential scope of
        // date/region/service/aws4_request, then the hex hash of the canonical request, each on
        // its own line.
        stringToSignBuilder.append("AWS4-HMAC-SHA256").append('\n');

        // Date
        stringToSignBuilder.append(iso8601DateString).append('\n');

        // Credential Scope
        stringToSignBuilder.append(iso8601DateStringSimplified).append('/');
        stringToSignBuilder.append(mRegion.toLowerCase()).append('/');
        stringToSignBuilder.append(mService.toLowerCase()).append('/');
        stringToSignBuilder.append("aws4_request").append('\n');

        // Hashed Canonical Request
        stringToSignBuilder.append(hashedCanonicalRequest);

        // Get the Signature Key
        byte[] signingKey = getSignatureKey(iso8601DateStringSimplified);

        // Calculate the signature
        String signature = Utils.bytesToHexString(
                Utils.HmacSHA256(stringToSignBuilder.toString(), signingKey)).toLowerCase();

        // Builds "AWS4-HMAC-SHA256 Credential=<key
        // id>/<scope>,SignedHeaders=<list>,Signature=<hex>"; the scope and signed header list must
        // be the same ones used when signing.
        StringBuilder authHeaderBuilder = new StringBuilder();

        // AWS Version and Algorithm
        authHeaderBuilder.append("AWS4-HMAC-SHA256").append(' ');
        authHeaderBuilder.append("Credential=").append("YOUR_AWS_ACCESS_KEY_ID").append('/');
        // Credential Scope
        authHeaderBuilder.append(iso8601DateStringSimplified).append('/');
        authHeaderBuilder.append(mRegion).append('/');
        authHeaderBuilder.append(mService).append('/');
        authHeaderBuilder.append("aws4_request").append(',');

        // Signed Headers
        authHeaderBuilder.append("SignedHeaders=").append(signedHeadersBuilder).append(',');

        // Signature
        authHeaderBuilder.append("Signature=").append(signature);

        return authHeaderBuilder.toString();
    }

    /**
     * Generate the Signature Key
     *
     * @param dateStamp - Date to sign
     * @return the signature key
     */
    private byte[] getSignatureKey(String dateStamp) throws Exception {
        // Derivation starts from "AWS4" joined with the secret, and each HMAC-SHA256 call folds in
        // the next scope part (date, region, service, aws4_request), passing the previous result
        // into the next call.
        byte[] sign = ("AWS4".concat("YOUR_AWS_SECRET_ACCESS_KEY")).getBytes("UTF-8");
        sign = Utils.HmacSHA256(dateStamp, sign);
        sign = Utils.HmacSHA256(mRegion, sign);
        sign = Utils.HmacSHA256(mService, sign);
        sign = Utils.HmacSHA256("aws4_request", sign);
        return sign;
    }

    /**
     * Interface for the insert callback
     */
    public interface AWSDynamoDBInsertCallback {

        /**
         * Result of the Insert
         * @param entry
         * @param success
         * @param httpCode
         */
        void onAWSDynamoDBInsertResult(AWSDynamoDBEntry entry, boolean success, int httpCode);
    }
}
