/*
 * A blocking HTTP client. The constructor fixes the base URL from a system property, and each
 * request opens its own HttpURLConnection, sends optional JSON and parses the reply into a
 * JsonObject. Transport errors, unreadable replies and error statuses all surface as
 * OmniException, so callers need one catch. Nothing is kept between calls besides the base URL and
 * key.
 */
package com.dravemex.omni.networking;

import com.dravemex.omni.data.models.OmniException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * JSON over HTTP to the merchant API, each request signed with the merchant's API key.
 */
public class OmniApi {

    /**
     * The merchant API to use. The base URL of each is a setting: the system property
     * omni.live.url or omni.dev.url.
     */
    public enum Environment {
        LIVE,
        DEV;

        public String getBaseUrlSetting() {
            // For example DEV gives "omni.dev.url".
            return "omni." + name().toLowerCase(Locale.ROOT) + ".url";
        }
    }

    private final String baseUrl;
    private final String apiKey;

    public OmniApi(Environment environment, String apiKey) throws OmniException {
        String url = System.getProperty(environment.getBaseUrlSetting());
        if (url == null || url.isEmpty()) {
            throw new OmniException("No merchant API address is set for " + environment + " (" + environment.getBaseUrlSetting() + ")");
        }
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.apiKey = apiKey;
    }

    /**
     * Sends the body (if any) and returns the answer; an answer of 400 or more becomes an
     * OmniException with the API's "error" text.
     */
    public JsonObject request(String method, String path, JsonObject body) throws OmniException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            // 15 seconds to connect and 30 to read; a timeout is an IOException and is reported as
            // unreachable.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The API key goes as a bearer token on every request.
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is written before getResponseCode, which is what sends the request and
                // waits for the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // The error stream can be null; read then gives an empty string.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            // An empty reply becomes an empty object. A reply that is JSON but not an object makes
            // getAsJsonObject throw IllegalStateException, which the catch below wraps.
            JsonObject answer = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            if (status >= 400) {
                // OmniException is not in the catch list, so this message reaches the caller
                // unchanged.
                throw new OmniException(answer.has("error") ? answer.get("error").getAsString() : "The merchant API answered " + status);
            }
            return answer;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            throw new OmniException("The merchant API can't be reached: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // The bytes are decoded once at the end, so a multi-byte character split across two reads
        // still decodes whole.
        return bytes.toString("UTF-8");
    }
}
