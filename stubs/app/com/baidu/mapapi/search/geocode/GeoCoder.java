/*
 * Searches run one at a time on PlatformGeocoder's worker and report back on the main thread;
 * after destroy, queued searches still run but no listener is called.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's geocoder (com.baidu.mapapi.search.geocode), which no
 * registry here serves. It asks the platform Geocoder: an address (with its city) for its
 * coordinate, a coordinate for the places there. Answers reach the listener on the main thread;
 * a search that finds nothing answers with no coordinate or no places.
 */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;
    private volatile boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        if (destroyed || option == null) {
            return false;
        }
        // Unlike Baidu's service, which takes the city as its own field, this simply puts the city
        // in front of the address text.
        String text = option.city + option.address;
        PlatformGeocoder.run(() -> {
            LatLng found = null;
            {
                try {
                    List<Address> addresses = PlatformGeocoder.fromLocationName(text, 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).hasLatitude()) {
                        found = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    found = null;
                }
            }
            GeoCodeResult result = new GeoCodeResult(found, option.address);
            PlatformGeocoder.post(() -> {
                if (!destroyed && listener != null) {
                    listener.onGetGeoCodeResult(result);
                }
            });
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        LatLng point = option.location;
        PlatformGeocoder.run(() -> {
            List<PoiInfo> pois = Collections.emptyList();
            {
                try {
                    pois = PlatformGeocoder.toPois(PlatformGeocoder.fromLocation(point.latitude, point.longitude, 10), point);
                } catch (IOException | IllegalArgumentException e) {
                    pois = Collections.emptyList();
                }
            }
            ReverseGeoCodeResult result = new ReverseGeoCodeResult(pois);
            PlatformGeocoder.post(() -> {
                if (!destroyed && listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            });
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
