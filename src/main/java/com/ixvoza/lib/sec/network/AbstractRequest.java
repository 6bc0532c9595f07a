package com.ixvoza.lib.sec.network;

import android.content.Context;

import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Subclasses supply the headers, content type and payload. A null payload makes send issue a GET
 * with no body; anything else is sent as a POST.
 */
public abstract class AbstractRequest {

    /**
     * Limit for the smallest payload size of which extra compression of the request is done.
     */
    private static final long DEFAULT_SYNC_MIN_GZIP_BYTES = 256L;

    /**
     * Pack data and make an HTTP request with Content-Type.
     * 
     * @param context The context used to determine the network bearer.
     * @param url The endpoint to send the request to.
     * @return The result returned from the server.
     * @throws IOException The exception which occurs on network errors, e.g, the timeout.
     */
    public Response send(Context context, URL url) throws IOException {
        LogUtils.d("Sending to " + url.toString());
        String payload = getPayload();
        byte[] bytesPayload = null;

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setRequestMethod(getPayload() == null ? "GET" : "POST");
        connection.setDoInput(true);
        // 30 s to connect and 60 s per read. A timeout surfaces as an IOException thrown to the
        // caller.
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(60 * 1000);
        // Asks the server to close the socket after this exchange instead of keeping it alive.
        connection.setRequestProperty("Connection", "close");
        if (payload != null) {
            // The threshold counts characters, not UTF-8 bytes. A 255-character payload is sent
            // plain; a 256-character one is gzipped.
            if (payload.length() >= DEFAULT_SYNC_MIN_GZIP_BYTES) {
                bytesPayload = getCompressedPayload(payload.getBytes("UTF-8"));
                connection.setRequestProperty("Content-Encoding", "gzip");
            } else {
                bytesPayload = payload.getBytes("UTF-8");
            }
            connection.setDoOutput(true);
            // The fixed length must equal the bytes actually written, so it uses the possibly
            // compressed array, not the string length.
            connection.setFixedLengthStreamingMode(bytesPayload.length);
        }

        Map<String, String> headers = getHeaders();
        // This writes into the map returned by getHeaders. That map must be mutable, and any
        // Content-Type already in it is overwritten.
        headers.put("Content-Type", getContentType());
        if (appendEventCollectorHeaders()) {
            headers.put("x-vf-trace-network-bearer", TelephonyUtils.getConnectivityInfo(context));
        }
        setHeadersForConnection(connection, headers);

        connection.connect();

        if (bytesPayload != null) {
            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                os.write(bytesPayload);
                os.flush();
                os.close();
            } catch (IOException e) {
                closeQuietly(os);
                connection.disconnect();
                throw e;
            }
        }

        InputStream is = null;
        BufferedReader rd = null;
        StringBuffer response = new StringBuffer();
        try {
            is = connection.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
            rd.close();
            is.close();
            connection.disconnect();
        } catch (IOException e) {
            closeQuietly(rd);
            closeQuietly(is);
            if (is != null) {
                // The body stopped partway, so a partial response is not returned as complete.
                connection.disconnect();
                throw e;
            }
            closeQuietly(connection.getErrorStream());
            LogUtils.v("No input stream for request.");
        }
        // getResponseCode can itself throw IOException, which propagates to the caller.
        try {
            return new Response(connection.getHeaderFields(), response.toString(), connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Closes the given stream, ignoring a null stream and any failure to close.
     * 
     * @param closeable The stream to close, may be null.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing more can be done with a stream that fails to close.
            }
        }
    }

    /**
     * Tells whether the HTTP request will append the x-vf-trace-network-bearer header.
     * 
     * @return true if need headers
     */
    public abstract boolean appendEventCollectorHeaders();

    /**
     * Get all ready headers.
     * 
     * @return The headers set.
     */
    public abstract Map<String, String> getHeaders();

    /**
     * Set all headers to the connection.
     * 
     * @param connection The connection to set headers.
     * @param headers The headers which are ready to use.
     */
    private static void setHeadersForConnection(URLConnection connection, Map<String, String> headers) {
        for (String header : headers.keySet()) {
            connection.setRequestProperty(header, headers.get(header));
        }
    }

    /**
     * Returns the accepted content type for these {@link AbstractRequest}s
     * 
     * @return The content type.
     */
    public abstract String getContentType();

    /**
     * Returns the payload for the {@link AbstractRequest}
     * 
     * @return A {@link String} instance holding the payload.
     */
    public abstract String getPayload();

    /**
     * Use GZIPOutputStream to compress the data to save bandwidth of the network.
     * 
     * @param sourceBytes The buffer of original data.
     * @return The compressed data.
     * @throws IOException The fail to compress.
     */
    private byte[] getCompressedPayload(byte[] sourceBytes) throws IOException {
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        OutputStream zipper = new GZIPOutputStream(arr);
        zipper.write(sourceBytes);
        // The stream must be closed before toByteArray so the gzip trailer is written. Without it
        // the compressed data would be truncated.
        zipper.close();
        return arr.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder requestAsString = new StringBuilder();
        return requestAsString.toString();
    }

}
