/*
 * Stand-in for Google Play services' error: the services need an update or a fix by the user.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
