/*
 * Stand-in for Google Play services sign-in (not rebuilt here): a token request that the user
 * has to grant first; its intent is where the user would do that.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return (intent == null) ? null : new Intent(intent);
    }
}
