/*
 * Empty abstract class with no members; it cannot be instantiated itself.
 */
package com.fensatra.t1fxzyb.activity;

public abstract class BaseMarkerB {
}
