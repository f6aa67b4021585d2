package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu search SDK's coordinate search request (com.baidu.mapapi.search.geocode),
 * which no registry here serves: the coordinate and the answer's version.
 */
public class ReverseGeoCodeOption {
    LatLng location;
    int version;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public ReverseGeoCodeOption newVersion(int version) {
        this.version = version;
        return this;
    }
}
