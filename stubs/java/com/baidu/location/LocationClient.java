// Replaces com.baidu.location.LocationClient of the Baidu location SDK (not served by Maven
// Central): fixes come from Android's LocationManager (GPS when the option opens it, and network)
// at the option's scan span, and go to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final LocationManager manager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            // The fix always carries Android's raw WGS84 latitude and longitude, whatever
            // coordinate type the option names; the Baidu SDK instead returns coordinates in the
            // requested type, such as GCJ-02 or BD-09.
            BDLocation fix = new BDLocation(type, location.getLatitude(), location.getLongitude());
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Once no listener is left, fixes are no longer requested.
     */
    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stop();
        }
    }

    /**
     * On a started client the new option takes effect at once.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
        if (started) {
            request();
        }
    }

    public void start() {
        if (!started) {
            started = true;
            request();
        }
    }

    public void stop() {
        started = false;
        if (manager != null) {
            manager.removeUpdates(fixListener);
        }
    }

    private void request() {
        if (manager == null) {
            return;
        }
        manager.removeUpdates(fixListener);
        List<String> providers = manager.getAllProviders();
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!providers.contains(provider) || (!option.isOpenGps() && LocationManager.GPS_PROVIDER.equals(provider))) {
                    continue;
                }
                if (option.getScanSpan() < 1000) {
                    manager.requestSingleUpdate(provider, fixListener, Looper.getMainLooper());
                } else {
                    manager.requestLocationUpdates(provider, option.getScanSpan(), 0, fixListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onLocDiagnosticMessage(BDLocation.TypeCriteriaException, 0, e.getMessage());
            }
        }
    }
}
