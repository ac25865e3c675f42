package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs queued commands one at a time. Every run ends in one onPerformSync, once the service is
 * done with its work and no longer counts as running.
 */
public abstract class SyncServiceBase extends JobIntentService {
    /**
     * Static, so it outlives any one instance; keyed by the concrete subclass, so each service
     * kind is tracked on its own.
     */
    private static final Set<Class<?>> running = ConcurrentHashMap.newKeySet();

    /**
     * The isSchedule that notifySyncStart gave; false while no command of this service's life
     * has started a sync.
     */
    private boolean syncSchedule;

    /**
     * True from the subclass's onCreate until the start of its onDestroy.
     */
    public static boolean isWorkerRunning(Context context, Class<?> cls) {
        return running.contains(cls);
    }

    /**
     * The context is the running service; the main app is told with the 1007 status.
     */
    public static void notifySyncStart(Context context, boolean isSchedule) {
        // Only the service itself records the flag; any other context still sends the status.
        if (context instanceof SyncServiceBase) {
            ((SyncServiceBase) context).syncSchedule = isSchedule;
        }
        MySyncAgentServiceV2.sendSyncStatus(context, isSchedule);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running.add(getClass());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    @Override
    public boolean onStopCurrentWork() {
        // onCancelSync runs before the superclass's answer, so the subclass can stop its sync
        // first.
        onCancelSync();
        return super.onStopCurrentWork();
    }

    @Override
    public void onDestroy() {
        // Removed before onPerformSync, so the service no longer counts as running while it
        // reports.
        running.remove(getClass());
        // Gets false when no command of this service's life started a sync.
        onPerformSync(syncSchedule);
        super.onDestroy();
    }

    protected abstract void onHandleIntent(Intent intent);

    protected abstract void onCancelSync();

    protected abstract void onPerformSync(boolean isSchedule);
}
