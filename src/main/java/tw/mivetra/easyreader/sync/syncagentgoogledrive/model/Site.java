/*
 * Reads and writes site rows keyed by host through a ContentProviderClient on the site sync URI.
 * The site_dirty and site_deleted flags mark local changes and soft deletes: getDirty counts dirty
 * rows, getSites lists them or all rows, and notDirty clears one row's flag. cleanDeletedAndDirty
 * purges deleted rows and clears the rest after a pass. getSite only tells whether a host has a
 * row and whether it is soft-deleted.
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

public class Site extends SyncModel {

	public String host = null;
	public String name = null;
	public String url = null;
	public String file = null;
	public String cloudId = null;
	/**
	 * Filled from site_deleted; being transient, Gson leaves it out of toJson output.
	 */
	public transient boolean deleted = false;

	/**
	 * Soft-deleted sites are removed for good, then every remaining dirty site is marked clean.
	 */
	public static void cleanDeletedAndDirty(ContentProviderClient provider) throws RemoteException {
		// site delete
		provider.delete(SyncProviderContract.SitesSyncUris.getSyncUri(), "site_deleted=1", null);

		// site dirty
		ContentValues cv = new ContentValues();
		cv.put("site_dirty", 0);
		provider.update(SyncProviderContract.SitesSyncUris.getSyncUri(), cv, "site_dirty=1", null);

	}

	public static void delete(ContentProviderClient client, String siteHostKey) throws RemoteException {
		client.delete(SyncProviderContract.SitesSyncUris.getSyncUri(), "host=?", new String[] { siteHostKey });
	}

	public static void deleteAll(ContentProviderClient client, String... siteHostKeys)
			throws OperationApplicationException, RemoteException {
		// With no hosts nothing is sent; otherwise each host becomes its own delete operation
		// inside one applyBatch call.
		if (siteHostKeys.length == 0) {
			return;
		}

		Uri uri = SyncProviderContract.SitesSyncUris.getSyncUri();
		ArrayList<ContentProviderOperation> scripts = new ArrayList<ContentProviderOperation>(siteHostKeys.length + 1);

		for (String host : siteHostKeys) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
			builder.withSelection("host=?", new String[] { host });
			scripts.add(builder.build());
		}

		client.applyBatch(scripts);
	}

	public static int getDirty(ContentProviderClient client) throws RemoteException {
		Cursor c = null;
		int count = 0;

		try {
			// count() over the dirty selection gives the number of dirty sites; a null cursor or
			// no row returns 0.
			c = client.query(SyncProviderContract.SitesSyncUris.getSyncUri(), new String[] { "count(site_dirty)" },
					"site_dirty=1", null, null);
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

	public static Site getSite(ContentProviderClient client, String siteHostKey) throws RemoteException {
		Site site = null;
		// Only site_deleted is fetched, so the returned Site has deleted set and every other field
		// null; null means the host has no row.
		Cursor c = client.query(SyncProviderContract.SitesSyncUris.getSyncUri(), new String[] { "site_deleted" }, "host=?",
				new String[] { siteHostKey }, null);

		try {
			if (c != null) {
				c.getCount();
				if (c.moveToNext()) {
					site = new Site();
					site.deleted = c.getInt(0) == 1;
				}
			}
		} finally {
			SyncUtils.close(c);
		}

		return site;
	}

	/**
	 * all true returns all rows, deleted included; false returns only rows with
	 * site_dirty=1.
	 */
	public static List<Site> getSites(ContentProviderClient client, boolean all) throws RemoteException {

		List<Site> sites = new ArrayList<Site>();
		Cursor cursor = client.query(SyncProviderContract.SitesSyncUris.getSyncUri(), SitesQuery.PROJECTION,
				all ? null : "site_dirty=1", null, null);

		try {
			if (cursor != null) {
				cursor.getCount();
				// Fields are read through SitesQuery positions, which follow PROJECTION order.
				while (cursor.moveToNext() && cursor.isClosed() == false) {
					Site site = new Site();
					site.host = cursor.getString(SitesQuery.HOST);
					site.name = cursor.getString(SitesQuery.NAME);
					site.url = cursor.getString(SitesQuery.URL);
					site.file = cursor.getString(SitesQuery.FILE);
					site.cloudId = cursor.getString(SitesQuery.CLOUD_ID);
					site.deleted = cursor.getInt(SitesQuery.DELETED) == 1;
					sites.add(site);
				}
			}
		} finally {
			SyncUtils.close(cursor);
		}

		return sites;
	}

	public static boolean insert(ContentProviderClient client, ContentValues cv) throws RemoteException {
		// A null Uri from the provider is reported as failure.
		Uri uri = client.insert(SyncProviderContract.SitesSyncUris.getSyncUri(), cv);
		return uri != null;
	}

	public static boolean notDirty(ContentProviderClient client, String siteHostKey) throws RemoteException {

		ContentValues cv = new ContentValues();
		cv.put("site_dirty", 0);

		// True when at least one row with this host had its dirty flag cleared.
		return client.update(SyncProviderContract.SitesSyncUris.getSyncUri(), cv, "host=?", new String[] { siteHostKey }) > 0;

	}

	public static boolean update(ContentProviderClient client, String siteHostKey, ContentValues cv)
			throws RemoteException {
		return client.update(SyncProviderContract.SitesSyncUris.getSyncUri(), cv, "host=?", new String[] { siteHostKey }) > 0;

	}

	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof Site) == false) {
			return false;
		}

		Site another = (Site) obj;
		boolean equals = false;

		// Equal only when both hosts are non-null and match; a null host on either side gives
		// false.
		if (another.host != null && this.host != null) {
			equals = another.host.equals(this.host);
		}

		return equals;
	}

	/**
	 * Follows equals: the host's hash, 0 for a null host.
	 */
	@Override
	public int hashCode() {
		return host == null ? 0 : host.hashCode();
	}

	@Override
	public ContentValues toCv(boolean onlyData) {
		ContentValues cv = new ContentValues();
		// onlyData true leaves the host key out; both flags go out as 0, so the written row counts
		// as synced and live.
		if (onlyData == false) {
			cv.put("host", this.host);
		}
		cv.put("name", this.name);
		cv.put("url", this.url);
		cv.put("file", this.file);
		cv.put("cloudId", this.cloudId);
		cv.put("site_dirty", 0);
		cv.put("site_deleted", 0);
		return cv;
	}

	private interface SitesQuery {

		String[] PROJECTION = { "host", "name", "url", "file", "cloudId", "site_deleted" };

		int HOST = 0;
		int NAME = 1;
		int URL = 2;
		int FILE = 3;
		int CLOUD_ID = 4;
		int DELETED = 5;
	}

}
