/*
 * Points NCMBObject requests for roles at the API's "roles" endpoint, under the same base URL as
 * the other classes.
 */
package com.calralix.cloud.mb;

/**
 * ロールを表すNCMBObjectのサブクラスです。
 */
@NCMBClassName ("role")
public class NCMBRole extends NCMBObject {

    @Override
    String getBaseUrl() {
        return NCMB.apiBaseUrl + "roles";
    }
}
