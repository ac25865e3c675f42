/*
 * Stand-in for Google Play services sign-in (not rebuilt here). The signed-in account is kept in
 * this stand-in's own preferences; the account chooser is Android's own, whose result carries
 * the chosen name as AccountManager.KEY_ACCOUNT_NAME.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final String KEY_ACCOUNT = "account";

    /**
     * The chooser's result comes without a context, so the last context seen here keeps the
     * account.
     */
    private static Context lastContext;

    private GoogleSignIn() {
    }

    /**
     * The stand-in's own preferences, which GoogleAuthUtil shares.
     */
    public static SharedPreferences preferences(Context context) {
        lastContext = context.getApplicationContext();
        return lastContext.getSharedPreferences("gms_signin_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = preferences(context).getString(KEY_ACCOUNT, null);
        return (email == null) ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        preferences(context);
        return new GoogleSignInClient(context.getApplicationContext());
    }

    /**
     * Unlike Play services, only the chooser's account-name extra is read here.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = (data == null) ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                    "No account was chosen")));
        }
        preferences(lastContext).edit().putString(KEY_ACCOUNT, email).apply();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static void forget(Context context) {
        preferences(context).edit().remove(KEY_ACCOUNT).apply();
    }
}
