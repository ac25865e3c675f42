/*
 * Maps bookmark rows from the sync content provider to Bookmark objects and back. Each static
 * method runs one query, update, insert or delete against the provider's bookmarks URI. Rows are
 * selected by markId. Two flag columns, bookmark_dirty and bookmark_deleted, mark local changes.
 * The getters read the columns listed in BookmarksQuery.PROJECTION, using index constants that
 * must match that array's order. toCv goes the other way, turning an object into ContentValues for
 * insert or update. Writing those values also resets both flags to 0.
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
 * One instance holds one bookmark row. getBookmark and getBookmarks fill every field, and toCv
 * writes every field except deleted back out.
 */
public class Bookmark extends SyncModel {

    public long markId = 0;

    public String cloudId;

    public String host = null;

    public String name = null;

    public String url = null;

    public String desc = null;

    /**
     * An object that was not read from a row keeps -1 here, and toCv writes that value as it is.
     */
    public int chapterIdx = -1;

    public String chaptername = null;

    public String chapterurl = null;

    public int scrolly = 0;

    public int contentheight = 0;

    public int contentlen = 0;

    public int percent = 0;

    public long addtime = 0;

    public long timestamp = 0;

    /**
     * Being transient, this flag is skipped by Java serialization. toCv never writes it and puts
     * bookmark_deleted=0 instead.
     */
    public transient boolean deleted = false;

    /**
     * Deleting runs first, so a row that is both deleted and dirty is removed rather than just
     * cleaned. Afterwards, getDirty returns 0 and getBookmarks(client, false) returns an empty
     * list, unless rows change in between.
     */
    public static void cleanDeletedAndDirty(ContentProviderClient client)
            throws RemoteException {
        // remove all deleted row
        client.delete(SyncProviderContract.BookmarksSyncUris.getSyncUri(), "bookmark_deleted=1", null);

        // clean dirty rows
        ContentValues cv = new ContentValues();
        cv.put("bookmark_dirty", 0);
        client.update(SyncProviderContract.BookmarksSyncUris.getSyncUri(), cv,
                "bookmark_dirty=1",
                null);
    }

    /**
     * Removes every row whose markId matches, ignoring the deleted flag. The id is passed as a
     * bound argument, not spliced into the selection.
     */
    public static void delete(ContentProviderClient client, long markId)
            throws RemoteException {
        client.delete(SyncProviderContract.BookmarksSyncUris.getSyncUri(), "markId=?",
                new String[] {Long.toString(markId)});
    }

    /**
     * Each id becomes its own delete operation, and all of them are sent together in one
     * applyBatch call. An empty argument list returns early without touching the provider.
     */
    public static void deleteAll(ContentProviderClient client, String... markids)
            throws OperationApplicationException, RemoteException {
        if (markids.length == 0) {
            return;
        }
        Uri uri = SyncProviderContract.BookmarksSyncUris.getSyncUri();
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>(
                markids.length + 1);
        ContentProviderOperation.Builder builder;
        for (String id : markids) {
            builder = ContentProviderOperation.newDelete(uri);
            builder.withSelection("markId=?", new String[] { id });
            batch.add(builder.build());
        }
        client.applyBatch(batch);
    }

    /**
     * Returns null when the provider gives no cursor or no row matches. Only the first matching
     * row is read, and rows flagged deleted are included. The finally block closes the cursor even
     * if a getter throws.
     */
    public static Bookmark getBookmark(ContentProviderClient client, String markid)
            throws RemoteException {
        Cursor c = null;
        Bookmark ret = null;
        try {
            c = client.query(SyncProviderContract.BookmarksSyncUris.getSyncUri(), BookmarksQuery.PROJECTION,
                    "markId=?", new String[] { markid }, null);
            if (c != null) {
                c.getCount();

                if (c.moveToNext()) {
                    Bookmark d = new Bookmark();
                    d.markId = c.getLong(BookmarksQuery.MARK_ID);
                    d.host = c.getString(BookmarksQuery.HOST);
                    d.name = c.getString(BookmarksQuery.NAME);
                    d.url = c.getString(BookmarksQuery.URL);
                    d.desc = c.getString(BookmarksQuery.DESC);
                    d.chapterIdx = c
                            .getInt(BookmarksQuery.CHAPTER_IDX);
                    d.chaptername = c
                            .getString(BookmarksQuery.CHAPTER_NAME);
                    d.chapterurl = c
                            .getString(BookmarksQuery.CHAPTER_URL);
                    d.scrolly = c.getInt(BookmarksQuery.SCROLLY);
                    d.percent = c.getInt(BookmarksQuery.PERCENT);
                    d.contentheight = c
                            .getInt(BookmarksQuery.CONTENT_HEIGHT);
                    d.contentlen = c
                            .getInt(BookmarksQuery.CONTENT_LEN);

                    d.cloudId = c.getString(BookmarksQuery.CLOUD_ID);
                    d.addtime = c
                            .getLong(BookmarksQuery.ADD_TIME);
                    d.timestamp = c
                            .getLong(BookmarksQuery.TIMESTAMP);

                    // Any stored value other than 1, including 0 or null, reads as not deleted.
                    d.deleted = c.getInt(BookmarksQuery.DELETED) == 1;

                    ret = d;
                }
            }
        } finally {
            SyncUtils.close(c);
        }
        return ret;
    }

    /**
     * <p>
     * get bookmarks from this device.
     * </p>
     *
     * @param all
     *            true: get all bookmarks. false: get only dirty bookmarks.
     */
    public static List<Bookmark> getBookmarks(ContentProviderClient client, boolean all)
            throws RemoteException {
        Cursor c = null;
        List<Bookmark> ret = new ArrayList<>();
        try {
            // With all=true the selection is null, so rows flagged deleted come back too, and
            // callers can tell them apart by the deleted field.
            c = client.query(SyncProviderContract.BookmarksSyncUris.getSyncUri(),
                    BookmarksQuery.PROJECTION, all ? null : "bookmark_dirty=1",
                    null,
                    null);
            if (c != null) {
                c.getCount();

                while (c.moveToNext()) {
                    // If the cursor is found closed mid-loop, the loop stops and the bookmarks
                    // collected so far are returned.
                    if (c.isClosed()) {
                        break;
                    }
                    Bookmark d = new Bookmark();
                    d.markId = c.getLong(BookmarksQuery.MARK_ID);
		            d.host = c.getString(BookmarksQuery.HOST);
		            d.name = c.getString(BookmarksQuery.NAME);
		            d.url = c.getString(BookmarksQuery.URL);
		            d.desc = c.getString(BookmarksQuery.DESC);
		            d.chapterIdx = c.getInt(BookmarksQuery.CHAPTER_IDX);
		            d.chaptername = c.getString(BookmarksQuery.CHAPTER_NAME);
		            d.chapterurl = c.getString(BookmarksQuery.CHAPTER_URL);
		            d.scrolly = c.getInt(BookmarksQuery.SCROLLY);
		            d.percent = c.getInt(BookmarksQuery.PERCENT);
		            d.contentheight = c.getInt(BookmarksQuery.CONTENT_HEIGHT);
                    d.contentlen = c.getInt(BookmarksQuery.CONTENT_LEN);

                    d.cloudId = c.getString(BookmarksQuery.CLOUD_ID);
                    d.addtime = c.getLong(BookmarksQuery.ADD_TIME);
                    d.timestamp = c.getLong(BookmarksQuery.TIMESTAMP);
                    d.deleted = c.getInt(BookmarksQuery.DELETED) == 1;

                    ret.add(d);
                }
            }
        } finally {
            SyncUtils.close(c);
        }

        return ret;
    }

    /**
     * <p>
     * get number of dirty bookmarks
     * </p>
     */
    public static int getDirty(ContentProviderClient client) throws RemoteException {
        Cursor c = null;
        int ret = 0;
        try {
            // Requests one aggregate column instead of whole rows. For example, three dirty rows
            // produce a single row holding 3. If there is no cursor or no row, the result stays 0.
            c = client.query(SyncProviderContract.BookmarksSyncUris.getSyncUri(),
                    new String[] { "count(bookmark_dirty)" },
                    "bookmark_dirty=1",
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
     * Success is judged only by the provider returning a non-null Uri for the new row.
     */
    public static boolean insert(ContentProviderClient client, ContentValues cv)
            throws RemoteException {
        Uri ret = client.insert(SyncProviderContract.BookmarksSyncUris.getSyncUri(), cv);
        return ret != null;
    }

    /**
     * Clears the dirty flag on one row. Returns false when no row has this markId.
     */
    public static boolean notDirty(ContentProviderClient client, long markId)
            throws RemoteException {
        ContentValues cv = new ContentValues();
        cv.put("bookmark_dirty", 0);
        int ret = client.update(SyncProviderContract.BookmarksSyncUris.getSyncUri(), cv,
                "markId=?", new String[] { Long.toString(markId) });
        return ret > 0;
    }

    /**
     * Applies cv to the row with this markId and reports whether at least one row changed. A cv
     * from toCv(true) suits this call because it omits markId.
     */
    public static boolean update(ContentProviderClient client, long markId, ContentValues cv)
            throws RemoteException {
        int ret = client.update(SyncProviderContract.BookmarksSyncUris.getSyncUri(), cv,
                "markId=?", new String[] { Long.toString(markId) });
        return ret > 0;
    }

    /**
     * Equality rests on markId alone, so two fresh objects still holding markId 0 are equal
     * whatever their other fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bookmark)) {
            return false;
        }
        Bookmark s = (Bookmark) obj;
        return s.markId == markId;
    }

    @Override
    public ContentValues toCv(boolean onlyData) {
        ContentValues cv = new ContentValues();
        if (!onlyData) {
            cv.put("markId", markId);
        }
        cv.put("bookmark_host", host);
        cv.put("bookmark_name", name);
        cv.put("url", url);
        cv.put("desc", desc);
        cv.put("bookmark_chapteridx", chapterIdx);
        cv.put("chaptername", chaptername);
        cv.put("chapterurl", chapterurl);
        cv.put("scrolly", scrolly);
        cv.put("contentheight", contentheight);
        cv.put("contentlen", contentlen);
        cv.put("percent", percent);
        cv.put("cloudId", cloudId);
        cv.put("bookmark_addtime", addtime);
        cv.put("timestamp", this.timestamp);
        cv.put("bookmark_dirty", 0);
        cv.put("bookmark_deleted", 0);
        return cv;
    }

    /**
     * Each constant is a position in PROJECTION. For example, DELETED=15 is the sixteenth entry,
     * bookmark_deleted. Inserting or reordering a column requires shifting every later constant.
     */
    private interface BookmarksQuery {

        String[] PROJECTION = {
                "markId",
                "bookmark_host",
                "bookmark_name",
                "url",
                "desc",
                "bookmark_chapteridx",
                "chaptername",
                "chapterurl",
                "scrolly",
                "contentheight",
                "contentlen",
                "percent",

                "cloudId",
                "bookmark_addtime",
                "timestamp",
                "bookmark_deleted",
        };

        int MARK_ID = 0;

        int HOST = 1;

        int NAME = 2;

        int URL = 3;

        int DESC = 4;

        int CHAPTER_IDX = 5;

        int CHAPTER_NAME = 6;

        int CHAPTER_URL = 7;

        int SCROLLY = 8;

	    int CONTENT_HEIGHT = 9;

	    int CONTENT_LEN = 10;

	    int PERCENT = 11;

        int CLOUD_ID = 12;

        int ADD_TIME = 13;

        int TIMESTAMP = 14;

        int DELETED = 15;
    }

}
