/*
 * Drives the sign-in activity, MainActivity, under Robolectric and checks the extras it hands
 * back. These are the picked account, nothing on a cancel, an error on a pick with no name, code
 * 8007 on a denied GET_ACCOUNTS request, and cleared state after sign-out or revoke. The other
 * tests open it directly, or with the main app or Play services removed, and check the dialog or
 * toast, the intent it starts, and that it finishes.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AgentTestBase {

    @Test
    public void signInReturnsTheChosenAccountAndLaterTheSameOneAtOnce() {
        ShadowActivity activity = chooseAccount(Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        assertEquals(0, activity.getResultIntent().getIntExtra(PREFIX + "sync_cloud", -1));
        assertEquals(ACCOUNT, activity.getResultIntent().getStringExtra(PREFIX + "sync_account"));

        // Started again, it finds the account still signed in, so no picker is launched and the
        // same name comes straight back.
        ShadowActivity again = shadowOf(startForResult(new Intent()));
        assertNull(again.getNextStartedActivityForResult());
        assertEquals(ACCOUNT, again.getResultIntent().getStringExtra(PREFIX + "sync_account"));
    }

    @Test
    public void cancelledOrEmptyChooserReturnsNoAccount() {
        ShadowActivity cancelled = chooseAccount(Activity.RESULT_CANCELED, null);
        // A cancel still ends with RESULT_OK; an intent without extras is what tells the caller
        // that no account came back.
        assertEquals(Activity.RESULT_OK, cancelled.getResultCode());
        assertNull(cancelled.getResultIntent().getExtras());

        // RESULT_OK with no account name in the intent fails sign-in: the error extras come back
        // and no account is left signed in.
        ShadowActivity failed = chooseAccount(Activity.RESULT_OK, new Intent());
        assertTrue(failed.getResultIntent().getBooleanExtra(".sync_has_error", false));
        assertTrue(failed.getResultIntent().getStringExtra(".sync_err_msg").contains("ApiException"));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void deniedPermissionReturns8007WithWhetherItWasForever() {
        // Rationale true expects sync_permission_never false, and rationale false expects true.
        for (boolean rationale : new boolean[]{true, false}) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, rationale);
            MainActivity activity = startForResult(new Intent());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Robolectric only records the permission request, so the test answers it with a
            // denial itself.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            idle();
            Bundle result = shadowOf(activity).getResultIntent().getExtras();
            assertEquals(8007, result.getInt(".sync_err_code"));
            assertEquals(!rationale, result.getBoolean(PREFIX + "sync_permission_never"));
        }
    }

    @Test
    public void signOutAndRevokeForgetTheAccountAndStopSyncing() {
        for (String flag : new String[]{"sync_signedout", "sync_revoke"}) {
            signIn(ACCOUNT);
            // Sync items and command 9998 give the sign-out some state to clear; afterwards the
            // items read null and no alarm remains.
            SyncUtils.setSyncItems(app, "11");
            MySyncAgentServiceV2.handleCommand9998(app, command(9998));
            ShadowActivity activity = shadowOf(startForResult(new Intent().putExtra(PREFIX + flag, true)));
            assertTrue(activity.getResultIntent().getBooleanExtra(PREFIX + flag, false));
            assertNull(GoogleSignIn.getLastSignedInAccount(app));
            assertNull(SyncUtils.getSyncItems(app));
            assertTrue(alarms().getScheduledAlarms().isEmpty());
        }

        // No one is signed in here, since the loop's last pass revoked the account.
        ShadowActivity none = shadowOf(startForResult(new Intent().putExtra(PREFIX + "sync_revoke", true)));
        assertTrue(none.getResultIntent().getBooleanExtra(PREFIX + "sync_revoke", false));
        // With a default of true, this passes only when sync_signedout is present and false, not
        // merely absent.
        assertFalse(none.getResultIntent().getBooleanExtra(PREFIX + "sync_signedout", true));
    }

    /**
     * Opened from the launcher: OK on the dialog opens the main app.
     */
    @Test
    public void openedDirectlyPointsToTheMainApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_use_main_app), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("tw.mivetra.easyreader.SplashActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Without the main app, OK opens the store's app, else its web page, else a toast says so.
     */
    @Test
    public void withoutTheMainAppOkOpensTheStoreListing() {
        shadowOf(app.getPackageManager()).deletePackage("tw.mivetra.easyreader");
        // With activity checks on, starting an intent that nothing resolves throws instead of
        // being recorded; only the web intent gets a resolver, the browser entry.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "https://play.google.com/store/apps/details?id=tw.mivetra.easyreader"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        // First pass: the market intent resolves nowhere, so the web page opens with scheme https.
        // The browser entry is then removed, so the second pass starts nothing and shows the
        // unexpected toast.
        for (String expected : new String[]{"https", null}) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.msg_installed_main_app), shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (expected == null) {
                assertNull(started);
                assertEquals(app.getString(R.string.msg_installed_main_app_unexpected), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(expected, started.getData().getScheme());
            }
            assertTrue(activity.isFinishing());
            shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        }

        // With checks off, an unresolved intent is recorded as started, so the first choice, the
        // market scheme, goes through.
        shadowOf(app).checkActivities(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void withoutPlayServicesAToastAndTheActivityFinishes() {
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        MainActivity activity = startForResult(new Intent());
        assertEquals(app.getString(R.string.msg_no_google_play_service), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
