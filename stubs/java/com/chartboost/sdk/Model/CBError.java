/*
 * Stand-in for the Chartboost SDK 7.x CBError (com.chartboost.sdk.Model).
 */
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        INTERNAL,
        INTERNET_UNAVAILABLE,
        NETWORK_FAILURE,
        NO_AD_FOUND,
        TOO_MANY_CONNECTIONS
    }
}
