/*
 * Stand-in for Google sign-in (Play services auth, a service that is not rebuilt here): the
 * exception type that google-api-client-android catches when Play services are missing. The
 * stand-in never throws it, since it needs no Play services.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
