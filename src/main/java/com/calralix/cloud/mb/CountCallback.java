/*
 * Reports a count; internalDone turns a null count into 0 before calling done.
 */
package com.calralix.cloud.mb;

/**
 * 件数取得の完了時に呼び出されるコールバックです。エラーの場合countは0です。
 */
public abstract class CountCallback {

    public abstract void done(int count, NCMBException e);

    void internalDone(Integer count, NCMBException e) {
        done((count != null) ? count : 0, e);
    }
}
