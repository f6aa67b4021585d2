/*
 * Empty abstract class whose static init method does nothing when called.
 */
package com.fensatra.t1fxzyb.activity;

public abstract class AppBootstrap {

    public static void init() {
    }
}
