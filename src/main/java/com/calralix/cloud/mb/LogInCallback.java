/*
 * Reports a login's user and error; internalDone forwards both to done unchanged.
 */
package com.calralix.cloud.mb;

/**
 * ログインの完了時に呼び出されるコールバックです。
 */
public abstract class LogInCallback {

    public abstract void done(NCMBUser user, NCMBException e);

    void internalDone(NCMBUser user, NCMBException e) {
        done(user, e);
    }
}
