/*
 * Runs a CommonConnection's connect, with the given cache key, on the AsyncTask background thread.
 * It then passes the connection's status, text, bytes and error, plus the task itself, to the
 * callback on the UI thread. Nothing travels through AsyncTask's result; the connection object
 * carries the outcome between the two steps.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;

/**
 * {@link CommonConnection}の通信をバックグラウンドで行い、完了後にUIスレッドでコールバックを呼び出します。<br>
 * キャンセルされたタスクはコールバックを呼び出しません。
 */
class CommonConnectionTask extends AsyncTask<Void, Void, Void> {

    private final CommonConnection connection;
    private final CommonConnectionCallback callback;
    private final String cacheKey;

    CommonConnectionTask(CommonConnection connection, CommonConnectionCallback callback, String cacheKey) {
        this.connection = connection;
        this.callback = callback;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // connect records failures on the connection instead of throwing NCMBException.
        connection.connect(cacheKey);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (callback != null) {
            callback.done(connection.getStatusCode(), connection.getResult(), connection.getResultData(),
                    connection.getException(), this);
        }
    }
}
