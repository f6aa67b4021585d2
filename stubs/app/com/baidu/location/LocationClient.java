package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client (com.baidu.location), which no registry here
 * serves. It locates through the platform LocationManager (GPS when GNSS is on, else the network
 * provider) and, when asked for, resolves the address and a short description through the
 * platform Geocoder (or the stand-in's local list of places, see PlatformGeocoder). Fixes go to
 * the registered listeners on the main thread: one fix when the
 * scan span is under 1000 ms, otherwise one every scan span until stop(). When no fix can be had
 * (provider off, permission refused) they get a diagnostic message and a failed fix (locType 62).
 */
public class LocationClient {
    private static final String VERSION = "stand-in 1.0";
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private final LocationListener platformListener = this::onLocationChanged;
    private boolean started;

    public LocationClient(Context context) throws Exception {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public String getVersion() {
        return VERSION;
    }

    public void start() {
        if (started) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = option.openGnss ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (manager == null || !manager.isProviderEnabled(provider)) {
            notifyFailure("定位服务未开启");
            return;
        }
        try {
            if (option.scanSpan < 1000) {
                manager.requestSingleUpdate(provider, platformListener, Looper.getMainLooper());
            } else {
                manager.requestLocationUpdates(provider, option.scanSpan, 0f, platformListener, Looper.getMainLooper());
            }
            started = true;
        } catch (SecurityException e) {
            notifyFailure("没有定位权限");
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(platformListener);
        }
    }

    public void restart() {
        stop();
        start();
    }

    private void onLocationChanged(Location location) {
        if (option.scanSpan < 1000) {
            started = false;
        }
        String address = null;
        String describe = null;
        if (option.needAddress || option.needLocationDescribe) {
            try {
                List<android.location.Address> found = com.baidu.mapapi.search.geocode.PlatformGeocoder
                        .fromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    android.location.Address place = found.get(0);
                    if (option.needAddress && place.getMaxAddressLineIndex() >= 0) {
                        address = place.getAddressLine(0);
                    }
                    if (option.needLocationDescribe && place.getFeatureName() != null) {
                        describe = "在" + place.getFeatureName() + "附近";
                    }
                }
            } catch (Exception e) {
                // No address this time: the fix is still delivered, its address stays null.
            }
        }
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), address, describe);
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }

    private void notifyFailure(String message) {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocDiagnosticMessage(62, 0, message);
            // as the SDK does, the failure also comes as a fix of its error locType
            listener.onReceiveLocation(new BDLocation(62));
        }
    }
}
