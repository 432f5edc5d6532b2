/*
 * Stand-in for Google sign-in (Play services auth, a service that is not rebuilt here): the
 * failure that google-api-client-android catches from GoogleAuthUtil.getToken.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
