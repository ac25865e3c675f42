/*
 * Runs a short-lived screen that handles Google sign-in for Drive sync and reports the outcome to
 * the activity that started it for a result. onCreate reads the sign-out and revoke flags, checks
 * that the companion package is installed and that a caller is waiting for a result, and then
 * hands off to checkAccountState. That method either replies at once, signs out or revokes, or
 * asks for the GET_ACCOUNTS permission. The permission result leads to the account chooser or to
 * an immediate reply. Every path ends in finish(), and each reply uses RESULT_OK, so the outcome
 * is carried only in the extras.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class.getSimpleName());

    /**
     * Both launchers are registered in field initializers because registerForActivityResult must
     * be called before the activity reaches the started state.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    private final ActivityResultLauncher<Intent> accountLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAccountChosen);

    GoogleSignInClient googleSignInClient;
    /**
     * These flags are copied from the launching intent in onCreate and decide whether
     * checkAccountState signs in, signs out or revokes access.
     */
    boolean signedOut, revoke;

    private void onPermissionResult(Boolean granted) {
        // If the permission is granted, an account that is already signed in is reported directly.
        // The chooser opens only when no Google account has signed in yet.
        if (granted) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MainActivity.this);
            if (account == null) {
                launchAccountChooser();
            } else {
                finishWithAccount(account);
            }
        } else {
            // After a denial, a rationale that can still be shown means the user may be asked
            // again (permission_never false). No rationale means the request is blocked for good
            // (permission_never true).
            if (shouldShowRationale(MainActivity.this,
                    Manifest.permission.GET_ACCOUNTS)) {
                finishWithPermissionError();
            } else {
                finishWithPermissionNever();
            }
        }
    }

    private void onAccountChosen(ActivityResult result) {
        LOG.debug("choose account result: {}", result.getResultCode());
        if (result.getResultCode() == Activity.RESULT_OK) {
            // getSignedInAccountFromIntent resolves asynchronously. The activity finishes only
            // inside the success or failure listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            task.addOnSuccessListener(this::finishWithSelectedAccount);
            task.addOnFailureListener(this::finishWithError);
        } else {
            // canceled
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    private void finishWithAccount(GoogleSignInAccount account) {
        // Before the account is reported, resetSync clears the stored sync state and cancels the
        // schedule.
        stopSyncService();
        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cloud", 0);
        data.putExtra("tw.mivetra.easyreader.sync.sync_account", account.getEmail());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Used for an account picked in the chooser. The extras are the same as those from
     * finishWithAccount: the cloud id 0 and the account email.
     */
    private void finishWithSelectedAccount(GoogleSignInAccount account) {
        stopSyncService();
        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cloud", 0);
        data.putExtra("tw.mivetra.easyreader.sync.sync_account", account.getEmail());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void finishWithError(Exception exception) {
        stopSyncService();

        LOG.error("Err: ", exception);

        Intent data = new Intent();
        data.putExtra("tw.mivetra.easyreader.sync.sync_cloud", 0);
        data.putExtra(".sync_has_error", true);
        // The error message is the exception's toString(), so it includes the exception class name
        // as well as its message.
        data.putExtra(".sync_err_msg", exception.toString());
        setResult(Activity.RESULT_OK, data);
        finish();
    }


    private void finishWithPermissionError() {
        Intent data = new Intent();
        data.putExtra(".sync_has_error", true);
        data.putExtra("tw.mivetra.easyreader.sync.sync_cloud", 0);
        // The two permission replies differ only in the permission_never flag. Both keep the error
        // flag and the code 8007.
        data.putExtra(".sync_err_code", 8007);
        data.putExtra("tw.mivetra.easyreader.sync.sync_permission_never", false);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void finishWithPermissionNever() {
        Intent data = new Intent();
        data.putExtra(".sync_has_error", true);
        data.putExtra("tw.mivetra.easyreader.sync.sync_cloud", 0);
        data.putExtra(".sync_err_code", 8007);
        data.putExtra("tw.mivetra.easyreader.sync.sync_permission_never", true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void openStoreListing() {
        String packageName = "tw.mivetra.easyreader";

        // Try to launch Play Store for the package. If Play Store is not installed or fails to launch,
        // launch in web browser instead.
        String marketUri = "market://details?id=" + packageName;
        String externalUri = "https://play.google.com/store/apps/details?id=" + packageName;
        // The market: scheme is tried first. The https listing is the fallback when no app handles
        // market: links. A toast is shown only if neither can be opened.
        if (tryStartViewIntent(this, marketUri)) return;
        if (tryStartViewIntent(this, externalUri)) return;

        Toast.makeText(
                this, R.string.msg_installed_main_app_unexpected, Toast.LENGTH_SHORT).show();
    }

    private boolean tryStartViewIntent(Context context, String uri) {
        // The result is false only for a null URI or when no activity can handle the VIEW intent.
        // Other exceptions from startActivity are not caught.
        if (uri == null) return false;
        try {
            Uri parsed = Uri.parse(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setData(parsed);

            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }


    /**
     * Returns true as soon as any one of the given permissions should show a rationale. With no
     * permissions passed it returns false.
     */
    private boolean shouldShowRationale(Activity activity, String... permissions) {
        boolean show = false;
        for (String p : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                show = true;
                break;
            }
        }
        return show;
    }

    private boolean isMainAppInstalled() {
        try {
            // The NameNotFoundException is the signal. Flags 0 asks for no extra package details.
            getPackageManager().getPackageInfo("tw.mivetra.easyreader", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void launchAccountChooser() {
        accountLauncher.launch(googleSignInClient.getSignInIntent());
    }

    private void signOutOrRevoke() {
        final Intent data = new Intent();
        Task<Void> task;
        OnFailureListener failure;
        // Revoke wins when both flags are set. For example, revoke=true and signedOut=true calls
        // only revokeAccess(), and the reply carries sync_revoke=true.
        if (revoke) {
            task = googleSignInClient.revokeAccess();
            // The success and failure callbacks share the one data intent, so the flag each
            // callback sets is what the caller receives.
            task.addOnSuccessListener(v -> onRevokeSuccess(data, v));
            failure = e -> onRevokeFailure(data, e);
        } else if (signedOut) {
            task = googleSignInClient.signOut();
            task.addOnSuccessListener(v -> onSignOutSuccess(data, v));
            failure = e -> onSignOutFailure(data, e);
        } else {
            // With neither flag set there is nothing to do. checkAccountState only calls this when
            // one of the flags is true.
            return;
        }

        task.addOnFailureListener(failure);
    }

    private void stopSyncService() {
        MySyncAgentServiceV2.resetSync(this);
    }

    private void checkAccountState() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Without Google Play services available, the activity closes with a toast and sets no
        // result.
        if (status != ConnectionResult.SUCCESS) {
            Toast.makeText(this, R.string.msg_no_google_play_service, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The client is built once per activity instance. It asks for the email address and the
        // drive.file scope, so sign-in covers only files the app creates or opens.
        if (googleSignInClient == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
            GoogleSignInOptions options = builder.build();

            googleSignInClient = GoogleSignIn.getClient(this, options);
        }

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // With no signed-in account, a sign-out or revoke request has nothing to undo. The
        // requested flags are echoed back as they were received.
        if (account == null) {
            if (revoke || signedOut) {
                Intent data = new Intent();
                data.putExtra("tw.mivetra.easyreader.sync.sync_revoke", revoke);
                data.putExtra("tw.mivetra.easyreader.sync.sync_signedout", signedOut);
                setResult(Activity.RESULT_OK, data);
                finish();
                return;
            }

            permissionLauncher.launch(Manifest.permission.GET_ACCOUNTS);
        } else if (revoke || signedOut) {
            signOutOrRevoke();
        } else {
            // A signed-in account still goes through the permission request. onPermissionResult
            // then reports that account instead of opening the chooser.
            permissionLauncher.launch(Manifest.permission.GET_ACCOUNTS);
        }

    }

    private void launchMainApp(DialogInterface dialog, int which) {
        try {
            // The companion app is started through an explicit component. Any failure to start it
            // is swallowed, and this activity finishes either way.
            ComponentName cn = new ComponentName("tw.mivetra.easyreader",
                    "tw.mivetra.easyreader.SplashActivity");
            Intent intent = new Intent();
            intent.setComponent(cn);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        } catch (Exception e) {
            // ignored
        }
        finish();
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        finish();
    }

    private void openStoreAndFinish(DialogInterface dialog, int which) {
        openStoreListing();
        finish();
    }

    private void closeAndFinish(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        signedOut = intent.getBooleanExtra("tw.mivetra.easyreader.sync.sync_signedout", false);
        revoke = intent.getBooleanExtra("tw.mivetra.easyreader.sync.sync_revoke", false);

        boolean installed = isMainAppInstalled();
        do {
            if (installed) {
                // getCallingActivity() is null unless the activity was started for a result. A
                // direct launch only shows a prompt to open the companion app and never touches
                // the account.
                if (getCallingActivity() == null) {
                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        // Non-cancelable dialogs force a choice of one of the two buttons, and
                        // each button handler ends the activity.
                        alert.setCancelable(false);
                        alert.setMessage(R.string.msg_use_main_app);
                        alert.setPositiveButton(R.string.btn_ok, this::launchMainApp);
                        alert.setNegativeButton(R.string.btn_close, this::dismissAndFinish);
                        AlertDialog dlg = alert.create();
                        dlg.show();
                    } catch (Exception e) {
                    }
                    break;
                }
                checkAccountState();
            } else {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setCancelable(false);
                    alert.setMessage(R.string.msg_installed_main_app);
                    alert.setPositiveButton(R.string.btn_ok, this::openStoreAndFinish);
                    alert.setNegativeButton(R.string.btn_close, this::closeAndFinish);
                    AlertDialog dlg = alert.create();
                    dlg.show();
                } catch (Exception e) {
                }
            }
        } while (false);
    }

    private void onSignOutSuccess(Intent data, Void v) {
        stopSyncService();
        data.putExtra("tw.mivetra.easyreader.sync.sync_signedout", true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void onSignOutFailure(Intent data, Exception e) {
        data.putExtra("tw.mivetra.easyreader.sync.sync_signedout", false);
        data.putExtra(".sync_has_error", true);
        // getMessage() may be null, in which case the error message extra is null.
        data.putExtra(".sync_err_msg", e.getMessage());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void onRevokeSuccess(Intent data, Void v) {
        stopSyncService();
        data.putExtra("tw.mivetra.easyreader.sync.sync_revoke", true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void onRevokeFailure(Intent data, Exception e) {
        data.putExtra("tw.mivetra.easyreader.sync.sync_revoke", false);
        data.putExtra(".sync_has_error", true);
        data.putExtra(".sync_err_msg", e.getMessage());
        setResult(Activity.RESULT_OK, data);
        finish();

    }


}
