/*
 * Reads and writes reading-position rows keyed by chapterurl, each holding its book url, scroll
 * offset, content sizes, cloudId and timestamp. Rows carry readlog_dirty and readlog_deleted flags
 * that getDirty and getFavLast query and notDirty clears for one row. cleanDeletedAndDirty settles
 * the flags for every row, and clearNonFavs does the same only for logs outside live favourites.
 * getFavLast checks against tbl_favorites to pick the logs for favourites' last chapters, and toCv
 * builds the ContentValues for insert or update.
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

public class ReadLog extends SyncModel {

	public String url = null;
	public String chapterurl = null;
	public String cloudId = null;

	public int scrolly = 0;
	public int contentheight = 0;
	public int contentlen = 0;

	public long timestamp = 0;
	
	/**
	 * Filled from readlog_deleted; being transient, Gson leaves it out of toJson output.
	 */
	public transient boolean deleted = false;

	/**
	 * Removes soft-deleted logs for good, then marks every remaining dirty log as clean.
	 */
	public static void cleanDeletedAndDirty(ContentProviderClient provider) throws RemoteException {
		// delete
		provider.delete(SyncProviderContract.ReadLogsSyncUris.getSyncUri(),
				"readlog_deleted=1", null);
		// dirty
		ContentValues cv = new ContentValues();
		cv.put("readlog_dirty", 0);
		provider.update(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), cv,
				"readlog_dirty=1", null);
	}
	
	public static void clearNonFavs(ContentProviderClient provider) throws RemoteException {
		// The subquery spares logs whose url belongs to a favourite with fav_deleted=0, so only
		// logs of books not among live favourites are purged or cleaned; logs of live favourites
		// keep both flags as they were.
		String where = "readlog_deleted=1 AND url NOT IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0)";
		provider.delete(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), where, null);
		
		// dirty
		ContentValues cv = new ContentValues();
		cv.put("readlog_dirty", 0);
		where = "readlog_dirty=1 AND url NOT IN (SELECT url FROM tbl_favorites WHERE fav_deleted=0)";
		provider.update(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), cv,
				where, null);
	}
	
	public static void delete(ContentProviderClient client, String chapterUrlKey) throws RemoteException {
		// Hard delete by chapter URL, regardless of the deleted flag.
		client.delete(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), "chapterurl=?", new String[] { chapterUrlKey });
	}

	public static void deleteAll(ContentProviderClient client, String... chapterUrlKeys)
			throws OperationApplicationException, RemoteException {

		// Empty input returns early; otherwise each chapter URL becomes its own delete operation
		// inside one applyBatch call.
		if (chapterUrlKeys.length == 0) {
			return;
		}

		Uri uri = SyncProviderContract.ReadLogsSyncUris.getSyncUri();
		ArrayList<ContentProviderOperation> scripts = new ArrayList<ContentProviderOperation>(chapterUrlKeys.length + 1);

		for (String url : chapterUrlKeys) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
			builder.withSelection("chapterurl=?", new String[] { url });
			scripts.add(builder.build());
		}
		if (scripts.size() > 0) {
			client.applyBatch(scripts);
		}
	}

	public static int getDirty(ContentProviderClient client) throws RemoteException {
		Cursor c = null;
		int count = 0;

		try {
			// The selection limits count() to dirty rows, so the single result row holds their
			// number; a null cursor or no row returns 0.
			c = client.query(SyncProviderContract.ReadLogsSyncUris.getSyncUri(),
					new String[] { "count(readlog_dirty)" }, "readlog_dirty=1", null, null);

			if (c != null) {
				c.getCount();
				if (c.moveToNext()) {
					count = c.getInt(0);
				}
			}
		} finally {
			SyncUtils.close(c);
		}

		return count;
	}

	/**
	 * Returns logs whose chapterurl is some favourite's lastchapterurl. all true drops the
	 * dirty filter; false prefixes "readlog_dirty=1 AND ", so the two conditions join into one
	 * WHERE clause.
	 */
	public static List<ReadLog> getFavLast(ContentProviderClient client, boolean all) throws RemoteException {

		String where = all ? "" : "readlog_dirty=1 AND ";
		where += "chapterurl IN (SELECT lastchapterurl FROM tbl_favorites WHERE lastchapterurl IS NOT NULL)";

		List<ReadLog> logs = new ArrayList<ReadLog>();
		Cursor c = client.query(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), ReadLogsQuery.PROJECTION,
				where, null, null);

		try {
			if (c != null) {
				c.getCount();
				// Fields are read through the ReadLogsQuery index constants, which match
				// PROJECTION order.
				while (c.moveToNext() && c.isClosed() == false) {
					ReadLog log = new ReadLog();
					log.url = c.getString(ReadLogsQuery.URL);
					log.chapterurl = c.getString(ReadLogsQuery.CHAPTER_URL);
					log.cloudId = c.getString(ReadLogsQuery.CLOUD_ID);
					log.scrolly = c.getInt(ReadLogsQuery.SCROLLY);
					log.contentheight = c.getInt(ReadLogsQuery.CONTENT_HEIGHT);
					log.contentlen = c.getInt(ReadLogsQuery.CONTENT_LEN);
					log.timestamp = c.getLong(ReadLogsQuery.TIMESTAMP);
					log.deleted = c.getInt(ReadLogsQuery.DELETED) == 1;
					logs.add(log);
				}
			}
		} finally {
			SyncUtils.close(c);
		}

		return logs;
	}

	public static ReadLog getReadLog(ContentProviderClient client, String chapterUrlKey) throws RemoteException {
		ReadLog log = null;
		// No deleted filter is applied: a soft-deleted log is still returned with deleted set,
		// only the first match is read, and null means no row for this chapter URL.
		Cursor c = client.query(SyncProviderContract.ReadLogsSyncUris.getSyncUri(),
				ReadLogsQuery.PROJECTION, "chapterurl=?", new String[] { chapterUrlKey }, null);

		try {
			if (c != null) {
				c.getCount();
				if (c.moveToNext()) {
					log = new ReadLog();
					log.url = c.getString(ReadLogsQuery.URL);
					log.chapterurl = c.getString(ReadLogsQuery.CHAPTER_URL);
					log.cloudId = c.getString(ReadLogsQuery.CLOUD_ID);
					log.scrolly = c.getInt(ReadLogsQuery.SCROLLY);
					log.contentheight = c.getInt(ReadLogsQuery.CONTENT_HEIGHT);
					log.contentlen = c.getInt(ReadLogsQuery.CONTENT_LEN);
					log.timestamp = c.getLong(ReadLogsQuery.TIMESTAMP);
					log.deleted = c.getInt(ReadLogsQuery.DELETED) == 1;
				}
			}
		} finally {
			SyncUtils.close(c);
		}

		return log;
	}

	public static boolean insert(ContentProviderClient client, ContentValues cv) throws RemoteException {
		return client.insert(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), cv) != null;
	}

	/**
	 * Clears only the dirty flag of the matching log and leaves readlog_deleted alone; false when
	 * no row matched.
	 */
	public static boolean notDirty(ContentProviderClient client, String chapterUrlKey) throws RemoteException {

		ContentValues cv = new ContentValues();
		cv.put("readlog_dirty", 0);

		return client.update(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), cv,
				"chapterurl=?", new String[] { chapterUrlKey }) > 0;
	}

	public static boolean update(ContentProviderClient client, String chapterUrlKey, ContentValues cv)
			throws RemoteException {
		// cv is applied unchanged to rows whose chapterurl equals chapterUrlKey; true when at
		// least one row changed.
		return client.update(SyncProviderContract.ReadLogsSyncUris.getSyncUri(), cv,
				"chapterurl=?", new String[] { chapterUrlKey }) > 0;
	}

	@Override
	public ContentValues toCv(boolean onlyData) {
		ContentValues cv = new ContentValues();
		// url is always written; chapterurl, the key, is added only when onlyData is false. Both
		// flags go out as 0, so a stored log counts as synced and not deleted.
		cv.put("url", url);
		if (onlyData == false) {
			cv.put("chapterurl", chapterurl);
		}
		cv.put("scrolly", scrolly);
		cv.put("contentheight", contentheight);
		cv.put("contentlen", contentlen);
		cv.put("cloudId", cloudId);
		cv.put("timestamp", timestamp);
		cv.put("readlog_dirty", 0);
		cv.put("readlog_deleted", 0);
		return cv;
	}

	private interface ReadLogsQuery {

		/**
		 * The order here must agree with the index constants below, which every cursor read uses.
		 */
		String[] PROJECTION = { "url", "chapterurl", "scrolly", "contentheight",
				"contentlen", "cloudId", "timestamp", "readlog_deleted" };
		int URL = 0;
		int CHAPTER_URL = 1;
		int SCROLLY = 2;
		int CONTENT_HEIGHT = 3;
		int CONTENT_LEN = 4;
		int CLOUD_ID = 5;
		int TIMESTAMP = 6;
		int DELETED = 7;

	}

}
