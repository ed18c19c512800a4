/*
 * Handles the HTTP exchanges with the SDK server and trackers. post runs call on a WorkExecutor
 * thread with the JSON body encoded as UTF-8 and passes the outcome to the callback on that same
 * thread. call blocks and buffers the whole reply into a Response, so the connection is closed
 * before it returns.
 */
package com.talrinix.sdk.utils.request.network;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.constant.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Request {
    private static final String TAG = Request.class.getSimpleName();
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Posts the JSON body to an endpoint of the SDK server on WorkExecutor.
     */
    public static void post(final String endpoint, final JSONObject body, final OnRequestCallback callback) {
        WorkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    // Endpoint "lr", for example, gives the server base followed by "lr"; the base
                    // is read again for each request.
                    response = call(Constants.server() + endpoint, body.toString().getBytes(Constants.UTF_8));
                } catch (IOException e) {
                    DeveloperLog.LogE(TAG, "request " + endpoint + " failed: " + e);
                    if (callback != null) {
                        callback.onRequestFailed(e.toString());
                    }
                    return;
                }
                if (callback != null) {
                    // The callback takes over the response and must close it; LrHelper and the
                    // config helpers do so.
                    callback.onRequestSuccess(response);
                } else {
                    // With no callback, nothing else would close the response.
                    IOUtil.closeQuietly(response);
                }
            }
        });
    }

    /**
     * The HTTP call itself, on the calling thread: a GET without body, else a JSON POST.
     */
    public static Response call(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A null body keeps the default GET and writes nothing, as ApkHandler's tracker call
            // relies on.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                // The body must be fully written before getResponseCode sends the request.
                out.close();
            }
            // Codes of 400 and up carry their body on the error stream, which can be null; the in
            // != null test in the loop covers that case.
            int code = connection.getResponseCode();
            in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The whole body is in memory, e.g. a 404 with a 20-byte message gives Response(404,
            // those 20 bytes).
            return new Response(code, bytes.toByteArray());
        } finally {
            // Runs on success and failure alike, so the stream and the connection are released
            // before call returns; the Response keeps only the copied bytes.
            IOUtil.closeQuietly(in);
            connection.disconnect();
        }
    }

    public interface OnRequestCallback {
        void onRequestSuccess(Response response);

        void onRequestFailed(String error);
    }
}
