/*
 * Runs HTTP GET and POST calls on a cached thread pool and hands each result back to the caller's
 * SimpleCallBack on the main thread. A call goes from get or post to request. There, onPreExecute
 * and getParams run on the calling thread. Then, on a pool thread, the url is built by
 * convertParams and then resolveHost, a POST's form body is written, and the reply is read.
 * Finally onSuccess or onFailed is posted to the main-thread Handler. The single shared instance
 * owns the pool and the Handler, and the static helpers keep no state.
 */
package qsbk.app.core.a;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import qsbk.app.core.c.AppUtils;
import qsbk.app.core.c.Constants;
import qsbk.app.core.c.LogUtils;
import qsbk.app.core.model.User;

/**
 * HTTP requests off the main thread, their callbacks on it. A request for api.streaming.example
 * goes to the host:port in the system property "api.host" when that is set.
 */
public class NetRequest {
    public static final int GET = 0;
    public static final int POST = 1;
    private static final String API_HOST = "api.streaming.example";
    private static final NetRequest INSTANCE = new NetRequest();

    /**
     * Cached pool: each request runs on an idle thread or a new one, so requests do not wait on
     * each other and their callbacks can arrive in any order.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread started
     * the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static NetRequest getInstance() {
        return INSTANCE;
    }

    /**
     * The default callbacks do nothing and getParams returns null, so a subclass overrides only
     * what it needs; null params send no fields beyond the user's.
     */
    public static class SimpleCallBack {
        public Map<String, String> getParams() {
            return null;
        }

        public void onPreExecute() {
        }

        public void onSuccess(JSONObject response) {
        }

        public void onFailed(int code, String msg) {
        }
    }

    /**
     * withUser adds the signed-in user's uid and source to the fields sent, in the query for a GET
     * and in the form body for a POST; with no user signed in nothing is added.
     */
    public void get(String url, SimpleCallBack callBack, String tag, boolean withUser) {
        request(GET, url, callBack, tag, withUser);
    }

    public void post(String url, SimpleCallBack callBack, String tag, boolean withUser) {
        request(POST, url, callBack, tag, withUser);
    }

    /**
     * Adds the params (and the signed-in user's id and source when withUser) to the url's query
     * for a GET; a POST's url stays as it is.
     */
    public static String convertParams(String url, Map<String, String> params, int method, boolean withUser) {
        // A POST carries its fields in the body, which request writes, so only a GET changes the
        // url.
        if (method != GET) {
            return url;
        }
        String query = encode(params, withUser);
        return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(Map<String, String> params, boolean withUser) {
        // Copies into a new map so the caller's params are left as they are; uid and source are
        // put after the copy, so they replace caller values with the same keys.
        Map<String, String> all = new HashMap<>();
        if (params != null) {
            all.putAll(params);
        }
        User user = withUser ? AppUtils.getInstance().getUserInfoProvider().getUser() : null;
        if (user != null) {
            all.put("uid", Long.toString(user.id));
            all.put("source", Long.toString(Constants.SOURCE));
        }
        StringBuilder query = new StringBuilder();
        // HashMap order is not fixed, so the order of the fields in the result is not predictable;
        // keys and values are URL-encoded as UTF-8, and a space, for example, becomes +.
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    private static String resolveHost(String url) {
        String host = System.getProperty("api.host");
        String prefix = "http://" + API_HOST;
        if (host != null && url.startsWith(prefix)) {
            return "http://" + host + url.substring(prefix.length());
        }
        return url;
    }

    private void request(final int method, final String url, final SimpleCallBack callBack, final String tag, final boolean withUser) {
        // Runs on the caller's thread before the work is queued; the params are read here once and
        // reused for both the url and the POST body.
        callBack.onPreExecute();
        final Map<String, String> params = callBack.getParams();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when opening the connection or writing the body fails before any
                // response code is read.
                int code = -1;
                String body;
                JSONObject json = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(resolveHost(convertParams(url, params, method, withUser))).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    if (method == POST) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(encode(params, withUser).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    code = conn.getResponseCode();
                    // Codes of 400 and up keep their body on the error stream; the body is read in
                    // either case so onFailed can pass on the server's message.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    body = in == null ? "" : read(in);
                    // Only a 200 reply is parsed; any other code, including other 2xx codes, goes
                    // to onFailed with the raw body, and a 200 body that is not JSON throws and is
                    // reported with the exception text.
                    if (code == HttpURLConnection.HTTP_OK) {
                        json = new JSONObject(body);
                    }
                } catch (Exception e) {
                    // Any failure (timeout, bad url, I/O, JSON) becomes a failed result whose
                    // message is the exception text, with code -1 or the status already read.
                    body = e.toString();
                }
                LogUtils.d("NetRequest", tag + " " + url + " -> " + code);
                final int resultCode = code;
                final String msg = body;
                final JSONObject response = json;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A parsed response means success; anything else calls onFailed with the
                        // code and message, so a request that ran gets one of the two callbacks,
                        // never both.
                        if (response != null) {
                            callBack.onSuccess(response);
                        } else {
                            callBack.onFailed(resultCode, msg);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream when done; reads 4 KB chunks until the end of the stream and decodes
        // the whole body as UTF-8.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
