package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's tapped map label (com.baidu.mapapi.map), which no registry here
 * serves: a place named on the base map. The stand-in draws no base map, so no tap produces one.
 */
public final class MapPoi {
    private final LatLng position;

    MapPoi(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
