/*
 * Builds a simulated host around the agent for each test: a Robolectric application with the main
 * app's and Play services' packages installed, fake devices made of a provider database plus the
 * agent's settings, and helpers that send commands and run the queued job by hand. setUpHost runs
 * before every test and resets the agent's static instance and JobIntentService's enqueuers. A
 * command normally goes through send, which broadcasts and idles the main looper, then runQueued,
 * which checks for job 95182, cancels it and drives MySyncAgentServiceV2 through create,
 * onHandleWork and destroy. Results are read back from broadcasts to the main app, the shadow
 * alarm manager and provider queries.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import tw.mivetra.easyreader.provider.MyProvider;

/**
 * Plays the main app's and the system's part around the agent, as ../shared/NOTES.md describes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {
    static final String ACCOUNT = "reader@example.com";
    static final String AUTHORITY = "tw.mivetra.easyreader.provider.MyProvider";
    static final String PREFIX = "tw.mivetra.easyreader.sync.";

    Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Both packages are registered as installed in the shadow package manager before any agent
        // code runs in the test.
        installPackage("tw.mivetra.easyreader");
        installPackage("com.google.android.gms");
        // Each test starts as if in a new process, with no agent object or enqueuer left from an
        // earlier test.
        newProcess();
    }

    /**
     * The agent and JobIntentService's queues live as long as the app's process: each test, and
     * each device, starts with new ones.
     */
    static void newProcess() {
        // Setting the static instance field to null drops any agent object held over from an
        // earlier test or device.
        ReflectionHelpers.setStaticField(GoogleDriveSyncAgent.class, "instance", null);
        // JobIntentService keeps its work enqueuers in this static map keyed by component;
        // emptying it means the next enqueue starts from a new one, as after a process restart.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * MainActivity started for a result, its account chooser answered.
     */
    ShadowActivity chooseAccount(int resultCode, Intent data) {
        // Granted before MainActivity is built, so the run goes to the account chooser rather than
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ShadowActivity activity = shadowOf(startForResult(new Intent()));
        // The first activity MainActivity started for a result during setup is taken as the
        // chooser; if none was started, reading intent fails with a NullPointerException.
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        // Delivers the chooser's answer to MainActivity's result handling; idle then runs whatever
        // that handling posted, so sign-in has finished when this returns.
        activity.receiveResult(chooser, resultCode, data);
        idle();
        return activity;
    }

    void signIn(String email) {
        chooseAccount(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    void signOut() {
        startForResult(new Intent().putExtra(PREFIX + "sync_signedout", true));
    }

    /**
     * A device: the main app's provider database and the agent's settings.
     */
    static class Device {
        final MyProvider provider;
        /**
         * Snapshot of the agent's settings, filled in by use only while this device is not the
         * current one.
         */
        Map<String, ?> settings = new HashMap<>();

        Device(MyProvider provider) {
            this.provider = provider;
        }
    }

    /**
     * The device whose settings are in the live preferences and whose provider answers the
     * authority; null until the first newDevice.
     */
    Device current;

    /**
     * A new device, in use from now on, against the same Drive.
     */
    Device newDevice() {
        Device device = new Device(Robolectric.setupContentProvider(MyProvider.class, AUTHORITY));
        use(device);
        return device;
    }

    void use(Device device) {
        SharedPreferences prefs = app.getSharedPreferences("sync_settings", Context.MODE_PRIVATE);
        // The outgoing device's live settings, such as its items and last-sync times, are saved so
        // switching back to it restores them.
        if (current != null) {
            current.settings = new HashMap<>(prefs.getAll());
        }
        // Switching device is treated as a new process too, so no agent state carries across.
        newProcess();
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, ?> e : device.settings.entrySet()) {
            // Only the value types SyncUtils stores are restored: long times, the int option and
            // the string items.
            if (e.getValue() instanceof Long) {
                editor.putLong(e.getKey(), (Long) e.getValue());
            } else if (e.getValue() instanceof Integer) {
                editor.putInt(e.getKey(), (Integer) e.getValue());
            } else {
                editor.putString(e.getKey(), (String) e.getValue());
            }
        }
        // commit writes synchronously, so the new device's settings are in place before the next
        // command is sent.
        editor.commit();
        // From here on every resolver call on AUTHORITY, from the agent and from these helpers
        // alike, reaches this device's provider.
        ShadowContentResolver.registerProviderInternal(AUTHORITY, device.provider);
        current = device;
    }

    /**
     * Started for a result by the main app, as it does.
     */
    MainActivity startForResult(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.get();
        // Set before setup, which runs onCreate through onResume, so the activity already sees the
        // main app's settings screen as its caller when it starts.
        shadowOf(activity).setCallingActivity(new ComponentName("tw.mivetra.easyreader", "tw.mivetra.easyreader.SettingsActivity"));
        controller.setup();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task posted to the main looper, such as pending broadcast deliveries and
        // their receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent command(int cmd) {
        // The explicit package limits the broadcast to the agent; having no component, it is also
        // left out of toMainApp.
        return new Intent("tw.mivetra.easyreader.sync.syncagent.MY_SERVICE_RECEIVER")
                .setPackage("tw.mivetra.easyreader.sync.syncagentgoogledrive")
                .putExtra(PREFIX + "sync_cmd", cmd);
    }

    static Intent syncAll(String items, boolean update, boolean full) {
        // syncAll(null, false, false) is the form the agent's alarm sends, as CommandTest checks:
        // no items and no item update.
        return command(1008).putExtra(PREFIX + "sync_items", items)
                .putExtra(PREFIX + "sync_update_items", update)
                .putExtra(PREFIX + "sync_extra_full", full);
    }

    void send(Intent intent) {
        // The broadcast is only delivered when the main looper runs, so idle is what makes the
        // receiver handle it and possibly queue job 95182.
        app.sendBroadcast(intent);
        idle();
    }

    JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Sends the command to the receiver and runs the job it queues.
     */
    void run(Intent intent) {
        send(intent);
        runQueued(intent);
    }

    /**
     * Runs the job the receiver queued for the intent, as JobScheduler would.
     */
    void runQueued(Intent intent) {
        // 95182 is the job id the receiver's enqueue is expected to use; cancelling it lets the
        // next command's check see only its own job.
        assertNotNull("queued", jobs().getPendingJob(95182));
        jobs().cancel(95182);
        ServiceController<MySyncAgentServiceV2> service = Robolectric.buildService(MySyncAgentServiceV2.class).create();
        // The job is run on the test thread with the same intent the receiver got, standing in for
        // JobScheduler.
        service.get().onHandleWork(intent);
        // destroy calls onDestroy, where SyncServiceBase drops the class from its running set and
        // calls onPerformSync, so the run's end-of-sync work happens here.
        service.destroy();
        // Delivers the broadcasts the sync sent, such as the status and error reports to the main
        // app.
        idle();
    }

    /**
     * The stored items and a regular alarm, then a scheduled run of them, as the alarm sends it.
     */
    void sync(String items) {
        // The first command stores the items and sets the regular alarm; the second replays what
        // the alarm would send.
        run(syncAll(items, true, false));
        run(syncAll(null, false, false));
    }

    /**
     * Broadcasts the main app received: each one's command and extras.
     */
    List<Intent> toMainApp() {
        List<Intent> got = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with an explicit component in the main app's package are counted.
            if (i.getComponent() != null && i.getComponent().getPackageName().equals("tw.mivetra.easyreader")) {
                got.add(i);
            }
        }
        return got;
    }

    /**
     * The error bundle of the last broadcast, a 9999.
     */
    Bundle lastErrors() {
        List<Intent> got = toMainApp();
        // The last broadcast to the main app must be command 9999; tests treat an empty bundle
        // from it as a run without errors.
        assertEquals(9999, got.get(got.size() - 1).getIntExtra(PREFIX + "sync_cmd", 0));
        return extra(got.get(got.size() - 1));
    }

    static Bundle extra(Intent intent) {
        return intent.getBundleExtra(PREFIX + "sync_extra");
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table + "/sync");
    }

    static ContentValues contentValues(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is stored as its String.valueOf, so timestamp 1 becomes "1"; pairs must
            // alternate key and value, and an odd count throws ArrayIndexOutOfBoundsException.
            cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return cv;
    }

    void insert(String table, Object... pairs) {
        app.getContentResolver().insert(uri(table), contentValues(pairs));
    }

    void update(String table, String where, Object... pairs) {
        // The where text goes through as is, with no selection arguments.
        app.getContentResolver().update(uri(table), contentValues(pairs), where, null);
    }

    /**
     * One column of the rows that match, in row order.
     */
    List<String> column(String table, String column, String where) {
        List<String> values = new ArrayList<>();
        // Only one column is projected, so it is read at index 0; try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(uri(table), new String[]{column}, where, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }
}
