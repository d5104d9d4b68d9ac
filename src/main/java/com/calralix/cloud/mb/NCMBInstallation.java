/*
 * Represents this device's installation record and keeps one current instance, cached in a static
 * field and on disk under the key "currentInstallation". getCurrentInstallation loads it from
 * memory, then from disk, and otherwise creates one. afterSave writes it back, while afterDelete
 * or a server not-found code clears both copies. Each save and delete override wraps the parent
 * call so that an error on the current installation can clear local data before the caller is
 * told. The registration methods store the sender id on disk, check Play Services, then fetch a
 * GCM registration id in an AsyncTask and put it into deviceToken without saving it.
 */
package com.calralix.cloud.mb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サービスをインストールしたデバイスを表すNCMBObjectのサブクラス<br/>
 * {@link NCMBInstallation}からのクエリを行うためには静的メソッド{@link #getQuery()}を使用してください。
 */

@NCMBClassName ("installation")
public class NCMBInstallation extends NCMBObject {

    // Log tag for Play Services, package-info and local-data messages.
    static private final String TAG = NCMBInstallation.class.getName();

    // Request code handed to the Play Services error dialog.
    private static final int  PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Keys that put and remove refuse through checkKeyIsMutable; beforeSave fills them in with
    // super.put, which skips that check.
    private static final List<String> readonlyFields
                = Arrays.asList("timeZone", "appVersion", "applicationName", "sdkVersion");

    // Cached current installation; null until first loaded and again after
    // clearCurrentInstallation.
    static NCMBInstallation currentInstallation = null;
    // Static, so a new registration call replaces the callback of any earlier call, and a running
    // task reports to whichever callback is set when it finishes.
    static RegistrationCallback registrationCallback = null;
    // GCM client created lazily and reused by later registrations on this instance.
    private GoogleCloudMessaging gcm = null;

    @Override
    void setDefaultValues() {
        super.setDefaultValues();
        // Every installation starts with deviceType "android"; super.put bypasses the read-only
        // check in this class's put.
        super.put("deviceType", "android");
    }

    /**
     * 現在端末にインストールされたインストレーションを取得します。
     * サーバーに保存されていない場合は、開発者側で{@link #save()}で保存の必要があります。
     * @return 現在のインストレーション
     */
    public static NCMBInstallation getCurrentInstallation() {
        NCMBInstallation ret = null;
        if (currentInstallation != null) {
            ret = currentInstallation;
        } else {
            // A newly created installation exists only in memory until it is saved, which then
            // writes it to disk in afterSave.
            NCMBObject obj = NCMBObject.getFromDisk(NCMB.applicationContext, "currentInstallation");
            if (obj == null) {
                currentInstallation = (NCMBInstallation)NCMBObject.create(NCMBInstallation.class);
            } else {
                currentInstallation = (NCMBInstallation)obj;
            }
            ret = currentInstallation;
        }
        return ret;
    }

    public static NCMBQuery<NCMBInstallation> getQuery() {
        return NCMBQuery.getQuery(NCMBInstallation.class);
    }

    public String getInstallationId() {
        // The installation id is simply the object id.
        return getObjectId();
    }

    @Override
    public void put(String key, Object value) {
        // Holding mutex keeps the read-only check and the write together.
        synchronized (mutex) {
            checkKeyIsMutable(key);
            super.put(key, value);
        }
    }



    @Override
    public void remove(String key) throws IllegalArgumentException {
        synchronized (mutex) {
            checkKeyIsMutable(key);
            super.remove(key);
        }
    }



    @Override
    public void save() throws NCMBException {
        try {
            super.save();
        } catch (NCMBException e) {
            // Only the current installation may clear local data; the exception is rethrown either
            // way.
            if (checkCurrentInstallation()) {
                checkObjectDelete(e.getCode());
            }
            throw e;
        }
    }

    @Override
    public void saveInBackground(final SaveCallback doneCallback) {
        super.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(NCMBException e) {
                // Any local clearing happens before the caller's callback, which receives
                // internalDone with a null first argument.
                if ((e != null) && checkCurrentInstallation()) {
                    checkObjectDelete(e.getCode());
                }
                if (doneCallback != null) {
                    doneCallback.internalDone(null, e);
                }
            }
        });
    }

    @Override
    public void saveEventually(final SaveCallback doneCallback) {
        super.saveEventually(new SaveCallback()
            {
                @Override
                public void done(NCMBException e) {
                    if ((e != null) && checkCurrentInstallation()) {
                        checkObjectDelete(e.getCode());
                    }
                    if (doneCallback != null) {
                        doneCallback.internalDone(null, e);
                    }
                }
            });
    }

    @Override
    public void delete() throws NCMBException {
        try {
            super.delete();
        } catch (NCMBException e) {
            // Same handling as save: clear local data on a not-found code, then rethrow.
            if (checkCurrentInstallation()) {
                checkObjectDelete(e.getCode());
            }
            throw e;
        }
    }

    @Override
    public void deleteInBackground(final DeleteCallback doneCallback) {
        super.deleteInBackground(new DeleteCallback()
            {
                @Override
                public void done(NCMBException e) {
                    if ((e != null) && checkCurrentInstallation()) {
                        checkObjectDelete(e.getCode());
                    }
                    if (doneCallback != null) {
                        doneCallback.internalDone(null, e);
                    }
                };
            });
    }

    @Override
    public void deleteEventually(final DeleteCallback doneCallback) {
        super.deleteEventually(new DeleteCallback()
            {
                @Override
                public void done(NCMBException e) {
                    if ((e != null) && checkCurrentInstallation()) {
                        checkObjectDelete(e.getCode());
                    }
                    if (doneCallback != null) {
                        doneCallback.internalDone(null, e);
                    }
                }
            });
    }

    /**
     * デバイストークンを取得後、インストレーションのdeviceTokenにセットします。<br>
     * 取得はバックグラウンドで行います。<br>
     * プロジェクト番号は端末内に保存します。<br>
     *
     * @param projectNumber GCMのプロジェクト番号
     * @param callback 取得が完了したときに呼び出すコールバック
     */
    public void getRegistrationIdInBackground(String projectNumber, RegistrationCallback callback) {
        // Stored before any checks, so it replaces the callback of any registration still in
        // progress.
        registrationCallback = callback;

        NCMB.checkContext();
        final Context context = NCMB.applicationContext;
        final String projectNo = projectNumber;

        // A null project number saves an empty sender object, which still replaces any senderId
        // stored earlier.
        JSONObject sender = new JSONObject();
        if (projectNo != null) {
            try {
                sender.put("senderId", projectNo);
            } catch (JSONException e) {
                throw new RuntimeException("could not serialize object to JSON");
            }
        }
        NCMBObject.saveDiskObject(context, "senderId", sender);

        // If Play Services is unavailable, no task runs and the callback is never invoked.
        if (checkPlayServices(context)) {
            AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

                @SuppressWarnings("deprecation")
                @Override
                protected Void doInBackground(String... params) {
                    Context ctx = NCMB.applicationContext;
                    try {
                        String regId = "";
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(ctx);
                        }
                        // register blocks on the network, so it runs in the background; it is
                        // deprecated, hence the suppression.
                        regId = gcm.register(params[0]);
                        // Only puts deviceToken in memory; the caller must save the installation
                        // to send it.
                        putRegistrationId(regId);
                        if (registrationCallback != null) {
                            // The callback is called on the background thread, with a null error
                            // on success.
                            registrationCallback.internalDone(null, null);
                        }
                    } catch (IOException ex) {
                        if (registrationCallback != null) {
                            registrationCallback.internalDone(null, new NCMBException(ex));
                        }
                    }

                    return null;
                }
            };
            // params[0] carries the project number; the two extra nulls are unused.
            task.execute(projectNo, null, null);
        }
    }

    /**
     * デバイストークンを取得後、インストレーションのdeviceTokenにセットします。
     * すでに登録されている場合は取得はキャンセルされます。
     * <p />
     * 取得はバックグラウンドで行います。<br>
     * プロジェクト番号は端末内に保存します。<br>
     * 
     * @param projectNumber　プロジェクト番号
     * @param callback 取得が完了したときに呼び出すコールバック
     */
    public void getRegistrationIdIfNeededInBackground(String projectNumber, RegistrationCallback callback) {
        registrationCallback = callback;

        // An existing deviceToken ends the call at once: the callback reports success and the
        // static callback is cleared.
        if (has("deviceToken")) {
            if (registrationCallback != null) {
                registrationCallback.internalDone(null, null);
            }
            registrationCallback = null;
            return;
        }

        NCMB.checkContext();
        Context context = NCMB.applicationContext;
        final String projectNo = projectNumber;
        JSONObject sender = new JSONObject();
        if (projectNo != null) {
            try {
                sender.put("senderId", projectNo);
            } catch (JSONException e) {
                throw new RuntimeException("could not serialize object to JSON");
            }
        }
        NCMBObject.saveDiskObject(context, "senderId", sender);

        if (checkPlayServices(context)) {
            // The client is created here on the calling thread; the task checks again in case it
            // is still null.
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

                @SuppressWarnings("deprecation")
                @Override
                protected Void doInBackground(String... params) {
                    Context ctx = NCMB.applicationContext;
                    try {
                        String regId = "";
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(ctx);
                        }
                        regId = gcm.register(params[0]);
                        putRegistrationId(regId);
                        if (registrationCallback != null) {
                            registrationCallback.internalDone(null, null);
                        }
                    } catch (IOException ex) {
                        if (registrationCallback != null) {
                            registrationCallback.internalDone(null, new NCMBException(ex));
                        }
                    }

                    return null;
                }
            };
            task.execute(projectNo, null, null);

        }
    }


    private  boolean checkPlayServices(Context context) {
        boolean ret = true;
        // The context is NCMB.applicationContext, so the dialog branch runs only when that context
        // is an Activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS returns false. Recoverable errors also show a dialog when
        // the context is an Activity, and the rest only log.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && context instanceof Activity) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                NCMB.logI(TAG, "This device is not supported google-play-services.");
            }
            ret = false;
        }
        return ret;
    }

    @Override
    protected void beforeSave() {
        // Runs before each save, so the server copy carries the current time zone, app name, app
        // version and SDK version.
        updateTimezone();
        updateVersionInfo();
    }


    @Override
    protected void afterSave() {
        // Runs after every successful save, so any saved installation becomes the current one on
        // disk and in memory.
        saveToDisk(NCMB.applicationContext, "currentInstallation");
        currentInstallation = this;
    }

    @Override
    protected void afterDelete() {
        // Deleting another installation leaves the cached one alone.
        if (checkCurrentInstallation()) {
            clearCurrentInstallation();
        }
    }

    @Override
    String getBaseUrl() {
        // Installation endpoint under the API base URL.
        return NCMB.apiBaseUrl + "installations";
    }



     void  checkKeyIsMutable(String key) throws IllegalArgumentException {
        synchronized (mutex) {
            // For example, put("timeZone", x) throws "Cannot change timeZone property of an
            // installation object."
            if (readonlyFields.contains(key)) {
                throw new IllegalArgumentException("Cannot change " + key
                                + " property of an installation object.");
            }
        }
    }

    private void updateTimezone() {
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneName = timeZone.getID();


        // Keeps only ids with '/' after the first character, or exactly "GMT", and writes only on
        // change; "Asia/Tokyo" is stored, but "GMT+09:00" is skipped.
        if (((timeZoneName.indexOf('/') > 0) || timeZoneName.equals("GMT"))
                && !timeZoneName.equals(get("timeZone"))) {
            super.put("timeZone", timeZoneName);
        }
    }

    private void updateVersionInfo() {
        synchronized (mutex) {
            try {
                String pkgName = NCMB.applicationContext.getPackageName();

                PackageManager pkgManager = NCMB.applicationContext.getPackageManager();
                // Reads the version name and app label; a NameNotFoundException is logged and
                // leaves both fields unchanged.
                PackageInfo pkgInfo = NCMB.applicationContext.getPackageManager().getPackageInfo(pkgName, 0);
                String appVersion = pkgInfo.versionName;
                String appName = pkgManager.getApplicationLabel(pkgManager.getApplicationInfo(pkgName, 0)).toString();
                if (appName != null) {
                    if (!appName.equals(get("applicationName"))) {
                        super.put("applicationName", appName);
                    }
                }
                if (((appVersion != null) && !appVersion.equals(get("appVersion")))) {
                    super.put("appVersion", appVersion);
                }

            } catch (PackageManager.NameNotFoundException e) {
                NCMB.logW(TAG, "Cannot load package info; will not be saved to installation");
            }

            // SDK version constant, rewritten whenever the stored value differs.
            if (!("1.5.5").equals(get("sdkVersion"))) {
                super.put("sdkVersion", "1.5.5");
            }
        }
    }

    private void putRegistrationId(String regId) {
        // Written with super.put, skipping the read-only check.
        super.put("deviceToken", regId);
    }


    // Same lazy load as getCurrentInstallation, so asking for the id may create and cache a new
    // installation.
    private static synchronized String getCurrentInstallationId() {
        if (currentInstallation != null)
            return currentInstallation.getInstallationId();
        NCMBObject obj = NCMBObject.getFromDisk(NCMB.applicationContext, "currentInstallation");
        if (obj == null) {
            currentInstallation = (NCMBInstallation)NCMBObject.create(NCMBInstallation.class);
            return currentInstallation.getInstallationId();
        } else {
            currentInstallation = (NCMBInstallation)obj;
            return currentInstallation.getInstallationId();
        }
    }



    boolean checkCurrentInstallation() {
        boolean ret = false;
        // False when the current id is null or differs from this object's id.
        if (getCurrentInstallationId() != null && getCurrentInstallationId().equals(getObjectId())) {
            ret = true;
        }
        return ret;
    }

    static void checkObjectDelete(String resultCode) {
        // E404001: the installation no longer exists on the server
        if ("E404001".equals(resultCode)) {
            clearCurrentInstallation();
            NCMB.logW(TAG, "currentInstallation is found. delete local data.");
        }
    }

    static void clearCurrentInstallation() {
        // Clears both the memory and disk copies, so the next getCurrentInstallation builds a
        // fresh installation.
        currentInstallation = null;
        NCMBObject.deleteDiskObject(NCMB.applicationContext, "currentInstallation");
    }

}
