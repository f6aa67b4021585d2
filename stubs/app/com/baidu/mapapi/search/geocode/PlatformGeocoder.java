package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the stand-in for the Baidu search SDK, which no registry here serves: the searches run
 * through the platform Geocoder on a background thread and answer on the main thread. The SDK
 * takes no context per search, so the application's context is used.
 */
public final class PlatformGeocoder {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlatformGeocoder() {
    }

    /** Runs the search in the background and hands its answer to the main thread. */
    public static void run(Runnable search) {
        WORKER.execute(search);
    }

    public static void post(Runnable answer) {
        MAIN.post(answer);
    }

    /** The platform geocoder, or null when there is none or no application is running. */
    public static Geocoder geocoder() {
        Context context = application();
        if (context == null || !Geocoder.isPresent()) {
            return null;
        }
        return new Geocoder(context, Locale.CHINA);
    }

    /** The addresses as points of interest; an address without a coordinate takes the fallback. */
    public static List<PoiInfo> toPois(List<Address> addresses, LatLng fallback) {
        List<PoiInfo> pois = new ArrayList<>();
        if (addresses == null) {
            return pois;
        }
        for (Address address : addresses) {
            PoiInfo info = new PoiInfo();
            StringBuilder line = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (address.getAddressLine(i) != null) {
                    line.append(address.getAddressLine(i));
                }
            }
            info.address = line.toString();
            info.name = address.getFeatureName() != null ? address.getFeatureName() : info.address;
            info.city = address.getLocality() != null ? address.getLocality() : "";
            info.location = address.hasLatitude() && address.hasLongitude()
                    ? new LatLng(address.getLatitude(), address.getLongitude()) : fallback;
            pois.add(info);
        }
        return pois;
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
