/*
 * Reports query results of type T; internalDone forwards the results and the error to done
 * unchanged.
 */
package com.calralix.cloud.mb;

import java.util.List;

/**
 * 検索の完了時に呼び出されるコールバックです。
 */
public abstract class FindCallback<T extends NCMBObject> {

    public abstract void done(List<T> results, NCMBException e);

    void internalDone(List<T> results, NCMBException e) {
        done(results, e);
    }
}
