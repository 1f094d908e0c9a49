// Replaces com.baidu.location.LocationClientOption of the Baidu location SDK (not served by Maven
// Central). LocationClient uses the scan span and the GPS switch (with the network always on, as in
// the high-accuracy mode). Fixes stay in Android's WGS84 coordinates whatever the coordinate type;
// the address, POI, direction and altitude switches are taken but no such results are produced.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        /** GPS and network fixes together. */
        Hight_Accuracy
    }

    private int scanSpan;
    private boolean openGps;

    public void setLocationMode(LocationMode locationMode) {
    }

    public void setCoorType(String coorType) {
    }

    /**
     * Interval between fixes in ms; below 1000 a single fix is taken.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setIsNeedAddress(boolean need) {
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void setNeedDeviceDirect(boolean need) {
    }

    public void setIsNeedAltitude(boolean need) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }
}
