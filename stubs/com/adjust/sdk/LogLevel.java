/*
 * Stand-in for the Adjust SDK's log levels, each mapped to an android.util.Log priority.
 */
package com.adjust.sdk;

import android.util.Log;

public enum LogLevel {
    DEBUG(Log.DEBUG), INFO(Log.INFO);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
