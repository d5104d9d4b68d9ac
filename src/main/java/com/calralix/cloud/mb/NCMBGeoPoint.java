/*
 * Latitude and longitude pair with no range check; NCMB writes it as a typed "GeoPoint" JSON
 * object.
 */
package com.calralix.cloud.mb;

/**
 * 位置情報(緯度・経度)を表すクラスです。
 */
public class NCMBGeoPoint {

    private final double latitude;
    private final double longitude;

    public NCMBGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
