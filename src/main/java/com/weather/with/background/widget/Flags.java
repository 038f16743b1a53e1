/*
 * Holds one false and one true flag, parsed from strings at run time rather than written as
 * literals.
 */
package com.weather.with.background.widget;

public final class Flags {

    public static final boolean alwaysFalse = Boolean.parseBoolean("false");

    public static final boolean alwaysTrue = Boolean.parseBoolean("true");
}
