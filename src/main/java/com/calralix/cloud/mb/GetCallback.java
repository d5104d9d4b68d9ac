/*
 * Reports one object; internalDone casts it to T unchecked, so a wrong type fails where T is used.
 */
package com.calralix.cloud.mb;

/**
 * 一件取得の完了時に呼び出されるコールバックです。
 */
public abstract class GetCallback<T extends NCMBObject> {

    public abstract void done(T object, NCMBException e);

    @SuppressWarnings("unchecked")
    void internalDone(NCMBObject object, NCMBException e) {
        done((T)object, e);
    }
}
