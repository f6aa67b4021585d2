package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.io.IOException;
import java.util.Comparator;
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

    /**
     * The small local list the stand-in answers from where the platform geocoder has nothing (as on a test host):
     * places of the city the stub server's company works in, as name, address, latitude, longitude.
     */
    private static final String[][] PLACES = {
            {"红星超市", "江苏省南京市玄武区北京东路1号", "32.0603", "118.7969"},
            {"佳佳便利店", "江苏省南京市鼓楼区中山路20号", "32.0650", "118.7800"},
            {"阳光餐饮", "江苏省南京市建邺区江东中路5号", "32.0100", "118.7300"},
            {"华东食品批发", "江苏省南京市栖霞区仙林大道9号", "32.1100", "118.9100"},
            {"宏达日化", "江苏省南京市江宁区天元路66号", "31.9300", "118.8400"},
            {"新街口", "江苏省南京市秦淮区中山路1号", "32.0418", "118.7840"},
            {"南京站", "江苏省南京市玄武区龙蟠路111号", "32.0882", "118.7977"},
    };

    /** Reverse geocoding: the platform's answer, else the local places within 2 km, nearest first. */
    public static List<Address> fromLocation(double latitude, double longitude, int max) throws IOException {
        Geocoder geocoder = geocoder();
        List<Address> found = geocoder == null ? null : geocoder.getFromLocation(latitude, longitude, max);
        if (found != null && !found.isEmpty()) {
            return found;
        }
        List<Address> near = new ArrayList<>();
        for (String[] place : PLACES) {
            if (metres(latitude, longitude, Double.parseDouble(place[2]), Double.parseDouble(place[3])) <= 2000) {
                near.add(address(place));
            }
        }
        near.sort(Comparator.comparingDouble(a -> metres(latitude, longitude, a.getLatitude(), a.getLongitude())));
        return near.subList(0, Math.min(max, near.size()));
    }

    /** Search by name: the platform's answer, else the local places whose name or address holds the text. */
    public static List<Address> fromLocationName(String text, int max) throws IOException {
        Geocoder geocoder = geocoder();
        List<Address> found = geocoder == null ? null : geocoder.getFromLocationName(text, max);
        if (found != null && !found.isEmpty()) {
            return found;
        }
        List<Address> named = new ArrayList<>();
        for (String[] place : PLACES) {
            if (named.size() < max && text != null && !text.isEmpty()
                    && (place[0].contains(text) || place[1].contains(text) || text.contains(place[0]) || text.contains(place[1]))) {
                named.add(address(place));
            }
        }
        return named;
    }

    private static Address address(String[] place) {
        Address address = new Address(Locale.CHINA);
        address.setFeatureName(place[0]);
        address.setAddressLine(0, place[1]);
        address.setLocality("南京市");
        address.setLatitude(Double.parseDouble(place[2]));
        address.setLongitude(Double.parseDouble(place[3]));
        return address;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dx = (lng1 - lng2) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * 111320;
        double dy = (lat1 - lat2) * 110540;
        return Math.sqrt(dx * dx + dy * dy);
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
