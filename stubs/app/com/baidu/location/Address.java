package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's address of a fix (com.baidu.location), which no registry
 * here serves: the full address text of the place, null when none could be resolved.
 */
public class Address {
    public final String address;

    public Address(String address) {
        this.address = address;
    }
}
