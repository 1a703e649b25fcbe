/*
 * Sends SOAP bodies by HTTP POST on one background thread, so requests run strictly in the order
 * they were queued and each callback runs on that thread rather than the caller's. The session is
 * the name=value part of the first Set-Cookie on a 200 reply; every later post sends it back, and
 * disconnect() drops it. isConnected() only reports whether such a cookie is held, so it stays
 * false until some reply has set one.
 */
package com.tellalix.chipdnamobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Posts SOAP envelopes to the gateway's SOAP service, one at a time on a worker thread, and hands
 * each reply to its callback. The SOAP credentials go with every request (HTTP basic
 * authentication); the session is the cookie the service sets, kept until disconnect().
 */
class HttpSoapClient {

    /**
     * Runs on the worker thread, not on the thread that queued the request.
     */
    interface SoapCallback {
        /**
         * Either the reply body with a null error code, or a null body with the error code.
         */
        void onResult(String xmlResult, ChipDnaMobileErrorCode errorCode);
    }

    private final String url;
    /**
     * Computed once in the constructor and sent unchanged with every post.
     */
    private final String authorization;
    /**
     * One thread, so a request waits behind the one before it, for up to that one's connect and
     * read timeouts.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker writes it while other threads call isConnected and disconnect.
     */
    private volatile String sessionCookie;

    HttpSoapClient(String url, String username, String password) {
        this.url = url;
        // NO_WRAP keeps the Base64 text free of line breaks, so the header stays on one line.
        this.authorization = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    boolean isConnected() {
        return sessionCookie != null;
    }

    /**
     * Only forgets the cookie locally; no request is sent, and the next post goes out without a
     * Cookie header.
     */
    void disconnect() {
        sessionCookie = null;
    }

    /**
     * Returns at once; a null reply (any status but 200) and an IOException both reach the
     * callback as SOAPError.
     */
    void sendSoapRequest(final String requestXml, final SoapCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    reply = post(requestXml);
                } catch (IOException e) {
                    Timber.w(e, "SOAP request failed");
                    callback.onResult(null, ChipDnaMobileErrorCode.SOAPError);
                    return;
                }
                if (reply == null) {
                    callback.onResult(null, ChipDnaMobileErrorCode.SOAPError);
                } else {
                    callback.onResult(reply, null);
                }
            }
        });
    }

    /**
     * The reply body, or null when the service answers other than 200 OK.
     */
    private String post(String requestXml) throws IOException {
        // A new connection for every request; nothing is pooled here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds to connect and 45 to read; running out of either throws an IOException,
            // which becomes SOAPError.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(45000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The namespace and operation are joined and put in double quotes.
            connection.setRequestProperty("SOAPAction", "\"" + SoapRequestBuilder.NAMESPACE + SoapRequestBuilder.OPERATION + "\"");
            connection.setRequestProperty("Authorization", authorization);
            // Read once, so a disconnect between the check and the header cannot make the header
            // null.
            String cookie = sessionCookie;
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            OutputStream out = connection.getOutputStream();
            out.write(requestXml.getBytes(StandardCharsets.UTF_8));
            out.close();

            // On a status other than 200 the body is not read and any cookie on that reply is
            // ignored.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Timber.w("SOAP request answered with HTTP %d", connection.getResponseCode());
                return null;
            }
            // A 200 reply without Set-Cookie leaves the old cookie in place; only the first
            // Set-Cookie value is used. For example, "S=1; Path=/" keeps "S=1".
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null && !cookies.isEmpty()) {
                // Only the name=value part is sent back.
                sessionCookie = cookies.get(0).split(";", 2)[0];
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, including exceptions, so each connection is released.
            connection.disconnect();
        }
    }
}
