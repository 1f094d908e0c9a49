// Replaces com.baidu.location.BDAbstractLocationListener of the Baidu location SDK (not served by
// Maven Central): the listener that LocationClient hands fixes and diagnostics to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    public void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState) {
    }

    /**
     * A location could not be had; locType says which kind of failure.
     */
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
