package com.calralix.cloud.mb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Googleアカウントで認証し、authDataの"google"に入る認証情報を作るクラスです。
 */
class GoogleAuthenticationProvider extends NCMBAuthenticationProvider {

    static final int REQUEST_CODE_SIGN_IN = 9100;

    private final Activity activity;
    // The flow waiting for the chooser's result in onActivityResult.
    private NCMBAuthenticationCallback callback = null;

    GoogleAuthenticationProvider() {
        this(null);
    }

    GoogleAuthenticationProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    String getAuthType() {
        return "google";
    }

    JSONObject getAuthData(String id, String token) throws JSONException {
        return new JSONObject().put("id", id).put("access_token", token);
    }

    /**
     * With an Activity, the user picks the account in the chooser and onActivityResult goes on;
     * without one, the Google account on the device signs in at once.
     */
    @Override
    void authenticate(NCMBAuthenticationCallback callback) {
        if (activity == null) {
            finishSignIn(callback, null);
            return;
        }
        this.callback = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(GoogleSignIn.getSignInIntent(), REQUEST_CODE_SIGN_IN);
            }
        });
    }

    void onActivityResult(int requestCode, int resultCode, final Intent data) {
        final NCMBAuthenticationCallback waiting = callback;
        if (requestCode != REQUEST_CODE_SIGN_IN || waiting == null) {
            return;
        }
        callback = null;
        if (resultCode != Activity.RESULT_OK) {
            waiting.onCancel();
            return;
        }
        // The login or link that follows blocks on the network, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                finishSignIn(waiting, data);
            }
        }).start();
    }

    private void finishSignIn(NCMBAuthenticationCallback waiting, Intent data) {
        Context context = (activity != null) ? activity : NCMB.applicationContext;
        JSONObject authData;
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccount(context, data);
            authData = getAuthData(account.getId(), account.getToken());
        } catch (IOException | JSONException e) {
            waiting.onError(e);
            return;
        }
        waiting.onSuccess(authData);
    }

    void disconnectGooglePlayServices() {
        callback = null;
        GoogleSignIn.signOut();
    }
}
