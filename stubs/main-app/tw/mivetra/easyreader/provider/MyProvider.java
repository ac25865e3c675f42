/*
 * Replacement for the main reader app's ContentProvider (another program, not part of this one):
 * one SQLite table tbl_<path> for each sync URI content://<authority>/<path>/sync, with the
 * columns the sync models read and write plus their dirty and deleted flags. Each instance keeps
 * its own in-memory database, so a new instance is a new device.
 */
package tw.mivetra.easyreader.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MyProvider extends ContentProvider {
    private static final String[] TABLES = {
            "tbl_favorites (host TEXT, name TEXT, url TEXT, lastchaptername TEXT, lastchapterurl TEXT,"
                    + " tag TEXT, fav_author TEXT, cat_id TEXT, updated INTEGER DEFAULT 0,"
                    + " subscribed INTEGER DEFAULT 1, completed INTEGER DEFAULT 0, clickcount INTEGER DEFAULT 0,"
                    + " cloudId TEXT, added_time INTEGER DEFAULT 0, fav_recent INTEGER DEFAULT 0,"
                    + " timestamp INTEGER DEFAULT 0, fav_alias TEXT,"
                    + " fav_dirty INTEGER DEFAULT 1, fav_deleted INTEGER DEFAULT 0)",
            "tbl_fav_categories (cat_id TEXT, name TEXT, cloudId TEXT, timestamp INTEGER DEFAULT 0,"
                    + " favcat_dirty INTEGER DEFAULT 1, favcat_deleted INTEGER DEFAULT 0)",
            "tbl_sites (host TEXT, name TEXT, url TEXT, file TEXT, cloudId TEXT,"
                    + " site_dirty INTEGER DEFAULT 1, site_deleted INTEGER DEFAULT 0)",
            "tbl_bookmarks (markId INTEGER, bookmark_host TEXT, bookmark_name TEXT, url TEXT, desc TEXT,"
                    + " bookmark_chapteridx INTEGER DEFAULT -1, chaptername TEXT, chapterurl TEXT,"
                    + " scrolly INTEGER DEFAULT 0, contentheight INTEGER DEFAULT 0, contentlen INTEGER DEFAULT 0,"
                    + " percent INTEGER DEFAULT 0, cloudId TEXT, bookmark_addtime INTEGER DEFAULT 0,"
                    + " timestamp INTEGER DEFAULT 0, bookmark_dirty INTEGER DEFAULT 1, bookmark_deleted INTEGER DEFAULT 0)",
            "tbl_readlogs (url TEXT, chapterurl TEXT, scrolly INTEGER DEFAULT 0, contentheight INTEGER DEFAULT 0,"
                    + " contentlen INTEGER DEFAULT 0, cloudId TEXT, timestamp INTEGER DEFAULT 0,"
                    + " readlog_dirty INTEGER DEFAULT 1, readlog_deleted INTEGER DEFAULT 0)",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * content://authority/favorites/sync is tbl_favorites.
     */
    private static String table(Uri uri) {
        return "tbl_" + uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return (id == -1) ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
