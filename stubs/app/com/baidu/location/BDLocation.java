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
    private int locType;

    public BDLocation() {
    }

    /** A failed fix, as the SDK hands it to onReceiveLocation: no position (4.9E-324 both), locType its error. */
    BDLocation(int locType) {
        this.latitude = Double.MIN_VALUE;
        this.longitude = Double.MIN_VALUE;
        this.locType = locType;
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

    /** 62 for a failed fix (no fix can be had); 0 for a fix of this stand-in. */
    public int getLocType() {
        return locType;
    }

    public Address getAddress() {
        return address;
    }

    /** A short description of where the fix lies, such as "在某某大厦附近"; null when unknown. */
    public String getLocationDescribe() {
        return locationDescribe;
    }
}
