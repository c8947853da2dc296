/*
 * Abstract AsyncTask base for backend calls: a subclass sets the URL and token, then calls
 * getServerResponse and gets a RequestResponse with code, body and message. The URL is apiUrl plus
 * the route, possibly redirected by resolve from a system property, followed by the encoded query.
 * Failures never throw; they come back as code 0.
 */
package com.tormemex.app.android.apirequests;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Base of every request task: runs the request off the UI thread and hands the result to
 * onPostExecute on the UI thread. Requests go to the backend's /api root unless the task sets
 * another URL first.
 */
public abstract class ApiRequestBaseTask extends AsyncTask<Void, Void, Boolean> {

    private static final String DEFAULT_API_URL = "https://api-backend.example/api";
    /** When set (e.g. http://127.0.0.1:8080), "scheme://host/path" is sent to "base/host/path". */
    private static final String BASE_PROPERTY = "tormemex.api.base";

    /**
     * setApiUrl must run before getServerResponse for the new root to be used.
     */
    private String apiUrl = DEFAULT_API_URL;
    /**
     * When null, no Authorization header is sent.
     */
    private String accessToken;

    public ApiRequestBaseTask() {
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Sends the request and returns its code and body, error replies included. When the server
     * can't be reached the code is 0 and the message says why.
     */
    protected RequestResponse getServerResponse(String method, String route, Map<String, String> headers,
                                                Map<String, String> query, String body) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(resolve(apiUrl + route));
            // Query entries with a null value are left out; keys and values are form-encoded, the
            // first joined with '?' and the rest with '&'. E.g. {q="a b", n=null} gives ?q=a+b.
            if (query != null && !query.isEmpty()) {
                char separator = '?';
                for (Map.Entry<String, String> param : query.entrySet()) {
                    if (param.getValue() == null) {
                        continue;
                    }
                    url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(method);
            // Milliseconds: 10 s to connect, 20 s per read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // Caller headers come after Accept and Authorization, so one with the same name
            // replaces them.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Set after the caller headers, so a body is always sent as JSON whatever they
                // passed.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length counts UTF-8 bytes, not characters, so multi-byte text is sent in
                // full.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // Replies of 400 and up are read from the error stream, so their body is kept;
            // getErrorStream can be null, which read turns into a null body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            RequestResponse response = new RequestResponse(code, read(in));
            response.setMessage(connection.getResponseMessage());
            return response;
        } catch (IOException e) {
            // Code 0 marks a request that got no HTTP reply, bad URLs included; the body is null.
            RequestResponse response = new RequestResponse(0, null);
            response.setMessage("No se pudo conectar con el servidor: " + e);
            return response;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String resolve(String url) {
        String base = System.getProperty(BASE_PROPERTY);
        int hostStart = url.indexOf("://");
        if (base == null || base.isEmpty() || hostStart < 0) {
            return url;
        }
        return base.replaceAll("/+$", "") + "/" + url.substring(hostStart + 3);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops at -1, the end of the stream; try-with-resources closes it.
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
