/*
 * Carries the server's error code from an error answer, or an empty code when it wraps another
 * exception such as a network or JSON failure.
 */
package com.calralix.cloud.mb;

/**
 * mobile backendとの処理で発生したエラーを表す例外です。<br>
 * サーバーのエラーコード(例: E404001)は{@link #getCode()}で取得できます。
 */
public class NCMBException extends Exception {

    private final String code;

    public NCMBException(String code, String message) {
        super(message);
        this.code = code;
    }

    public NCMBException(Throwable cause) {
        super(cause);
        this.code = "";
    }

    public String getCode() {
        return code;
    }
}
