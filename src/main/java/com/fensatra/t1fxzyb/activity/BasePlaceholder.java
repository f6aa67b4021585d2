/*
 * Declares an empty abstract class with no members.
 */
package com.fensatra.t1fxzyb.activity;

public abstract class BasePlaceholder {
}
