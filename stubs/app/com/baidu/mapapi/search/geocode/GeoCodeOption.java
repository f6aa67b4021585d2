package com.baidu.mapapi.search.geocode;

/**
 * Stand-in for the Baidu search SDK's address search request (com.baidu.mapapi.search.geocode),
 * which no registry here serves: the city and the address text.
 */
public class GeoCodeOption {
    String city = "";
    String address = "";

    public GeoCodeOption city(String city) {
        this.city = city != null ? city : "";
        return this;
    }

    public GeoCodeOption address(String address) {
        this.address = address != null ? address : "";
        return this;
    }
}
