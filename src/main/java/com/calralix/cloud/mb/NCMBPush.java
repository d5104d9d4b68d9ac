/*
 * Points NCMBObject requests for push notifications at the API's "push" endpoint.
 */
package com.calralix.cloud.mb;

/**
 * プッシュ通知を表すNCMBObjectのサブクラスです。
 */
@NCMBClassName ("push")
public class NCMBPush extends NCMBObject {

    @Override
    String getBaseUrl() {
        return NCMB.apiBaseUrl + "push";
    }
}
