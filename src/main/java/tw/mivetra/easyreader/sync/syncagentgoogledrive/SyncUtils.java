package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Null-safe closing of cursors and provider clients, JSON parsing, the network check, and the
 * agent's stored settings: sync option, items, next alarm time, last sync time and each kind's
 * last-sync time.
 */
public class SyncUtils {
    /**
     * The tests read and rewrite this file by name to switch devices, so the name is shared with
     * them.
     */
    private static final String PREFS = "sync_settings";

    public static void close(Cursor cursor) {
        // Guards against closing a cursor twice as well as against null.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void close(ContentProviderClient client) {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Null when the text is null or does not parse as a T.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give null, which counts as no network.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long getLong(Context context, String key) {
        // A missing key reads as 0, which means never synced or, for the alarm time, scheduling
        // off.
        return prefs(context).getLong(key, 0);
    }

    private static void putLong(Context context, String key, long value) {
        // apply updates memory at once and writes to disk later, so a read right after sees the
        // new value.
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * 0 both ways, 1 local to cloud only, 2 cloud to local only.
     */
    public static int getSyncOption(Context context) {
        // With nothing stored, the option is 0, both ways.
        return prefs(context).getInt("sync_option", 0);
    }

    public static void setSyncOption(Context context, int option) {
        prefs(context).edit().putInt("sync_option", option).apply();
    }

    /**
     * Comma-separated item numbers, for example "11,12,13,14"; null when none are stored.
     */
    public static String getSyncItems(Context context) {
        return prefs(context).getString("sync_items", null);
    }

    public static void setSyncItems(Context context, String items) {
        prefs(context).edit().putString("sync_items", items).apply();
    }

    /**
     * Time of the next alarm; 0 means scheduling is off.
     */
    public static long getScheduledTime(Context context) {
        return getLong(context, "scheduled_time");
    }

    public static void setScheduledTime(Context context, long time) {
        putLong(context, "scheduled_time", time);
    }

    public static long getLastSyncTime(Context context) {
        return getLong(context, "last_sync");
    }

    public static void saveLastSyncTime(Context context, long time) {
        putLong(context, "last_sync", time);
    }

    public static long getFavCatsLastSync(Context context) {
        return getLong(context, "favcats_last_sync");
    }

    public static void setFavCatsLastSync(Context context, long time) {
        putLong(context, "favcats_last_sync", time);
    }

    public static long getFavsLastSync(Context context) {
        return getLong(context, "favs_last_sync");
    }

    public static void setFavsLastSync(Context context, long time) {
        putLong(context, "favs_last_sync", time);
    }

    public static long getReadLogsLastSync(Context context) {
        return getLong(context, "readlogs_last_sync");
    }

    public static void setReadLogsLastSync(Context context, long time) {
        putLong(context, "readlogs_last_sync", time);
    }

    public static long getSitesLastSync(Context context) {
        return getLong(context, "sites_last_sync");
    }

    public static void setSitesLastSync(Context context, long time) {
        putLong(context, "sites_last_sync", time);
    }

    public static long getBookmarksLastSync(Context context) {
        return getLong(context, "bookmarks_last_sync");
    }

    public static void setBookmarksLastSync(Context context, long time) {
        putLong(context, "bookmarks_last_sync", time);
    }

    /**
     * Forgets every stored value, so syncing stays off until the main app sends items again and
     * the next sync starts from scratch.
     */
    public static void clearSyncData(Context context) {
        // Clearing also drops sync_option, so the option falls back to 0, both ways.
        prefs(context).edit().clear().apply();
    }

    /**
     * A stop with no worker running ends in the same state as one handled by the worker.
     */
    public static void clearState(Context context) {
        clearSyncData(context);
    }
}
