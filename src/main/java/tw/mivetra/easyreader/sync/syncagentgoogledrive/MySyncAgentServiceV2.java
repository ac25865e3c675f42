/*
 * Runs the sync work behind the broadcast commands. Each static handleCommand method queues the
 * full intent under one shared job id. onHandleIntent later reads the command back and passes it
 * to the GoogleDriveSyncAgent singleton. sendSyncStatus reports the last sync time and the running
 * state through the agent's sync command 1007. resetSync clears stored state and cancels the
 * schedule without queuing work.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySyncAgentServiceV2 extends SyncServiceBase {
    private static final Logger LOG = LoggerFactory.getLogger(MySyncAgentServiceV2.class.getSimpleName());

    public static void handleCommand1010(Context context, Intent intent) {
        // All commands share the job id 95182 and the service class, so they go into one work
        // queue.
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    public static void sendSyncStatus(Context context) {
        // The agent's isSyncing() result is passed as the SYNC_IS_SCHEDULE value of the status
        // bundle.
        sendSyncStatus(context, GoogleDriveSyncAgent.isSyncing());
    }

    public static void sendSyncStatus(Context context, boolean isSchedule) {
        // The status values are read and the command is sent while the agent's lock is held, so
        // the values and the send happen as one step with respect to other code that holds that
        // lock.
        synchronized (GoogleDriveSyncAgent.getLock()) {
            long ts = SyncUtils.getLastSyncTime(context);
            Bundle b = new Bundle();
            b.putBoolean("tw.mivetra.easyreader.sync.sync_running",
                    isWorkerRunning(context, MySyncAgentServiceV2.class));
            b.putLong("tw.mivetra.easyreader.sync.sync_timestamp", ts);
            b.putBoolean("tw.mivetra.easyreader.sync.SYNC_IS_SCHEDULE", isSchedule);
            GoogleDriveSyncAgent.sendSyncCommand(context, 1007, b);
        }
    }

    public static void handleCommand9998(Context context, Intent intent) {
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    public static void handleCommand1009(Context context, Intent intent) {
        // If the worker is already running, command 1009 is queued behind the current work.
        // Otherwise there is nothing to run, so the stored state is cleared and the schedule
        // cancelled right away.
        if (isWorkerRunning(context, MySyncAgentServiceV2.class)) {
            enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
        } else {
            resetSync(context);
        }
    }

    public static void resetSync(Context context) {
        SyncUtils.clearState(context);
        GoogleDriveSyncAgent.cancelSchedule(context, false, LOG);
    }

    public static void handleCommand1008(Context context, Intent intent) {
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    public static void handleCommand1003(Context context, Intent intent) {
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    public static void handleCommand1002(Context context, Intent intent) {
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    public static void handleCommand1004(Context context, Intent intent) {
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    public static void handleCommand1006(Context context, Intent intent) {
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    public static void handleCommand1001(Context context, Intent intent) {
        enqueueWork(context, MySyncAgentServiceV2.class, 95182, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The command is read again from the queued intent. A missing extra arrives as -1 and is
        // still passed on to the agent.
        int cmd = intent.getIntExtra("tw.mivetra.easyreader.sync.sync_cmd", -1);

        GoogleDriveSyncAgent.getInstance(LOG).handleSyncRequest(this, cmd, intent);
    }

    @Override
    protected void onCancelSync() {

    }

    @Override
    protected void onPerformSync(boolean isSchedule) {
        // Sends the status first, then command 9999 with the agent's error bundle, and only then
        // calls onSyncFinished with the isSchedule flag.
        GoogleDriveSyncAgent agent = GoogleDriveSyncAgent.getInstance(LOG);
        sendSyncStatus(this);
        GoogleDriveSyncAgent.sendSyncCommand(this, 9999, agent.getErrorBundle());
        agent.onSyncFinished(this, isSchedule);
    }

}
