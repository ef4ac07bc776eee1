/*
 * Runs HTTP requests with HttpURLConnection and reports each one as a CallResult. The asynchronous
 * fetch runs call on a shared thread pool and posts the result to the main looper, so its
 * callbacks may touch views. fetchSynchronously runs call on the caller's own thread instead. call
 * is where every request is built, sent and read: a response code of 400 or more, or any
 * exception, becomes a failure, marked by a non-null failureMessage.
 */
package me.twig.twigme.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

/**
 * Sends the app's requests to the server: JSON in, response text out.
 */
public class TwigmeAPI {

    /**
     * In milliseconds, used for both the connect and the read time-out, so a request can wait up
     * to 15 seconds for each.
     */
    private static final int CONNECTION_TIME_OUT = 15000;
    private static final int OFFLINE_CONNECTION_TIME_OUT = 60000;
    /**
     * A cached pool makes a new thread when none is idle, so concurrent fetches are not queued
     * behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each fetch calls exactly one of these, on the main thread.
     */
    public interface IAPICallback {
        void success(CallResult result);

        void failure(CallResult result);
    }

    public static class CallResult {
        private final long id;
        private final String responseText;
        private final String failureMessage;
        private final APILocalHelper apiLocalHelper;

        CallResult(long id, String responseText, String failureMessage, APILocalHelper apiLocalHelper) {
            this.id = id;
            this.responseText = responseText;
            this.failureMessage = failureMessage;
            this.apiLocalHelper = apiLocalHelper;
        }

        public long getId() {
            return id;
        }

        public String getResponseText() {
            return responseText;
        }

        public String getFailureMessage() {
            return failureMessage;
        }

        public APILocalHelper getApiLocalHelper() {
            return apiLocalHelper;
        }
    }

    public static void fetch(Context context, String url, String method, String jsonData, boolean isJson, IAPICallback callback) {
        fetch(context, -1, url, method, jsonData, isJson, null, callback);
    }

    /**
     * Sends the request on a background thread; the callback runs on the main thread.
     */
    public static void fetch(final Context context, final long id, final String url, final String method, final String jsonData,
                             final boolean isJson, final APILocalHelper apiLocalHelper, final IAPICallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final CallResult result = call(id, url, method, jsonData, isJson, apiLocalHelper);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The choice rests only on failureMessage; a success with no body arrives
                        // with an empty responseText.
                        if (result.failureMessage == null) {
                            callback.success(result);
                        } else {
                            callback.failure(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the request on the calling thread. Returns null on failure, after a toast unless
     * apiLocalHelper asks for quiet. noCache is not used by this client.
     */
    public CallResult fetchSynchronously(final Context context, long id, String url, String method, String jsonData,
                                         boolean isJson, APILocalHelper apiLocalHelper, boolean noCache) {
        final CallResult result = call(id, url, method, jsonData, isJson, apiLocalHelper);
        if (result.failureMessage == null) {
            return result;
        }
        // With no helper there is no toast. The toast is posted so that it is made on the main
        // thread, whatever thread called.
        if (apiLocalHelper != null && apiLocalHelper.isShowToastMessage()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(context, result.failureMessage);
                }
            });
        }
        return null;
    }

    private static CallResult call(long id, String url, String method, String jsonData, boolean isJson, APILocalHelper apiLocalHelper) {
        HttpURLConnection connection = null;
        try {
            int timeOut = apiLocalHelper != null && apiLocalHelper.isSetOfflineConnectionTimeOut() ? OFFLINE_CONNECTION_TIME_OUT : CONNECTION_TIME_OUT;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            // A null method means GET; upper-casing lets callers pass post or get.
            connection.setRequestMethod(method == null ? "GET" : method.toUpperCase());
            connection.setRequestProperty("Accept", "application/json");
            // A body is written only for non-GET methods; setting doOutput on a GET connection
            // would make HttpURLConnection send it as a POST.
            if (jsonData != null && !"GET".equals(connection.getRequestMethod())) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", isJson ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonData.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // getInputStream throws for error codes, so the error stream is read for those. The
            // error stream can be null, which gives an empty text.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            if (code < 400) {
                return new CallResult(id, text, null, apiLocalHelper);
            }
            // The body is kept in both fields: a 404 whose body is nope gives responseText nope
            // and failureMessage HTTP 404: nope.
            return new CallResult(id, text, "HTTP " + code + ": " + text, apiLocalHelper);
        } catch (Exception e) {
            Log.e("TwigMe", "Request failed url=" + url + " " + e);
            // An exception's message can be null; "" + turns it into the text null, so the result
            // still counts as a failure.
            return new CallResult(id, null, "" + e.getMessage(), apiLocalHelper);
        } finally {
            // Runs after every outcome, including an exception thrown before any response.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
