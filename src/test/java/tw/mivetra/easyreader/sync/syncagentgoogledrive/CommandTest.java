/*
 * Drives the agent's command handling from the main app's side, with an account signed in before
 * each test. The tests cover the 1007 status answered by the receiver without a queued job, the
 * option and items being stored with an hourly alarm whose firing queues a scheduled sync, the
 * 1009 stop handled either at once or through a live worker, and syncing switched off with error
 * 8001 or 8002.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import drivestub.DriveServer;

public class CommandTest extends AgentTestBase {

    @Before
    public void signedIn() {
        signIn(ACCOUNT);
    }

    void assertSyncingOff() {
        // Syncing counts as off when no items are stored, the scheduled time is 0 and no alarm is
        // set.
        assertNull(SyncUtils.getSyncItems(app));
        assertEquals(0, SyncUtils.getScheduledTime(app));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void statusIsAnsweredAtOnce() {
        send(command(1007));
        // No job is queued: the receiver answers the status itself.
        assertNull(jobs().getPendingJob(95182));
        Intent status = toMainApp().get(0);
        assertEquals("tw.mivetra.easyreader.receiver.SyncReceiver", status.getComponent().getClassName());
        assertEquals(1007, status.getIntExtra(PREFIX + "sync_cmd", 0));
        Bundle extra = extra(status);
        // Defaults of true and -1 make a missing key fail; timestamp 0 is the last-sync default,
        // as nothing has synced yet.
        assertFalse(extra.getBoolean(PREFIX + "sync_running", true));
        assertEquals(0, extra.getLong(PREFIX + "sync_timestamp", -1));
        assertTrue(extra.containsKey(PREFIX + "SYNC_IS_SCHEDULE"));
    }

    @Test
    public void optionItemsAndTheAlarmAreStoredAndTheAlarmRunsASync() throws Exception {
        DriveServer drive = DriveServer.start();
        newDevice();
        // Option 1 is local to cloud only.
        run(command(1010).putExtra(PREFIX + "sync_option", 1));
        assertEquals(1, SyncUtils.getSyncOption(app));

        insert("sites", "host", "site1.com");
        long before = System.currentTimeMillis();
        run(syncAll("11,14", true, false));
        assertEquals("11,14", SyncUtils.getSyncItems(app));
        long next = SyncUtils.getScheduledTime(app);
        // The next alarm is one hour (3,600,000 ms) after the items were stored, bounded by the
        // clock before and after the command.
        assertTrue(next >= before + 3600000L && next <= System.currentTimeMillis() + 3600000L);

        run(command(9998));
        // After command 9998 has run, the next alarm still triggers at the stored time.
        assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Sending the alarm's PendingIntent broadcasts its command; idle delivers it so the
        // receiver queues the job.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent fired = sent.get(sent.size() - 1);
        assertEquals("tw.mivetra.easyreader.sync.syncagent.MY_SERVICE_RECEIVER", fired.getAction());
        assertEquals(1008, fired.getIntExtra(PREFIX + "sync_cmd", 0));
        // The alarm's command leaves the stored items as they are.
        assertFalse(fired.getBooleanExtra(PREFIX + "sync_update_items", true));
        // Nothing reaches Drive until the queued job actually runs.
        assertNull(drive.find("EasyReaderV2/sites/site1.com"));
        runQueued(fired);
        assertNotNull(drive.find("EasyReaderV2/sites/site1.com"));

        send(command(4242));
        // An unknown command queues no job.
        assertNull(jobs().getPendingJob(95182));
    }

    @Test
    public void stopClearsAtOnceOrThroughTheRunningWorker() {
        run(syncAll("11", true, false));
        // With no worker running, the receiver clears the settings and the alarm at once and
        // queues nothing.
        send(command(1009));
        assertNull(jobs().getPendingJob(95182));
        assertSyncingOff();

        run(syncAll("11", true, false));
        // Creating the service adds its class to SyncServiceBase's running set, so the stop now
        // goes through the worker.
        ServiceController<MySyncAgentServiceV2> worker = Robolectric.buildService(MySyncAgentServiceV2.class).create();
        send(command(1009));
        assertTrue(jobs().getPendingJob(95182) != null);
        // While the stop waits in the queue, the items are still stored.
        assertEquals("11", SyncUtils.getSyncItems(app));
        worker.get().onHandleWork(command(1009));
        worker.destroy();
        assertSyncingOff();
    }

    @Test
    public void withoutAnAccountOrAProviderSyncingStops() {
        run(syncAll("14", true, false));
        // Signing out of the GoogleSignIn client leaves the stored items and alarm in place until
        // the next command.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        run(command(1001));
        assertEquals(8001, lastErrors().getInt(".sync_err_code"));
        assertSyncingOff();

        signIn(ACCOUNT);
        run(syncAll("14", true, false));
        // This test never calls newDevice, so no provider is registered for the authority and the
        // sync reports 8002.
        run(syncAll(null, false, false));
        assertEquals(8002, lastErrors().getInt(".sync_err_code"));
        assertSyncingOff();
    }
}
