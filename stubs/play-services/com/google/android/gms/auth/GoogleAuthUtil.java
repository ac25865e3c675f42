/*
 * Stand-in for Google Play services sign-in (not rebuilt here): hands out an OAuth token for the
 * account signed in through the GoogleSignIn stand-in, and refuses every other account, and one
 * whose access was withdrawn on the Google account's own page, with "NeedPermission", as Play
 * services does for an account whose access is not granted. Which accounts withdrew their access
 * is kept in the stand-in's own preferences; only a test's own call withdraws it.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {
    private static final String WITHDRAWN = "withdrawn:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)
                || GoogleSignIn.preferences(context).getBoolean(WITHDRAWN + accountName, false)) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent());
        }
        // Play services fetch a real access token; this stub only joins the account name and
        // scope.
        return accountName + "|" + scope;
    }

    /**
     * The user withdraws the app's access on the Google account's own page; nothing in the app
     * calls this.
     */
    public static void withdrawAccess(Context context, String accountName) {
        GoogleSignIn.preferences(context).edit().putBoolean(WITHDRAWN + accountName, true).apply();
    }

    /**
     * Tokens are not cached here, so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) {
    }
}
