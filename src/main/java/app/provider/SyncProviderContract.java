package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SyncProviderContract {

    /**
     * Every table URI below is derived from this one, so changing the authority moves all of them
     * at once.
     */
    public static final Uri contentUri = new Uri.Builder()
            .scheme("content")
            .authority("tw.mivetra.easyreader.provider.MyProvider")
            .build();

    public static class FavoritesSyncUris implements BaseColumns {
        private static final Uri uri = contentUri.buildUpon().appendPath("favorites").build();

        public static Uri getSyncUri() {
            return uri.buildUpon().appendPath("sync").build();
        }
    }

    public static class ReadLogsSyncUris {
        private static final Uri uri = contentUri.buildUpon().appendPath("readlogs").build();

        public static Uri getSyncUri() {
            return uri.buildUpon().appendPath("sync").build();
        }
    }

    public static class FavCategoriesSyncUris {
        private static final Uri uri = contentUri.buildUpon().appendPath("fav_categories").build();

        public static Uri getSyncUri() {
            return uri.buildUpon().appendPath("sync").build();
        }
    }

    public static class SitesSyncUris {
        private static final Uri uri = contentUri.buildUpon().appendPath("sites").build();

        public static Uri getSyncUri() {
            return uri.buildUpon().appendPath("sync").build();
        }
    }

    public static class BookmarksSyncUris {
        private static final Uri uri = contentUri.buildUpon().appendPath("bookmarks").build();

        public static Uri getSyncUri() {
            return uri.buildUpon().appendPath("sync").build();
        }
    }
}
