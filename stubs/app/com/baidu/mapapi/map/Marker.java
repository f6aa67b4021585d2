package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's marker (com.baidu.mapapi.map), which no registry here serves:
 * an icon placed at a point of the map.
 */
public final class Marker extends Overlay {
    private final LatLng position;
    final BitmapDescriptor icon;

    Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }
}
