/*
 * Lets internal code finish a registration through the two-argument form, ignoring the first
 * argument.
 */
package com.calralix.cloud.mb;

/**
 * デバイストークンの取得完了時に呼び出されるコールバックです。
 */
public abstract class RegistrationCallback {

    public abstract void done(NCMBException e);

    void internalDone(Object unused, NCMBException e) {
        done(e);
    }
}
