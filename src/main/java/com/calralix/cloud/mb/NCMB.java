/*
 * Holds the process-wide settings stored by initialize: context, application key, client key and
 * base URL. CommonConnection reads them to build and sign requests, and NCMBObject reads them to
 * build URLs; checkContext guards the code that needs them. Alongside are JSON helpers:
 * maybeReferenceAndEncode turns values into the API's typed JSON, and toDeterministicString with
 * toMd5 gives the same text and hash for equal JSON. The key-value cache keeps one file per key
 * under the app cache directory and treats a file's modification time as its age; writeFile and
 * readFile also back NCMBObject's disk store.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * mobile backendの初期化と、クライアント内で共有する設定・ユーティリティを持つクラスです。
 */
public class NCMB {

    /** The API base URL used until initialize names another. */
    public static final String DEFAULT_API_BASE_URL = "https://mb.api.cloud.calralix.com/2013-09-01/";

    /**
     * applicationContext stays null until initialize runs; checkContext uses that as its "not
     * initialized" test.
     */
    static Context applicationContext = null;
    static String applicationKey = null;
    /**
     * clientKey is the HMAC key for request signatures; applicationKey goes into a header and into
     * the signed text.
     */
    static String clientKey = null;
    // Every resource URL is built on this setting; it always ends with "/".
    static String apiBaseUrl = DEFAULT_API_BASE_URL;

    /**
     * SDKを初期化します。
     *
     * @param context アプリケーションのコンテキスト
     * @param applicationKey アプリケーションキー
     * @param clientKey クライアントキー(リクエストの署名に使用)
     * @param baseUrl APIのベースURL(nullの場合は{@link #DEFAULT_API_BASE_URL})
     */
    public static void initialize(Context context, String applicationKey, String clientKey, String baseUrl) {
        // The application context is kept rather than the given one, so an Activity passed in is
        // not held.
        NCMB.applicationContext = context.getApplicationContext();
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
        String url = (baseUrl != null) ? baseUrl : DEFAULT_API_BASE_URL;
        NCMB.apiBaseUrl = url.endsWith("/") ? url : url + "/";
    }

    static void checkContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("You must call NCMB.initialize() before using the SDK");
        }
    }

    /**
     * These pass straight to android.util.Log at debug, info, warning and error level.
     */
    static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    static void logI(String tag, String message) {
        Log.i(tag, message);
    }

    static void logW(String tag, String message) {
        Log.w(tag, message);
    }

    static void logE(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    /**
     * Turns objects into their JSON form for the API: an NCMBObject into a pointer, a Date and an
     * NCMBGeoPoint into typed objects; JSON objects, arrays and collections are encoded element by
     * element. Anything else, a sub query included, is returned as it is.
     */
    static Object maybeReferenceAndEncode(Object value) {
        // Example: a List holding an NCMBObject and a Date becomes
        // [{"__type":"Pointer","className":...,"objectId":...},{"__type":"Date","iso":...}];
        // strings, numbers and JSONObject.NULL fall through unchanged.
        try {
            if (value instanceof NCMBObject) {
                NCMBObject object = (NCMBObject)value;
                // A pointer carries only the class name and objectId; the object's values are not
                // sent.
                return new JSONObject().put("__type", "Pointer")
                        .put("className", object.getClassName()).put("objectId", object.getObjectId());
            } else if (value instanceof Date) {
                return dateToObject((Date)value);
            } else if (value instanceof NCMBGeoPoint) {
                return geoPointToObject((NCMBGeoPoint)value);
            } else if (value instanceof JSONObject) {
                JSONObject json = (JSONObject)value;
                JSONObject encoded = new JSONObject();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    encoded.put(key, maybeReferenceAndEncode(json.get(key)));
                }
                return encoded;
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray)value;
                JSONArray encoded = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    encoded.put(maybeReferenceAndEncode(array.get(i)));
                }
                return encoded;
            } else if (value instanceof Collection) {
                JSONArray encoded = new JSONArray();
                for (Object element : (Collection<?>)value) {
                    encoded.put(maybeReferenceAndEncode(element));
                }
                return encoded;
            }
        } catch (JSONException e) {
            // JSON errors, such as a NaN double that JSONObject rejects, become
            // IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage());
        }
        return value;
    }

    static JSONObject dateToObject(Date date) {
        // Same UTC millisecond format as the request timestamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new JSONObject().put("__type", "Date").put("iso", format.format(date));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    static JSONObject geoPointToObject(NCMBGeoPoint point) {
        try {
            return new JSONObject().put("__type", "GeoPoint")
                    .put("latitude", point.getLatitude()).put("longitude", point.getLongitude());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Gives {"$box":[southwest, northeast]}, with each corner as a GeoPoint object and southwest
     * first.
     */
    static JSONObject geoPointToObjectWithinBox(NCMBGeoPoint southwest, NCMBGeoPoint northeast) {
        try {
            JSONArray box = new JSONArray().put(geoPointToObject(southwest)).put(geoPointToObject(northeast));
            return new JSONObject().put("$box", box);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Example: ["a","b","c"] with "," gives "a,b,c"; an empty collection gives "".
     */
    static String join(Collection<String> items, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** JSON text with the keys of every object sorted, so equal contents give equal strings. */
    static String toDeterministicString(Object value) throws JSONException {
        JSONStringer stringer = new JSONStringer();
        writeDeterministic(stringer, value);
        return stringer.toString();
    }

    /**
     * Keys are sorted in String order and arrays keep their order; for example,
     * {"b":1,"a":[{"d":2,"c":3}]} becomes {"a":[{"c":3,"d":2}],"b":1}.
     */
    private static void writeDeterministic(JSONStringer stringer, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject)value;
            List<String> keys = new ArrayList<String>();
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            stringer.object();
            for (String key : keys) {
                stringer.key(key);
                writeDeterministic(stringer, json.get(key));
            }
            stringer.endObject();
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            stringer.array();
            for (int i = 0; i < array.length(); i++) {
                writeDeterministic(stringer, array.get(i));
            }
            stringer.endArray();
        } else {
            // Numbers, strings, booleans and JSONObject.NULL are written by JSONStringer as they
            // are.
            stringer.value(value);
        }
    }

    /**
     * Hex MD5 of the UTF-8 bytes; each of the 16 digest bytes gives two lowercase digits, so the
     * result has 32 characters.
     */
    static String toMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into "ff" rather than a
                // sign-extended "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    // The key-value cache: one file per key in the cache directory; its age is the file's age.
    private static File getCacheDir() {
        // Throws before initialize, since the cache lives under the context's cache directory.
        checkContext();
        File dir = new File(applicationContext.getCacheDir(), "NCMBKeyValueCache");
        // mkdirs does nothing when the directory already exists, so it can run on every call.
        dir.mkdirs();
        return dir;
    }

    static void saveToKeyValueCache(String key, String value) {
        // The key is used as the file name, so it must be a valid one; a write failure is only
        // logged.
        writeFile(new File(getCacheDir(), key), value);
    }

    /** The cached text, or null when there is none or it is older than maxAgeInMilliseconds. */
    static String loadFromKeyValueCache(String key, long maxAgeInMilliseconds) {
        File file = new File(getCacheDir(), key);
        // Example: a file written 5000 ms ago with a maximum age of 3000 ms returns null; the
        // stale file is not deleted.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeInMilliseconds) {
            return null;
        }
        return readFile(file);
    }

    static Object jsonFromKeyValueCache(String key, long maxAgeInMilliseconds) {
        String raw = loadFromKeyValueCache(key, maxAgeInMilliseconds);
        if (raw == null) {
            return null;
        }
        try {
            // The parsed value can be a JSONObject, JSONArray, string, number or boolean;
            // unparsable text gives null, the same as a miss.
            return new JSONTokener(raw).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    static void clearFromKeyValueCache(String key) {
        new File(getCacheDir(), key).delete();
    }

    /**
     * Deletes the cached files but leaves the directory.
     */
    static void clearCacheDir() {
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Overwrites the whole file; errors are logged, not reported to the caller.
     */
    static void writeFile(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            logW("NCMB", "cannot write " + file + ": " + e.getMessage());
        }
    }

    static String readFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from file.length and filled until full or end of file, and only
            // the bytes read are decoded; a read error gives null.
            byte[] bytes = new byte[(int)file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
