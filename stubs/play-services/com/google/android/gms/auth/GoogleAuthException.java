/*
 * Stand-in for Google Play services sign-in (not rebuilt here): the exception that
 * GoogleAccountCredential catches around GoogleAuthUtil.getToken.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
