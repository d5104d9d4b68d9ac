package com.calralix.cloud.mb;

import org.json.JSONObject;

/**
 * 外部サービスの認証を行い、その認証情報(authData)を返すクラスの基底クラスです。
 */
abstract class NCMBAuthenticationProvider {

    interface NCMBAuthenticationCallback {
        void onSuccess(JSONObject authData);

        void onError(Throwable error);

        void onCancel();
    }

    /** The key of the service in authData, such as "google". */
    abstract String getAuthType();

    /** Runs the service's sign-in flow; its end reaches the callback. */
    abstract void authenticate(NCMBAuthenticationCallback callback);
}
