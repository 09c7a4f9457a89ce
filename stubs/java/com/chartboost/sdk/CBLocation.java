/*
 * Stand-in for the Chartboost SDK 7.x CBLocation: named ad locations.
 */
package com.chartboost.sdk;

public class CBLocation {
    public static final String LOCATION_DEFAULT = "Default";
}
