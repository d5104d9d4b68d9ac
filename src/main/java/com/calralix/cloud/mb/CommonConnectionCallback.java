/*
 * Receives a finished request's status, text, bytes and error, with the task that ran it.
 */
package com.calralix.cloud.mb;

/**
 * {@link CommonConnectionTask}の通信完了時にUIスレッドで呼び出されるコールバックです。
 */
abstract class CommonConnectionCallback {

    abstract void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task);
}
