/*
 * Sends one signed HTTP request to the API and holds its outcome (status code, body text, body
 * bytes and error) for callers to read through the getters once connect returns. connect first
 * flushes the on-disk queue of kept requests with sendEventuallyRequests, then runs request.
 * request sets the application key, a UTC timestamp, an HmacSHA256 signature keyed by the client
 * key and, if there is one, a session token. When the network fails and eventually is set,
 * keepForLater appends the request to that queue instead of recording an error. Both methods that
 * read or write the queue file hold the class lock, so an append and a flush cannot interleave.
 */
package com.calralix.cloud.mb;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIへのHTTPリクエスト一件です。<br>
 * アプリケーションキー、タイムスタンプ、クライアントキーによる署名とセッショントークンをヘッダーに付けて送ります。
 * 署名は「メソッド\nパスとクエリ\nアプリケーションキー\nタイムスタンプ」のHmacSHA256(Base64)です。
 */
class CommonConnection {

    static private final String TAG = CommonConnection.class.getName();
    /**
     * The signed text covers the application key and timestamp values but not the session token,
     * which travels unsigned.
     */
    static final String HEADER_APPLICATION_KEY = "X-NCMB-Application-Key";
    static final String HEADER_TIMESTAMP = "X-NCMB-Timestamp";
    static final String HEADER_SIGNATURE = "X-NCMB-Signature";
    static final String HEADER_SESSION_TOKEN = "X-NCMB-Apps-Session-Token";
    // The disk file of requests that could not reach the server (saveEventually, deleteEventually).
    static final String EVENTUALLY_FILE = "eventuallyRequests";

    /**
     * Full request URL; its path and query are what gets signed.
     */
    private final String url;
    private final CommonConstant.ConnectType type;
    private final String sessionToken;
    /**
     * JSON body, or null for a request without one, such as a delete.
     */
    private final JSONObject content;
    // When set, a request that can't reach the server is kept on disk instead of failing.
    boolean eventually = false;

    /**
     * They keep these defaults when the server is never reached, so a statusCode of 0 means no
     * answer.
     */
    private int statusCode = 0;
    private String result = null;
    private byte[] resultData = null;
    private NCMBException exception = null;

    CommonConnection(String url, CommonConstant.ConnectType type, String sessionToken, JSONObject content) {
        this.url = url;
        this.type = type;
        this.sessionToken = sessionToken;
        this.content = content;
    }

    /**
     * Sends the requests kept on disk first, then this one. An error answer becomes the exception,
     * from its "code" and "error"; a good answer is saved in the cache when cacheKey is given.
     */
    void connect(String cacheKey) {
        // Throws IllegalStateException before any network use when initialize has not run.
        NCMB.checkContext();
        // Every connect, reads included, first tries to deliver the kept requests, so the server
        // gets them before this newer one.
        sendEventuallyRequests();
        try {
            request();
        } catch (IOException e) {
            // On a network failure statusCode stays 0 and result stays null; with eventually set,
            // the caller sees neither an error nor a result, which NCMBObject reads as a request
            // kept for later.
            if (eventually) {
                keepForLater();
            } else {
                exception = new NCMBException(e);
            }
            return;
        }
        // An error body such as {"code":"E404001","error":"..."} becomes an exception with that
        // code and message.
        if (statusCode >= 400) {
            try {
                JSONObject error = new JSONObject(result);
                exception = new NCMBException(error.optString("code"), error.optString("error"));
            } catch (JSONException e) {
                // A body that is not JSON, for example an HTML page with status 502, gives code
                // "502" and the raw text as the message.
                exception = new NCMBException(String.valueOf(statusCode), result);
            }
        } else if (cacheKey != null) {
            // Only answers below 400 reach the cache, under the caller's key.
            NCMB.saveToKeyValueCache(cacheKey, result);
        }
    }

    private void request() throws IOException {
        URL target = new URL(url);
        HttpURLConnection http = (HttpURLConnection)target.openConnection();
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps mutable state
            // and requests run on different task threads; the pattern gives UTC time to the
            // millisecond with a literal Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = format.format(new Date());
            http.setRequestMethod(type.name());
            // Ten seconds to connect and for each read; a timeout is an IOException, so it takes
            // the same keep-or-fail path in connect as having no network.
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            http.setRequestProperty("Content-Type", "application/json");
            http.setRequestProperty(HEADER_APPLICATION_KEY, NCMB.applicationKey);
            http.setRequestProperty(HEADER_TIMESTAMP, timestamp);
            // The same timestamp string goes into its header and into the signature; getFile is
            // the URL's path plus query, without scheme or host.
            http.setRequestProperty(HEADER_SIGNATURE, signature(type.name(), target.getFile(), timestamp));
            if (sessionToken != null) {
                http.setRequestProperty(HEADER_SESSION_TOKEN, sessionToken);
            }
            // GET and DELETE requests built with null content open no output and send no body.
            if (content != null) {
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(content.toString().getBytes("UTF-8"));
                }
            }
            statusCode = http.getResponseCode();
            // For status 400 and above, HttpURLConnection throws from getInputStream, so the error
            // stream is read instead; it can be null, which leaves the body empty.
            InputStream in = (statusCode >= 400) ? http.getErrorStream() : http.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            // An empty body gives an empty array and an empty string, not null.
            resultData = body.toByteArray();
            result = new String(resultData, "UTF-8");
        } finally {
            http.disconnect();
        }
    }

    /**
     * Signs the method, path and query, application key and timestamp joined by newlines, e.g.
     * "DELETE\n" + path + "\n" + key + "\n" + timestamp, with the client key's UTF-8 bytes as the
     * HMAC key; NO_WRAP keeps the Base64 on one line, as a header value needs.
     */
    static String signature(String method, String pathAndQuery, String timestamp) {
        String text = method + "\n" + pathAndQuery + "\n" + NCMB.applicationKey + "\n" + timestamp;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(NCMB.clientKey.getBytes("UTF-8"), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a null client key, becomes an unchecked IllegalStateException,
            // which the IOException handler in connect does not catch.
            throw new IllegalStateException("cannot sign the request", e);
        }
    }

    private void keepForLater() {
        // Uses the same lock as sendEventuallyRequests, so the read, append and write of the queue
        // file happen as one step.
        synchronized (CommonConnection.class) {
            try {
                JSONObject store = NCMBObject.loadDiskObject(NCMB.applicationContext, EVENTUALLY_FILE);
                // The first kept request creates the store {"requests":[]}.
                if (store == null) {
                    store = new JSONObject().put("requests", new JSONArray());
                }
                // Kept relative to the base URL, so it goes wherever the client points when sent.
                String path = url.startsWith(NCMB.apiBaseUrl) ? url.substring(NCMB.apiBaseUrl.length()) : url;
                // Example: apiBaseUrl + "classes/Item/abc" is kept as "classes/Item/abc", while a
                // URL outside the base is kept whole; the entry holds the method name, path,
                // session token and body needed to rebuild the request.
                store.getJSONArray("requests").put(new JSONObject().put("type", type.name()).put("path", path)
                        .put("sessionToken", sessionToken).put("content", content));
                NCMBObject.saveDiskObject(NCMB.applicationContext, EVENTUALLY_FILE, store);
                NCMB.logI(TAG, "the server can't be reached; " + type + " " + path + " is kept for later");
            } catch (JSONException e) {
                // Only a JSON failure here becomes the request's error; otherwise a kept request
                // leaves exception null.
                exception = new NCMBException(e);
            }
        }
    }

    /**
     * Sends the kept requests in order. The first one that still can't reach the server stops the
     * run and stays kept, with those after it; one that the server refuses is dropped.
     */
    static void sendEventuallyRequests() {
        synchronized (CommonConnection.class) {
            // No queue file means nothing was kept.
            JSONObject store = NCMBObject.loadDiskObject(NCMB.applicationContext, EVENTUALLY_FILE);
            if (store == null) {
                return;
            }
            JSONArray requests = store.optJSONArray("requests");
            JSONArray left = new JSONArray();
            // A store without a requests array runs no loop, leaves left empty and so has its file
            // deleted below.
            for (int i = 0; requests != null && i < requests.length(); i++) {
                JSONObject kept = requests.optJSONObject(i);
                // Once one request has stayed, every later one is copied to left untried, keeping
                // the order; e.g. of three kept requests, if the second still cannot connect, the
                // first is gone and the second and third stay.
                if (left.length() == 0) {
                    String path = kept.optString("path");
                    // A path starting with "http" was kept whole; any other path is joined to the
                    // current apiBaseUrl. A missing sessionToken reads as null, so no session
                    // header is sent.
                    CommonConnection con = new CommonConnection(path.startsWith("http") ? path : NCMB.apiBaseUrl + path,
                            CommonConstant.ConnectType.valueOf(kept.optString("type")),
                            kept.optString("sessionToken", null), kept.optJSONObject("content"));
                    try {
                        // Calls request directly, not connect, so no flush starts inside the flush
                        // and nothing is requeued.
                        con.request();
                        if (con.statusCode >= 400) {
                            NCMB.logW(TAG, "a kept request was refused and is dropped: " + con.result);
                        }
                        // Whether sent or refused, the request is not carried over.
                        continue;
                    } catch (IOException e) {
                        NCMB.logD(TAG, "the server still can't be reached");
                    }
                }
                left.put(kept);
            }
            // When nothing is left the file is deleted; otherwise the array is replaced by the
            // requests that stayed and written back.
            if (left.length() == 0) {
                NCMBObject.deleteDiskObject(NCMB.applicationContext, EVENTUALLY_FILE);
            } else {
                try {
                    NCMBObject.saveDiskObject(NCMB.applicationContext, EVENTUALLY_FILE, store.put("requests", left));
                } catch (JSONException e) {
                    NCMB.logW(TAG, e.getMessage());
                }
            }
        }
    }

    int getStatusCode() {
        return statusCode;
    }

    String getResult() {
        return result;
    }

    byte[] getResultData() {
        return resultData;
    }

    NCMBException getException() {
        return exception;
    }
}
