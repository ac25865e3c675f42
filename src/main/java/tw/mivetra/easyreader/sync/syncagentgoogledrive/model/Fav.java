/*
 * Maps favorite rows from the sync content provider to Fav objects and back. Rows are keyed by
 * url: delete, update, notDirty and getFav all select with url=?. The fav_dirty and fav_deleted
 * flag columns track local changes. cleanDeletedAndDirty removes the rows flagged deleted and
 * clears the dirty flags. The getters read columns through FavsQuery, where one set of index
 * constants serves both the full and the short projection. toCv turns an object into ContentValues
 * for insert or update. It always resets both flags to 0.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive.model;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import app.provider.SyncProviderContract;

import java.util.ArrayList;
import java.util.List;

import tw.mivetra.easyreader.sync.syncagentgoogledrive.SyncUtils;

/**
 * One instance holds one favorite row. Fields the chosen projection does not read keep their
 * defaults.
 */
public class Fav extends SyncModel {

    public String host = null;

    public String name = null;

    public String alias = null;

    public String url = null;

    public String author = null;

    public String lastchaptername = null;

    public String lastchapterurl = null;

    public String tag = null;

    public long added_time = 0;

    /**
     * Boolean fields are read as column value == 1. subscribed starts as true, so a Fav from
     * getFavs(client) or getSimpleFav keeps subscribed true and updated and completed false.
     */
    public boolean updated = false;

    public boolean subscribed = true;

    public boolean completed = false;

    public int click_count = 0;

    public String cloudId = null;

    public long recent = 0;

    public long timestamp = 0;

    public String cat_id = null;

    /**
     * Being transient, this flag is skipped by Java serialization. It is read from fav_deleted,
     * but toCv always writes fav_deleted=0.
     */
    public transient boolean deleted = false;

    /**
     * Deleting runs before clearing, so a row that is both deleted and dirty is removed rather
     * than kept. Afterwards, getDirty returns 0 unless rows change in between.
     */
    public static void cleanDeletedAndDirty(ContentProviderClient client)
            throws RemoteException {
        // remove all deleted rows
        client.delete(SyncProviderContract.FavoritesSyncUris.getSyncUri(), "fav_deleted=1", null);

        // clean dirty rows
        ContentValues cv = new ContentValues();
        cv.put("fav_dirty", 0);

        client.update(SyncProviderContract.FavoritesSyncUris.getSyncUri(), cv,
                "fav_dirty=1",
                null);
    }

    /**
     * Removes every row with exactly this url, bound as an argument, including rows not flagged
     * deleted.
     */
    public static void delete(ContentProviderClient client, String url)
            throws RemoteException {
        client.delete(SyncProviderContract.FavoritesSyncUris.getSyncUri(), "url=?",
                new String[] {url});
    }

    /**
     * Each url becomes its own delete operation, and all of them are sent in a single applyBatch
     * call. An empty argument list returns without calling the provider.
     */
    public static void deleteAll(ContentProviderClient client, String... urls)
            throws OperationApplicationException, RemoteException {
        if (urls.length == 0) {
            return;
        }
        Uri uri = SyncProviderContract.FavoritesSyncUris.getSyncUri();
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>(
                urls.length + 1);
        ContentProviderOperation.Builder builder;
        for (String url : urls) {
            builder = ContentProviderOperation.newDelete(uri);
            builder.withSelection("url=?", new String[] { url });
            batch.add(builder.build());
        }
        client.applyBatch(batch);
    }

    /**
     * Requests a single aggregate column. For example, four rows with fav_dirty=1 produce one row
     * holding 4. If there is no cursor or no row, the result is 0.
     */
    public static int getDirty(ContentProviderClient client) throws RemoteException {
        Cursor c = null;
        int ret = 0;
        try {
            c = client.query(SyncProviderContract.FavoritesSyncUris.getSyncUri(),
                    new String[] { "count(fav_dirty)" },
                    "fav_dirty=1",
                    null,
                    null);
            if (c != null) {
                c.getCount();

                if (c.moveToNext()) {
                    ret = c.getInt(0);
                }
            }
        } finally {
            SyncUtils.close(c);
        }
        return ret;
    }

    /**
     * Returns null when the provider gives no cursor or no row has this url. Only the first match
     * is read. Rows flagged deleted are not filtered out, and deleted reports them. recent is not
     * in PROJECTION, so the returned Fav keeps recent at 0.
     */
    public static Fav getFav(ContentProviderClient client, String url)
            throws RemoteException {
        Cursor c = null;
        Fav ret = null;
        try {
            c = client.query(SyncProviderContract.FavoritesSyncUris.getSyncUri(), FavsQuery.PROJECTION,
                    "url=?", new String[] { url }, null);
            if (c != null) {
                c.getCount();

                if (c.moveToNext()) {
                    Fav f = new Fav();
                    f.host = c.getString(FavsQuery.HOST);
                    f.name = c.getString(FavsQuery.NAME);
                    f.url = c.getString(FavsQuery.URL);
                    f.lastchaptername = c.getString(FavsQuery.LAST_CHAPTER_NAME);
                    f.lastchapterurl = c.getString(FavsQuery.LAST_CHAPTER_URL);
                    f.tag = c.getString(FavsQuery.TAG);

                    f.author = c.getString(FavsQuery.AUTHOR);
                    f.updated = c.getInt(FavsQuery.UPDATED) == 1;
                    f.completed = c.getInt(FavsQuery.COMPLETED) == 1;
                    f.subscribed = c.getInt(FavsQuery.SUBSCRIBED) == 1;
                    f.click_count = c.getInt(FavsQuery.CLICK_COUNT);
                    f.cloudId = c.getString(FavsQuery.CLOUD_ID);
                    f.added_time = c.getLong(FavsQuery.ADDED_TIME);
                    f.timestamp = c.getLong(FavsQuery.TIMESTAMP);
                    f.cat_id = c.getString(FavsQuery.CAT_ID);

                    f.deleted = c.getInt(FavsQuery.DELETED) == 1;
                    f.alias = c.getString(FavsQuery.ALIAS);

                    ret = f;
                }
            }
        } finally {
            SyncUtils.close(c);
        }
        return ret;
    }

    /**
     * Reads the short projection and skips rows flagged deleted, as well as rows missing url or
     * lastchapterurl. Only host, name, url, lastchaptername and lastchapterurl are filled, and
     * every other field keeps its default.
     */
    public static List<Fav> getFavs(ContentProviderClient client) throws RemoteException {
        Cursor c = null;
        List<Fav> ret = new ArrayList<>();
        try {
            c = client.query(SyncProviderContract.FavoritesSyncUris.getSyncUri(), FavsQuery.PROJECTION_SIMPLE,
                    "fav_deleted=0 AND url IS NOT NULL AND lastchapterurl IS NOT NULL",
                    null, null);
            if (c != null) {
                c.getCount();

                while (c.moveToNext()) {
                    if (c.isClosed()) {
                        break;
                    }
                    Fav f = new Fav();
                    f.host = c.getString(FavsQuery.HOST);
                    f.name = c.getString(FavsQuery.NAME);
                    f.url = c.getString(FavsQuery.URL);
                    f.lastchaptername = c.getString(FavsQuery.LAST_CHAPTER_NAME);
                    f.lastchapterurl = c.getString(FavsQuery.LAST_CHAPTER_URL);

                    ret.add(f);
                }
            }
        } finally {
            SyncUtils.close(c);
        }
        return ret;
    }

    /**
     * <p>
     * get favorites from this device.
     * </p>
     *
     * @param all
     *            true: get all favorite. false: get only dirty favorites.
     */
    public static List<Fav> getFavs(ContentProviderClient client, boolean all)
            throws RemoteException {
        Cursor c = null;
        List<Fav> ret = new ArrayList<>();
        try {
            // With all=true the selection is null, so rows flagged deleted are returned as well.
            c = client.query(SyncProviderContract.FavoritesSyncUris.getSyncUri(), FavsQuery.PROJECTION,
                    all ? null : "fav_dirty=1",
                    null,
                    null);
            if (c != null) {
                c.getCount();

                while (c.moveToNext()) {
                    if (c.isClosed()) {
                        break;
                    }
                    Fav f = new Fav();
                    f.host = c.getString(FavsQuery.HOST);
                    f.name = c.getString(FavsQuery.NAME);
                    f.url = c.getString(FavsQuery.URL);
                    f.lastchaptername = c.getString(FavsQuery.LAST_CHAPTER_NAME);
                    f.lastchapterurl = c.getString(FavsQuery.LAST_CHAPTER_URL);
                    f.tag = c.getString(FavsQuery.TAG);

                    f.author = c.getString(FavsQuery.AUTHOR);
                    f.updated = c.getInt(FavsQuery.UPDATED) == 1;
                    f.completed = c.getInt(FavsQuery.COMPLETED) == 1;
                    f.subscribed = c.getInt(FavsQuery.SUBSCRIBED) == 1;
                    f.click_count = c.getInt(FavsQuery.CLICK_COUNT);
                    f.cloudId = c.getString(FavsQuery.CLOUD_ID);
                    f.added_time = c.getLong(FavsQuery.ADDED_TIME);
                    f.timestamp = c.getLong(FavsQuery.TIMESTAMP);
                    f.cat_id = c.getString(FavsQuery.CAT_ID);

                    f.deleted = c.getInt(FavsQuery.DELETED) == 1;
                    f.alias = c.getString(FavsQuery.ALIAS);

                    ret.add(f);
                }
            }
        } finally {
            SyncUtils.close(c);
        }

        return ret;
    }

    /**
     * Looks up a favorite that is not deleted under either URL form given. The result carries only
     * lastchapterurl and is null when nothing matches. If both forms match, whichever row the
     * cursor yields first is used.
     */
    public static Fav getSimpleFav(ContentProviderClient client, String httpUrl,
            String httpsUrl) throws RemoteException {
        Cursor c = null;
        Fav ret = null;
        try {
            c = client.query(SyncProviderContract.FavoritesSyncUris.getSyncUri(),
                    new String[] { "lastchapterurl" },
                    "fav_deleted=0 AND (url=? OR url=?)",
                    new String[] { httpUrl, httpsUrl },
                    null);
            if (c != null) {
                c.getCount();

                if (c.moveToNext()) {
                    Fav f = new Fav();
                    // Index 0 is used because the projection here holds only lastchapterurl.
                    f.lastchapterurl = c.getString(0);

                    ret = f;
                }
            }
        } finally {
            SyncUtils.close(c);
        }

        return ret;
    }

    /**
     * Success means the provider returned a non-null Uri for the inserted row.
     */
    public static boolean insert(ContentProviderClient client, ContentValues cv)
            throws RemoteException {
        Uri ret = client.insert(SyncProviderContract.FavoritesSyncUris.getSyncUri(), cv);
        return ret != null;
    }

    /**
     * Clears the dirty flag on the row with this url. Returns false when no row matched.
     */
    public static boolean notDirty(ContentProviderClient client, String url)
            throws RemoteException {
        ContentValues cv = new ContentValues();
        cv.put("fav_dirty", 0);

        int ret = client.update(SyncProviderContract.FavoritesSyncUris.getSyncUri(), cv,
                "url=?", new String[] { url });
        return ret > 0;
    }

    /**
     * Applies cv to rows with this url and reports whether at least one changed. A cv from
     * toCv(true) fits here because it omits url.
     */
    public static boolean update(ContentProviderClient client, String url, ContentValues cv)
            throws RemoteException {
        int ret = client.update(SyncProviderContract.FavoritesSyncUris.getSyncUri(), cv,
                "url=?", new String[] { url });
        return ret > 0;
    }

    /**
     * Favorites are equal by url alone. If either url is null, the result is false, so a Fav with
     * a null url is not even equal to itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Fav)) {
            return false;
        }
        Fav s = (Fav) obj;
        if (url != null && s.url != null) {
            return s.url.equals(url);
        }
        return false;
    }

    @Override
    public ContentValues toCv(boolean onlyData) {
        ContentValues cv = new ContentValues();
        cv.put("host", host);
        cv.put("name", name);
        cv.put("fav_alias", alias);
        if (!onlyData) {
            cv.put("url", url);
        }
        cv.put("fav_author", author);
        cv.put("lastchaptername", lastchaptername);
        cv.put("lastchapterurl", lastchapterurl);
        cv.put("tag", tag);
        cv.put("cat_id", cat_id);

        // These booleans are put as Boolean values. The getters treat only a stored 1 as true.
        cv.put("updated", updated);
        cv.put("subscribed", subscribed);
        cv.put("completed", completed);
        cv.put("clickcount", click_count);

        cv.put("cloudId", cloudId);
        cv.put("added_time", added_time);
        cv.put("fav_recent", recent);
        cv.put("timestamp", this.timestamp);

        cv.put("fav_dirty", 0);
        cv.put("fav_deleted", 0);
        return cv;
    }

    /**
     * Each constant is a position in PROJECTION. For example, ALIAS=16 is the last entry,
     * fav_alias. Inserting or reordering a column requires shifting every later constant.
     */
    private interface FavsQuery {
        String[] PROJECTION = {
                "host",
                "name",
                "url",
                "lastchaptername",
                "lastchapterurl",
                "tag",
                "fav_author",
                "cat_id",
                "updated",
                "subscribed",
                "completed",
                "clickcount",
                "cloudId",
                "added_time",
                "timestamp",
                "fav_deleted",
                "fav_alias",
        };

        /**
         * These five columns sit at positions 0 to 4, the same as in PROJECTION. That lets HOST
         * through LAST_CHAPTER_URL index both arrays, and reordering either array would break
         * getFavs(client).
         */
        String[] PROJECTION_SIMPLE = {
                "host",
                "name",
                "url",
                "lastchaptername",
                "lastchapterurl"
        };

        int HOST = 0;

        int NAME = 1;

        int URL = 2;

        int LAST_CHAPTER_NAME = 3;

        int LAST_CHAPTER_URL = 4;

        int TAG = 5;

        int AUTHOR = 6;

        int CAT_ID = 7;

        int UPDATED = 8;

        int SUBSCRIBED = 9;

        int COMPLETED = 10;

        int CLICK_COUNT = 11;

        int CLOUD_ID = 12;

        int ADDED_TIME = 13;

        int TIMESTAMP = 14;

        int DELETED = 15;

        int ALIAS = 16;
    }

}
