/*
 * Stand-in for Google Play services sign-in (not rebuilt here): hands out an OAuth token for the
 * account signed in through the GoogleSignIn stand-in, and refuses every other account with
 * "NeedPermission", as Play services does for an account whose access was not granted.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent());
        }
        return accountName + "|" + scope;
    }

    /**
     * Tokens are not cached here, so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) {
    }
}
