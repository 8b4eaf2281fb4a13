/*
 * Stand-in for the Chartboost SDK's logging settings: the level the SDK logs at.
 */
package com.chartboost.sdk.Libraries;

public class CBLogging {
    public enum Level {
        NONE, ALL
    }
}
