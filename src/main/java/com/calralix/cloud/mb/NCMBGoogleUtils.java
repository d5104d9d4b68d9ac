/*
 * Connects NCMBUser to Google sign-in through one static GoogleAuthenticationProvider, which an
 * initialize method creates and registers with NCMBUser while a flag records that this was done.
 * Each login or link request builds a one-shot AsyncTask. When no auth data is supplied, the task
 * asks NCMBUser to run the provider's authentication flow and finishes the work in that flow's
 * callback. When an id and token are given, the provider turns them into auth data up front and
 * the task passes that data straight to NCMBUser. The guarded methods throw IllegalStateException
 * until one of the initialize methods has run.
 */
package com.calralix.cloud.mb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * {@link NCMBUser}でGoogleの認証を取る場合に使用するヘルパーメソッドを持つクラスです。
 */
public class NCMBGoogleUtils {

    /**
     * Log tag used when a login or link flow is cancelled.
     */
    static private final String TAG = NCMBGoogleUtils.class.getName();
    /**
     * Provider shared by every method and both tasks; each initialize call replaces it, so later
     * calls use whichever provider was registered last.
     */
    private static GoogleAuthenticationProvider provider = null;
    /**
     * Set by either initialize method and checked by the guarded methods; nothing in this class
     * resets it to false.
     */
    private static boolean isInitialized = false;

    /**
     * Activity-less variant used by the id/token overloads; it replaces any provider that
     * initialize(Activity) registered earlier.
     */
    private static void initialize() {
        provider = new GoogleAuthenticationProvider();
        NCMBUser.registerAuthenticationProvider(provider);
        isInitialized = true;
    }

    /**
     * Googleアカウントを利用して認証を行うためにGoogle Play Servicesを接続します。<br>
     * ログインやユーザーと関連付けを行う前にこのメソッドをActivityから呼び出してください。
     * 
     * 
     * @param activity アクティビティ
     */
    public static void initialize(Activity activity) {
        // Builds a new provider bound to this activity and registers it with NCMBUser, replacing
        // the previous provider.
        provider = new GoogleAuthenticationProvider(activity);
        NCMBUser.registerAuthenticationProvider(provider);
        isInitialized = true;
    }

    /**
     * {@link NCMBUser}がGoogle Play Servicesにログインしている場合はログアウトします。
     * 
     *
     */
    public static void disconnectGooglePlayServices() {
        if (isInitialized) {
            provider.disconnectGooglePlayServices();
        } else {
            throw new IllegalStateException(
                "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }
    }

    /**
     * Googleを利用して{@link NCMBUser}でのログイン。<br>
     * このメソッドはUIスレッド上で呼び出してください。
     * 
     * @param callback ログイン処理の後に実行するコールバック
     */
    public static void loginWithGoogleAccount(LogInCallback callback) {
        // authData is left null here, so the task runs the provider's interactive flow and
        // finishes through the callback.
        if (isInitialized) {
            GoogleLogInConnection googleLogInConnection = new GoogleLogInConnection();
            googleLogInConnection.setCallback(callback);
            googleLogInConnection.execute();
        } else {
            throw new IllegalStateException(
                "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }
    }

    /**
     * Googleを利用して{@link NCMBUser}でのログイン。<br>
     * ユーザー認証においてのコールバックをNCMBGoogleUtils内で保持しないためサービスからの呼び出しが可能。
     * 
     * @param id Googleで取得したユーザーID
     * @param token Googleで取得したアクセストークン
     * @param callback ログイン処理の後に実行するコールバック
     */
    public static void loginWithGoogleAccount(String id, String token,
        LogInCallback callback) {
        // Re-initializes on every call with the Activity-less provider, so this overload works
        // without a prior initialize call.
        initialize();
        JSONObject authData = null;
        try {
            authData = provider.getAuthData(id, token);
        } catch (JSONException e) {
            // A JSONException is reported through internalDone with a null user, and no task is
            // started.
            callback.internalDone(null, new NCMBException(e));
            return;
        }
        GoogleLogInConnection googleLogInConnection = new GoogleLogInConnection();
        googleLogInConnection.setCallback(callback);
        // With auth data set, doInBackground skips the provider flow and calls
        // logInAuthenticateEnd directly.
        googleLogInConnection.setAuthData(authData);
        googleLogInConnection.execute();
    }

    /**
     * GoogleアカウントとNCMBUserログイン中のユーザーにログインを行います。<br>
     * ログイン処理をUIスレッド側で行いますので、UIスレッド上での呼び出しを想定しています。
     * 
     * @param user ユーザー情報
     * @param callback ログイン処理の後に実行するコールバック
     */
    public static void linkWithGoogleAccount(NCMBUser user,
        SaveCallback callback) {
        // Same guard as login; the task starts the provider flow because it has no auth data.
        if (isInitialized) {
            GoogleLinkConnection googleLinkConnection = new GoogleLinkConnection();
            googleLinkConnection.setCallback(callback);
            googleLinkConnection.setNCMBUser(user);
            googleLinkConnection.execute();
        } else {
            throw new IllegalStateException(
                "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }

    }

    /**
     * GoogleアカウントとNCMBUserログイン中のユーザーにログインを行います。<br>
     * ログインにおいて認証下のコールバックをNCMBGoogleUtils内で保持しないためサービスからの呼び出しが可能。
     * 
     * @param user ユーザー情報
     * @param id 取得したユーザーのID
     * @param token 取得したユーザーアクセストークン
     * @param callback ログイン処理の後に実行するコールバック
     */
    public static void linkWithGoogleAccount(NCMBUser user, String id,
        String token, SaveCallback callback) {
        // As in the id/token login overload, a fresh Activity-less provider is registered before
        // auth data is built.
        initialize();
        JSONObject authData = null;
        try {
            authData = provider.getAuthData(id, token);
        } catch (JSONException e) {
            // Build failures reach the callback before any task exists, so the user is not
            // changed.
            callback.internalDone(null, new NCMBException(e));
            return;
        }

        GoogleLinkConnection googleLinkConnection = new GoogleLinkConnection();
        googleLinkConnection.setCallback(callback);
        googleLinkConnection.setAuthData(authData);
        googleLinkConnection.setNCMBUser(user);
        googleLinkConnection.execute();
    }

    /**
     * {@link NCMBUser}のGoogleアカウントの連携状態の確認をします。
     * @param user {@link NCMBUser}
     * @return 連携している場合はtrue
     */
    public static boolean isLinked(NCMBUser user) {
        // True only when the user's linked service names include exactly "google".
        return user.getLinkedServiceNames().contains("google");
    }

    /**
     * 連携しているGoogleアカウントとの連携解除をします。
     * @param user 連携解除する{@link NCMBUser}
     * @param callback 連携解除の後に実行するコールバック
     */
    public static void unlink(NCMBUser user, SaveCallback callback) {
        // Delegates to NCMBUser, using the registered provider's auth type as the service to
        // unlink.
        NCMBUser.unlinkUserInBackground(user, provider.getAuthType(), callback);
    }

    /**
     * Passes an Activity result on to the registered provider; throws if neither initialize method
     * has run.
     */
    public static void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        if (isInitialized) {
            provider.onActivityResult(requestCode, resultCode, data);
        } else {
            throw new IllegalStateException(
                "You must call NCMBGoogleUtils.initialize() before using NCMBGoogleUtils");
        }
    }

    /**
     * One-shot login task; it holds either ready auth data or nothing, and that choice picks the
     * path in doInBackground.
     */
    private static class GoogleLogInConnection extends
            AsyncTask<Void, Void, Void> {
        private JSONObject authData = null;
        private LogInCallback callback = null;

        protected void setAuthData(JSONObject authData) {
            this.authData = authData;
        }

        private void setCallback(LogInCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (authData == null) {
                // Built only when there is no auth data; the provider's result is then handed to
                // logInAuthenticateEnd as the auth data.
                NCMBAuthenticationProvider.NCMBAuthenticationCallback authCallback = new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        NCMBUser.logInAuthenticateEnd(provider.getAuthType(),
                            result, callback);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // The callback may be null, so errors are reported only when one was
                        // given.
                        if (callback != null) {
                            callback.internalDone(null, new NCMBException(error));
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is only logged; the callback is not called in this case.
                        NCMB.logD(TAG, "logIn is canceled.");
                    }
                };
                NCMBUser.logInAuthenticate(provider.getAuthType(), authCallback);

            } else {
                NCMBUser
                    .logInAuthenticateEnd(provider.getAuthType(), authData, callback);
            }
            return null;
        }

    }

    /**
     * One-shot link task; like the login task, it picks the interactive or direct path by whether
     * auth data was set.
     */
    private static class GoogleLinkConnection extends
            AsyncTask<Void, Void, Void> {
        private SaveCallback callback = null;
        private JSONObject authData = null;
        private NCMBUser user = null;

        protected void setAuthData(JSONObject authData) {
            this.authData = authData;
        }

        private void setCallback(SaveCallback callback) {
            this.callback = callback;
        }

        private void setNCMBUser(NCMBUser user) {
            this.user = user;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (authData == null) {
                NCMBAuthenticationProvider.NCMBAuthenticationCallback authCallback = new NCMBAuthenticationProvider.NCMBAuthenticationCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Links the stored user with the auth data returned by the provider flow.
                        NCMBUser.linkUser(user, provider.getAuthType(), result, callback);
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (callback != null) {
                            // Link errors go to done directly, while login errors go through
                            // internalDone.
                            callback.done(new NCMBException(error));
                        }

                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is only logged, and the save callback is never called.
                        NCMB.logD(TAG, "link is canceled.");
                    }
                };
                NCMBUser.logInAuthenticate(provider.getAuthType(), authCallback);

            } else {
                // Direct path taken by the id/token overload of linkWithGoogleAccount.
                NCMBUser.linkUser(user, provider.getAuthType(), authData, callback);

            }
            return null;
        }
    }

}
