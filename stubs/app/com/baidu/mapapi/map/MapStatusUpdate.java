package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's camera change (com.baidu.mapapi.map), which no registry here
 * serves: the map status to move to.
 */
public final class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
