/*
 * Objects of class "file", saved through the files endpoint instead of classes/file.
 */
package com.calralix.cloud.mb;

/**
 * ファイルを表すNCMBObjectのサブクラスです。
 */
@NCMBClassName ("file")
public class NCMBFile extends NCMBObject {

    @Override
    String getBaseUrl() {
        return NCMB.apiBaseUrl + "files";
    }
}
