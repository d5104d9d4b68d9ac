/*
 * Holds one data store record: its class name, objectId and values, kept in JSON form in data,
 * with dirtyKeys tracking changes under mutex. save and delete build a CommonConnection (a POST
 * for a new object, a PUT with changed keys or a DELETE for a saved one), run it now or on a
 * CommonConnectionTask, then merge the answer and call the subclass hooks. The eventually variants
 * only set the connection's flag, so an unreachable server queues the request on disk. A static
 * map from class name to subclass makes createWithoutData and getFromDisk return the registered
 * subclass.
 */
package com.calralix.cloud.mb;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * データストアのオブジェクト一件を表すクラスです。<br>
 * {@link #create(String)}で作成し、putで値を設定して{@link #save()}で保存します。
 */
public class NCMBObject {

    static private final String TAG = NCMBObject.class.getName();

    // Class name -> subclass, read from @NCMBClassName, so that objects of these classes made by a
    // query or read from disk are instances of the subclass.
    private static final Map<String, Class<? extends NCMBObject>> subclasses = new HashMap<>();
    static {
        // Filled once at class load with the five listed classes; a class outside this list is
        // created as a plain NCMBObject even if it carries @NCMBClassName.
        for (Class<? extends NCMBObject> subclass : Arrays.asList(NCMBInstallation.class, NCMBUser.class,
                NCMBPush.class, NCMBFile.class, NCMBRole.class)) {
            subclasses.put(getClassName(subclass), subclass);
        }
    }

    /**
     * Guards data and dirtyKeys; save builds its body under it, so a put on another thread cannot
     * change a half-built body.
     */
    final Object mutex = new Object();
    private String className;
    private String objectId = null;
    // Values in their JSON form, as the server keeps them.
    JSONObject data = new JSONObject();
    // Keys changed since the last save or fetch; an update sends only these, removed ones as null.
    private final Set<String> dirtyKeys = new HashSet<>();

    protected NCMBObject() {
        // A subclass takes its class name from @NCMBClassName or, without one, from its simple
        // name.
        className = getClassName(getClass());
    }

    NCMBObject(String className) {
        this.className = className;
    }

    /**
     * Example: NCMBFile gives "file" from its annotation, while an unannotated class Item gives
     * "Item".
     */
    static String getClassName(Class<? extends NCMBObject> subclass) {
        NCMBClassName name = subclass.getAnnotation(NCMBClassName.class);
        return (name != null) ? name.value() : subclass.getSimpleName();
    }

    /**
     * 新しいオブジェクトを作成します。
     *
     * @param className データストアのクラス名
     * @return オブジェクト
     */
    public static NCMBObject create(String className) {
        NCMBObject object = createWithoutData(className, null);
        // Only create applies subclass defaults; objects from createWithoutData or getFromDisk do
        // not get them.
        object.setDefaultValues();
        return object;
    }

    public static NCMBObject create(Class<? extends NCMBObject> subclass) {
        return create(getClassName(subclass));
    }

    /**
     * 既存のオブジェクトをobjectIdで表すオブジェクトを、値を持たない状態で作成します。
     */
    public static NCMBObject createWithoutData(String className, String objectId) {
        NCMBObject object;
        // Example: "file" maps to NCMBFile, created through its no-argument constructor, which
        // newInstance needs to be accessible.
        Class<? extends NCMBObject> subclass = subclasses.get(className);
        if (subclass == null) {
            object = new NCMBObject(className);
        } else {
            try {
                object = subclass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // A null objectId marks an object not yet saved, which saveConnection then POSTs.
        object.objectId = objectId;
        return object;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        synchronized (mutex) {
            try {
                // null is stored as JSONObject.NULL, so the key stays and is sent as null; other
                // values go through NCMB.maybeReferenceAndEncode, so a Date, for example, becomes
                // a typed Date object.
                data.put(key, (value == null) ? JSONObject.NULL : NCMB.maybeReferenceAndEncode(value));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            dirtyKeys.add(key);
        }
    }

    /**
     * 値を取得します。日付、位置情報、ポインタはJSON形式で返ります。
     */
    public Object get(String key) {
        synchronized (mutex) {
            Object value = data.opt(key);
            // Turns the stored NULL back into null, so a missing key and a null value both read as
            // null; has tells them apart.
            return (value == JSONObject.NULL) ? null : value;
        }
    }

    public boolean has(String key) {
        synchronized (mutex) {
            return data.has(key);
        }
    }

    public void remove(String key) throws IllegalArgumentException {
        synchronized (mutex) {
            // The key leaves data but is marked dirty, so the next update sends it as null.
            data.remove(key);
            dirtyKeys.add(key);
        }
    }

    /**
     * Takes the values of a server answer. With completeData the answer replaces every local
     * value; otherwise it is merged in. Either way nothing is left to save.
     */
    void mergeAfterFetch(JSONObject result, boolean completeData) {
        synchronized (mutex) {
            if (completeData) {
                // Example: with local {a:1,b:2} and an answer of {b:3}, a merge gives {a:1,b:3}
                // and a complete replace gives {b:3}.
                data = new JSONObject();
            }
            Iterator<String> keys = result.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("objectId")) {
                    // objectId goes to its field, not into data, so it is not sent back as a
                    // value.
                    objectId = result.optString(key);
                } else {
                    try {
                        data.put(key, result.get(key));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            }
            // Dirty keys are reset only here, so after a failed or kept save they stay marked and
            // are sent again next time.
            dirtyKeys.clear();
        }
    }

    // Hooks for subclasses: default values of a new object, and steps around save and delete.
    void setDefaultValues() {
    }

    protected void beforeSave() {
    }

    protected void afterSave() {
    }

    protected void afterDelete() {
    }

    String getBaseUrl() {
        return NCMB.apiBaseUrl + "classes/" + className;
    }

    /** A new object is created with every value; a saved one is updated with the changed ones. */
    private CommonConnection saveConnection() throws NCMBException {
        NCMB.checkContext();
        // beforeSave runs before the body is built, so values it puts are sent.
        beforeSave();
        synchronized (mutex) {
            JSONObject body = new JSONObject();
            try {
                if (objectId == null) {
                    // The copy is made by printing and parsing, so later puts do not alter the
                    // body.
                    body = new JSONObject(data.toString());
                    return new CommonConnection(getBaseUrl(), CommonConstant.ConnectType.POST,
                            NCMBUser.getCurrentSessionToken(), body);
                }
                // Example: put("a",1) then remove("b") gives {"a":1,"b":null}.
                for (String key : dirtyKeys) {
                    body.put(key, data.has(key) ? data.get(key) : JSONObject.NULL);
                }
            } catch (JSONException e) {
                throw new NCMBException(e);
            }
            // Updates go to the object's URL: the base URL plus "/" plus the objectId.
            return new CommonConnection(getBaseUrl() + "/" + objectId, CommonConstant.ConnectType.PUT,
                    NCMBUser.getCurrentSessionToken(), body);
        }
    }

    private CommonConnection deleteConnection() throws NCMBException {
        NCMB.checkContext();
        if (objectId == null) {
            // No request is made for an unsaved object; the error has an empty code.
            throw new NCMBException("", "objectId is required to delete an object");
        }
        // A delete carries no body.
        return new CommonConnection(getBaseUrl() + "/" + objectId, CommonConstant.ConnectType.DELETE,
                NCMBUser.getCurrentSessionToken(), null);
    }

    // A null result means the request was kept for later: nothing to take, no afterSave yet.
    private NCMBException afterSaveConnection(String result, NCMBException e) {
        // A null error with a non-null result means the server answered below 400.
        if (e == null && result != null) {
            try {
                // Merging rather than replacing keeps local values that the answer leaves out.
                mergeAfterFetch(new JSONObject(result), false);
            } catch (JSONException e1) {
                // An unreadable answer becomes the error, and afterSave does not run.
                return new NCMBException(e1);
            }
            afterSave();
        }
        return e;
    }

    private NCMBException afterDeleteConnection(String result, NCMBException e) {
        if (e == null && result != null) {
            // afterDelete runs only for an answered delete; a kept delete does not run it, and
            // local values are not cleared.
            afterDelete();
        }
        return e;
    }

    /**
     * オブジェクトを保存します。
     *
     * @throws NCMBException 保存できなかった場合
     */
    public void save() throws NCMBException {
        CommonConnection con = saveConnection();
        // Blocks the calling thread; connect also sends any kept requests first, and no cache key
        // is given.
        con.connect(null);
        NCMBException e = afterSaveConnection(con.getResult(), con.getException());
        if (e != null) {
            throw e;
        }
    }

    public void saveInBackground(SaveCallback callback) {
        saveInBackground(callback, false);
    }

    /**
     * サーバーに接続できない場合は端末内に保存し、次のリクエストの前に送信します。
     */
    public void saveEventually(SaveCallback callback) {
        saveInBackground(callback, true);
    }

    /**
     * Errors in building the request reach the callback at once on the calling thread; every later
     * outcome arrives on the UI thread through the task.
     */
    private void saveInBackground(final SaveCallback callback, boolean eventually) {
        CommonConnection con;
        try {
            con = saveConnection();
        } catch (NCMBException e) {
            if (callback != null) {
                callback.internalDone(null, e);
            }
            return;
        }
        // When true, an unreachable server ends with a null error and a null result, and the
        // request is kept on disk.
        con.eventually = eventually;
        new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                NCMBException error = afterSaveConnection(result, e);
                if (callback != null) {
                    callback.internalDone(null, error);
                }
            }
        }, null).execute();
    }

    /**
     * オブジェクトを削除します。
     *
     * @throws NCMBException 削除できなかった場合
     */
    public void delete() throws NCMBException {
        CommonConnection con = deleteConnection();
        con.connect(null);
        NCMBException e = afterDeleteConnection(con.getResult(), con.getException());
        if (e != null) {
            throw e;
        }
    }

    public void deleteInBackground(DeleteCallback callback) {
        deleteInBackground(callback, false);
    }

    public void deleteEventually(DeleteCallback callback) {
        deleteInBackground(callback, true);
    }

    private void deleteInBackground(final DeleteCallback callback, boolean eventually) {
        CommonConnection con;
        try {
            con = deleteConnection();
        } catch (NCMBException e) {
            if (callback != null) {
                callback.internalDone(null, e);
            }
            return;
        }
        con.eventually = eventually;
        new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                NCMBException error = afterDeleteConnection(result, e);
                if (callback != null) {
                    callback.internalDone(null, error);
                }
            }
        }, null).execute();
    }

    // The disk store: one JSON file a name in the app's private "NCMB" directory.
    private static File diskFile(Context context, String name) {
        // getDir creates the "NCMB" directory if needed, and each name is one file inside it.
        return new File(context.getDir("NCMB", Context.MODE_PRIVATE), name);
    }

    static void saveDiskObject(Context context, String name, JSONObject json) {
        // A write failure is only logged by NCMB.writeFile.
        NCMB.writeFile(diskFile(context, name), json.toString());
    }

    static JSONObject loadDiskObject(Context context, String name) {
        File file = diskFile(context, name);
        if (!file.exists()) {
            return null;
        }
        try {
            // A read error or bad JSON is logged and reads as no object, the same as a missing
            // file.
            return new JSONObject(NCMB.readFile(file));
        } catch (JSONException | NullPointerException e) {
            NCMB.logW(TAG, "cannot read " + name + " from disk");
            return null;
        }
    }

    static void deleteDiskObject(Context context, String name) {
        diskFile(context, name).delete();
    }

    /** Writes this object, its class name and objectId included, to the disk store. */
    void saveToDisk(Context context, String name) {
        synchronized (mutex) {
            try {
                // The stored shape is {"className":...,"data":{values..., "objectId":...}}; data
                // is copied, so the object's own data gains no objectId key.
                JSONObject values = new JSONObject(data.toString()).put("objectId", objectId);
                saveDiskObject(context, name, new JSONObject().put("className", className).put("data", values));
            } catch (JSONException e) {
                NCMB.logW(TAG, "cannot write " + name + " to disk");
            }
        }
    }

    /** The object saved under name by saveToDisk, or null. */
    static NCMBObject getFromDisk(Context context, String name) {
        JSONObject json = loadDiskObject(context, name);
        if (json == null || json.optJSONObject("data") == null) {
            return null;
        }
        // createWithoutData picks the registered subclass by the stored class name.
        NCMBObject object = createWithoutData(json.optString("className"), null);
        // The complete merge puts objectId back into its field and leaves no dirty keys.
        object.mergeAfterFetch(json.optJSONObject("data"), true);
        return object;
    }
}
