package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu search SDK's address search answer (com.baidu.mapapi.search.geocode),
 * which no registry here serves: the coordinate found, null when the address was not found.
 */
public class GeoCodeResult {
    private final LatLng location;
    private final String address;

    public GeoCodeResult(LatLng location, String address) {
        this.location = location;
        this.address = address;
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }
}
