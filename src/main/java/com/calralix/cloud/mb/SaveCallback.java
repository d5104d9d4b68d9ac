/*
 * Adapts the internal two-argument completion to the public done, dropping the result argument.
 */
package com.calralix.cloud.mb;

/**
 * 保存処理の完了時に呼び出されるコールバックです。
 */
public abstract class SaveCallback {

    public abstract void done(NCMBException e);

    void internalDone(Object unused, NCMBException e) {
        done(e);
    }
}
