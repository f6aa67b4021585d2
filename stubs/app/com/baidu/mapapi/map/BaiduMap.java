package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's map controller (com.baidu.mapapi.map), which no registry here
 * serves. It keeps what the map shows (camera, own position, overlays) for its MapView, and turns
 * a tap on the view into a marker click when it hits a marker, else into a map click at the
 * tapped point (web-mercator projection around the camera target).
 */
public class BaiduMap {
    /** Taps closer than this many pixels to a marker hit it. */
    private static final float MARKER_HIT_RADIUS = 48f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus.Builder().target(new LatLng(39.915, 116.404)).build();
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        this.myLocationData = data;
        view.invalidate();
    }

    public void animateMapStatus(MapStatusUpdate update) {
        animateMapStatus(update, 300);
    }

    /** The stand-in moves the camera at once; durationMs is not used. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        if (update != null && update.status != null && update.status.target != null) {
            this.status = update.status;
            view.invalidate();
        }
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions option : options) {
            added.add(addOverlay(option));
        }
        return added;
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /** Metres per pixel at the camera's zoom and latitude (256-pixel tiles, zoom 0 = whole earth). */
    private double metresPerPixel() {
        return 156543.03392 * Math.cos(Math.toRadians(status.target.latitude)) / Math.pow(2, status.zoom);
    }

    /** The point shown dx, dy pixels right of and below the centre of the view. */
    LatLng fromScreen(float dx, float dy) {
        double metres = metresPerPixel();
        double latitude = status.target.latitude - dy * metres / 111320.0;
        double longitude = status.target.longitude
                + dx * metres / (111320.0 * Math.cos(Math.toRadians(status.target.latitude)));
        return new LatLng(latitude, longitude);
    }

    /** Pixel offsets (dx, dy) of a point from the centre of the view. */
    float[] toScreen(LatLng point) {
        double metres = metresPerPixel();
        float dy = (float) ((status.target.latitude - point.latitude) * 111320.0 / metres);
        float dx = (float) ((point.longitude - status.target.longitude)
                * 111320.0 * Math.cos(Math.toRadians(status.target.latitude)) / metres);
        return new float[]{dx, dy};
    }

    List<Overlay> overlays() {
        return overlays;
    }

    MyLocationData myLocation() {
        return myLocationEnabled ? myLocationData : null;
    }

    void onTap(float dx, float dy) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker && ((Marker) overlay).getPosition() != null) {
                float[] at = toScreen(((Marker) overlay).getPosition());
                if (Math.hypot(at[0] - dx, at[1] - dy) <= MARKER_HIT_RADIUS) {
                    if (markerClickListener != null && markerClickListener.onMarkerClick((Marker) overlay)) {
                        return;
                    }
                    break;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(dx, dy));
        }
    }
}
