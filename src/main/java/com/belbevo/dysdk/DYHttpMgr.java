/*
 * Sends the SDK's HTTP requests to DYSDK.SERVER, starting a new thread for each call. Each outcome
 * goes to a DYHttpHandler as a message whose what is ON_RESP_SUCC or ON_RESP_FAIL, and the
 * response body is left in the handler. tryFetchKey asks the server for a key and stores it in the
 * shared static mKey. From then on, request adds a sign parameter computed by sign; requests sent
 * before the key arrives go unsigned.
 */
package com.belbevo.dysdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class DYHttpMgr {
    public static final int ON_RESP_SUCC = 1;
    public static final int ON_RESP_FAIL = 2;

    // key from the server; requests are signed with it once it is held
    protected static String mKey = null;

    public static class DYHttpHandler extends Handler {
        protected String mRespData = null;

        public String getRespData() {
            return mRespData;
        }
    }

    /**
     * The handler is created on the calling thread, so that thread needs a looper, and
     * handleMessage (with its write to mKey) runs there. A failed request, or a reply without
     * data.key, leaves mKey as it was.
     */
    public static void tryFetchKey() {
        get(DYSDK.URI_KEY, new HashMap<String, String>(), new DYHttpHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ON_RESP_SUCC) {
                    try {
                        mKey = new JSONObject(getRespData()).getJSONObject("data").getString("key");
                    } catch (Exception e) {
                        Log.w("DYSDK", "no key: " + e);
                    }
                }
            }
        });
    }

    // sign: MD5 of the params sorted by name, "k=v" joined by '&', followed by the key
    protected static String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy orders entries by name: {b=2, a=1} with key k1 gives the string
        // a=1&b=2k1 before hashing, and an empty map hashes the key alone.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return DYSdkHelper.getMD5(sb.append(key).toString());
    }

    public static void get(String uri, HashMap<String, String> params, DYHttpHandler handler) {
        request("GET", uri, params, handler);
    }

    // the params go in the body, not the URL: for requests that carry a password
    public static void post(String uri, HashMap<String, String> params, DYHttpHandler handler) {
        request("POST", uri, params, handler);
    }

    protected static void request(final String method, String uri, HashMap<String, String> params,
            final DYHttpHandler handler) {
        // Copied so the sign can be added without touching the caller's map; sign is computed over
        // the original params, so the sign never covers itself.
        final HashMap<String, String> hmParam = new HashMap<String, String>(params);
        if (mKey != null) {
            hmParam.put("sign", sign(params, mKey));
        }
        final String base = DYSDK.SERVER + uri;

        new Thread(new Runnable() {
            @Override
            public void run() {
                int what = ON_RESP_FAIL;
                String body = null;
                try {
                    // Keys and values are form-encoded in UTF-8; the pairs follow the HashMap's
                    // order, not the sorted order that sign uses.
                    StringBuilder query = new StringBuilder();
                    for (Map.Entry<String, String> e : hmParam.entrySet()) {
                        query.append(query.length() == 0 ? "" : "&")
                                .append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                    // GET carries the pairs in the URL only when there are any, so an empty map
                    // gives the bare address with no trailing '?'.
                    boolean inUrl = method.equals("GET") && query.length() > 0;
                    HttpURLConnection conn = (HttpURLConnection) new URL(inUrl ? base + "?" + query : base).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // GET relies on HttpURLConnection's default method; only POST sets the method
                    // and writes the pairs as a form body, and this must happen before
                    // getResponseCode sends the request.
                    if (method.equals("POST")) {
                        conn.setRequestMethod(method);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream os = conn.getOutputStream();
                        os.write(query.toString().getBytes("UTF-8"));
                        os.close();
                    }
                    // Any status other than 200 counts as a failure and leaves body null, even
                    // when the server sent one.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        body = out.toString("UTF-8");
                        what = ON_RESP_SUCC;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Connection, timeout and encoding errors are only logged; the handler still
                    // gets ON_RESP_FAIL.
                    Log.w("DYSDK", base + ": " + e);
                }
                // Set before the message is sent, so handleMessage can read the body it is being
                // told about; null on failure.
                handler.mRespData = body;
                handler.sendEmptyMessage(what);
            }
        }).start();
    }
}
