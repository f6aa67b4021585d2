package com.baidu.mapapi.search.poi;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.PlatformGeocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's place search (com.baidu.mapapi.search.poi), which no
 * registry here serves. A nearby search asks the platform Geocoder for the keyword within the
 * square around the centre that holds the radius, keeps the places inside the radius, orders them
 * and cuts out the page. The answer reaches the listener on the main thread; with nothing found
 * its list is null.
 */
public class PoiSearch {
    private static final double METRES_PER_DEGREE = 111320.0;
    private OnGetPoiSearchResultListener listener;
    private volatile boolean destroyed;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        PlatformGeocoder.run(() -> {
            List<PoiInfo> found = find(option);
            PoiResult result = new PoiResult(found.isEmpty() ? null : found);
            PlatformGeocoder.post(() -> {
                if (!destroyed && listener != null) {
                    listener.onGetPoiResult(result);
                }
            });
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static List<PoiInfo> find(PoiNearbySearchOption option) {
        List<PoiInfo> inside = new ArrayList<>();
        Geocoder geocoder = PlatformGeocoder.geocoder();
        LatLng centre = option.location;
        double dLat = option.radius / METRES_PER_DEGREE;
        double dLng = option.radius / (METRES_PER_DEGREE * Math.max(Math.cos(Math.toRadians(centre.latitude)), 0.01));
        int wanted = (option.pageNum + 1) * option.pageCapacity;
        try {
            List<Address> found = geocoder == null ? null : geocoder.getFromLocationName(option.keyword, wanted,
                    centre.latitude - dLat, centre.longitude - dLng, centre.latitude + dLat, centre.longitude + dLng);
            if (found == null || found.isEmpty()) {
                found = PlatformGeocoder.fromLocationName(option.keyword, wanted);
            }
            for (PoiInfo info : PlatformGeocoder.toPois(found, null)) {
                if (info.location != null && distance(centre, info.location) <= option.radius) {
                    inside.add(info);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return new ArrayList<>();
        }
        if (option.sortType == PoiSortType.distance_from_near_to_far) {
            inside.sort(Comparator.comparingDouble(info -> distance(centre, info.location)));
        }
        int from = Math.min(option.pageNum * option.pageCapacity, inside.size());
        int to = Math.min(from + option.pageCapacity, inside.size());
        return new ArrayList<>(inside.subList(from, to));
    }

    /** Distance in metres between two coordinates on a sphere of the earth's mean radius. */
    private static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
