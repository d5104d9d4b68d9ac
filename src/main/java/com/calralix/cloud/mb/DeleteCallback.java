/*
 * Reports the end of a delete; internalDone drops its value and passes only the error.
 */
package com.calralix.cloud.mb;

/**
 * 削除処理の完了時に呼び出されるコールバックです。
 */
public abstract class DeleteCallback {

    public abstract void done(NCMBException e);

    void internalDone(Object unused, NCMBException e) {
        done(e);
    }
}
