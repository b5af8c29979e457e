/*
 * Runs each request on a shared cached thread pool. It opens a connection to url plus path, sets
 * JSON headers and the access token, writes the body as UTF-8 JSON, reads the answer and passes it
 * to the handler on that pool thread. A status of 400 or above becomes an IOException for onError,
 * as does any other exception along the way, including parse errors in the handler subclasses.
 * Those subclasses turn the text into a String, JSONObject or JSONArray.
 */
package remoting;

import android.content.Context;

import json.JsonConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends JSON requests to the REST server, off the calling thread, with the access token, and hands
 * the answer to a response handler on that background thread.
 */
public class RemoteAdapter {

    /**
     * The cached pool creates threads as needed and reuses idle ones, so several requests can run
     * at once and finish in any order.
     */
    private static final ExecutorService requests = Executors.newCachedThreadPool();

    private final Context context;
    private final String url;
    /**
     * Read inside the pool task, not when request is called, so the value used is whatever is set
     * when the task runs.
     */
    private String accessToken;

    public RemoteAdapter(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public Context getApplicationContext() {
        return context;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Sends body (null for none) as JSON to the url plus path.
     */
    public void request(final String method, final String path, final Map<String, ?> body, final ResponseHandler handler) {
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
                    connection.setRequestMethod(method);
                    // A connect or read taking longer than 10 seconds throws, and that exception
                    // reaches handler.onError.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Accept", "application/json");
                    // The token is the whole header value, sent with no scheme prefix. Without a
                    // token, no Authorization header is sent.
                    if (accessToken != null)
                        connection.setRequestProperty("Authorization", accessToken);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            // A body value that JsonConverter cannot convert throws JSONException
                            // here, which the catch below hands to onError.
                            out.write(JsonConverter.toJson(body).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = connection.getResponseCode();
                    // Error answers are read from the error stream so that their text can go into
                    // the exception message. If that stream is null, read gives "".
                    String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    if (code >= 400)
                        throw new IOException(method + " " + path + " failed with " + code + ": " + text);
                    // onResponse is called inside the try, so a parse failure or any exception
                    // thrown by the subclass's onSuccess is also delivered to onError.
                    handler.onResponse(text);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }
        });
    }

    /**
     * Closes the stream when done. The loop ends when read returns -1 at end of stream. The bytes
     * are decoded as UTF-8 only after all of them are collected, so a character split across two
     * 4096-byte reads still decodes.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    public abstract static class ResponseHandler {
        protected abstract void onResponse(String body) throws JSONException;

        public abstract void onError(Throwable throwable);
    }

    public abstract static class StringCallback extends ResponseHandler {
        @Override
        protected final void onResponse(String body) {
            onSuccess(body);
        }

        public abstract void onSuccess(String response);
    }

    /**
     * An empty answer reaches onSuccess as null.
     */
    public abstract static class ObjectResponseHandler extends ResponseHandler {
        @Override
        protected final void onResponse(String body) throws JSONException {
            // Text that is not a JSON object throws JSONException, which request's catch passes to
            // onError.
            onSuccess(body.trim().isEmpty() ? null : new JSONObject(body));
        }

        public abstract void onSuccess(JSONObject response);
    }

    public abstract static class ArrayResponseHandler extends ResponseHandler {
        @Override
        protected final void onResponse(String body) throws JSONException {
            // A blank answer gives null, as in ObjectResponseHandler; text that is not a JSON
            // array goes to onError.
            onSuccess(body.trim().isEmpty() ? null : new JSONArray(body));
        }

        public abstract void onSuccess(JSONArray response);
    }
}
