/*
 * HTTP methods; each name is sent as the request method and signed.
 */
package com.calralix.cloud.mb;

/**
 * 通信で使う定数です。
 */
class CommonConstant {

    enum ConnectType {
        GET, POST, PUT, DELETE
    }
}
