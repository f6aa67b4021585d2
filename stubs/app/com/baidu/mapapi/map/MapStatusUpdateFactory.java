package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's camera change factory (com.baidu.mapapi.map), which no
 * registry here serves.
 */
public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
