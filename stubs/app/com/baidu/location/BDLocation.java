package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's location fix (com.baidu.location), which no registry here
 * serves. A new instance is an empty fix: position 0,0 and no address or description.
 */
public class BDLocation {
    private double latitude;
    private double longitude;
    private float radius;
    private Address address = new Address(null);
    private String locationDescribe;

    public BDLocation() {
    }

    BDLocation(double latitude, double longitude, float radius, String address, String locationDescribe) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.address = new Address(address);
        this.locationDescribe = locationDescribe;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy of the fix in metres. */
    public float getRadius() {
        return radius;
    }

    public Address getAddress() {
        return address;
    }

    /** A short description of where the fix lies, such as "在某某大厦附近"; null when unknown. */
    public String getLocationDescribe() {
        return locationDescribe;
    }
}
