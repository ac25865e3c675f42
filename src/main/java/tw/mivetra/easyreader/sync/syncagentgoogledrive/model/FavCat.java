/*
 * Reads and writes favourite-category rows keyed by cat_id, through a ContentProviderClient on the
 * favourite-category sync URI. Each row carries favcat_dirty and favcat_deleted flags. getDirty
 * and getFavCats(false) find rows changed locally, notDirty clears one row's flag, and
 * cleanDeletedAndDirty purges soft-deleted rows and clears the remaining dirty flags after a pass.
 * toCv builds the ContentValues for insert or update.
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

public class FavCat extends SyncModel {

	public String cat_id = null;
	public String name = null;
	public String cloudId = null;
	public long timestamp = 0;
	/**
	 * Filled from favcat_deleted; being transient, Gson leaves it out of toJson output.
	 */
	public transient boolean deleted = false;

	/**
	 * Soft-deleted rows are removed for good first, then every remaining dirty row is marked
	 * clean; neither call reports how many rows changed.
	 */
	public static void cleanDeletedAndDirty(ContentProviderClient provider) throws RemoteException {
		// favcat delete
		provider.delete(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), "favcat_deleted=1", null);

		// favcat dirty
		ContentValues cv = new ContentValues();
		cv.put("favcat_dirty", 0);
		provider.update(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), cv, "favcat_dirty=1", null);

	}

	public static void delete(ContentProviderClient client, String catId) throws RemoteException {
		// Hard delete of the rows with this cat_id, whatever their flags.
		client.delete(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), "cat_id=?", new String[] { catId });
	}

	public static void deleteAll(ContentProviderClient client, String... catIds) throws OperationApplicationException,
			RemoteException {

		// With no ids nothing is sent; otherwise each id becomes its own delete operation inside
		// one applyBatch call.
		if (catIds.length == 0) {
			return;
		}

		Uri uri = SyncProviderContract.FavCategoriesSyncUris.getSyncUri();
		ArrayList<ContentProviderOperation> scripts = new ArrayList<ContentProviderOperation>(catIds.length + 1);

		for (String catId : catIds) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
			builder.withSelection("cat_id=?", new String[] { catId });
			scripts.add(builder.build());
		}

		client.applyBatch(scripts);

	}

	public static int getDirty(ContentProviderClient client) throws RemoteException {
		Cursor c = null;
		int count = 0;
		try {
			// The selection limits count() to dirty rows, so the one result row holds their
			// number, e.g. 3 when three categories changed; a null cursor or no row leaves 0.
			c = client.query(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(),
					new String[] { "count(favcat_dirty)" }, "favcat_dirty=1", null, null);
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
	 * With includeDeleted false, rows with favcat_deleted=1 are filtered out, so null can mean either
	 * absent or soft-deleted. Only the first matching row is read.
	 */
	public static FavCat getFavCat(ContentProviderClient client, String catIdKey, boolean includeDeleted)
			throws RemoteException {
		String selection = "cat_id=?";

		if (includeDeleted == false) {
			selection += " AND favcat_deleted=0";
		}

		FavCat cat = null;
		Cursor c = client.query(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), FavCatsQuery.PROJECTION,
				selection, new String[] { catIdKey }, null);

		try {
			if (c != null) {
				c.getCount();
				if (c.moveToNext()) {
					cat = new FavCat();
					// Column positions follow PROJECTION order: cat_id, name, cloudId, timestamp,
					// favcat_deleted.
					cat.cat_id = c.getString(0);
					cat.name = c.getString(1);
					cat.cloudId = c.getString(2);
					cat.timestamp = c.getLong(3);
					cat.deleted = c.getInt(4) == 1;
				}
			}
		} finally {
			SyncUtils.close(c);
		}

		return cat;
	}

	/**
	 * all true returns every row, deleted ones included; false returns only rows with
	 * favcat_dirty=1.
	 */
	public static List<FavCat> getFavCats(ContentProviderClient client, boolean all) throws RemoteException {

		List<FavCat> cats = new ArrayList<FavCat>();
		Cursor cursor = client.query(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), FavCatsQuery.PROJECTION,
				all ? null : "favcat_dirty=1", null, null);

		try {
			if (cursor != null) {
				cursor.getCount();
				// Each row becomes a new FavCat, read with the same positional columns as
				// getFavCat.
				while (cursor.moveToNext() && cursor.isClosed() == false) {
					FavCat cat = new FavCat();
					cat.cat_id = cursor.getString(0);
					cat.name = cursor.getString(1);
					cat.cloudId = cursor.getString(2);
					cat.timestamp = cursor.getLong(3);
					cat.deleted = cursor.getInt(4) == 1;
					cats.add(cat);
				}
			}
		} finally {
			SyncUtils.close(cursor);
		}

		return cats;
	}

	public static boolean insert(ContentProviderClient client, ContentValues cv) throws RemoteException {
		return client.insert(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), cv) != null;
	}

	public static boolean notDirty(ContentProviderClient client, String catIdKey) throws RemoteException {
		ContentValues cv = new ContentValues();
		cv.put("favcat_dirty", 0);

		return client.update(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), cv, "cat_id=?",
				new String[] { catIdKey }) > 0;
	}

	public static boolean update(ContentProviderClient client, String catIdKey, ContentValues cv)
			throws RemoteException {
		// Removes cat_id from the caller's ContentValues, so rows are matched by catIdKey and
		// their key column is not rewritten; toCv(false) output can be passed here.
		cv.remove("cat_id");
		return client.update(SyncProviderContract.FavCategoriesSyncUris.getSyncUri(), cv, "cat_id=?", new String[] { catIdKey }) > 0;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof FavCat) == false) {
			return false;
		}

		FavCat another = (FavCat) obj;
		boolean equals = false;

		// Equal only when both cat_ids are non-null and match; a null cat_id on either side gives
		// false, and no other field is compared.
		if (this.cat_id != null && another.cat_id != null) {
			equals = another.cat_id.equals(this.cat_id);
		}

		return equals;
	}

	@Override
	public ContentValues toCv(boolean onlyData) {
		ContentValues cv = new ContentValues();

		// onlyData true leaves the key out, e.g. toCv(true) yields name, cloudId, timestamp,
		// favcat_dirty=0, favcat_deleted=0; both flags go out as 0 so the written row counts as
		// clean and live.
		if (onlyData == false) {
			cv.put("cat_id", this.cat_id);
		}

		cv.put("name", this.name);
		cv.put("cloudId", this.cloudId);
		cv.put("timestamp", this.timestamp);
		cv.put("favcat_dirty", 0);
		cv.put("favcat_deleted", 0);

		return cv;
	}

	private interface FavCatsQuery {
		/**
		 * This column order fixes the cursor indices read in getFavCat and getFavCats.
		 */
		String[] PROJECTION = { "cat_id", "name", "cloudId", "timestamp", "favcat_deleted" };
		int CAT_ID = 0;
		int NAME = 1;
		int CLOUD_ID = 2;
		int TIMESTAMP = 3;
		int DELETED = 4;
	}

}
