package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import drivestub.DriveServer;

/**
 * Starts the app in its host, Robolectric, and plays the main app's part: signs in through
 * MainActivity, sends a sync of all items and prints what came back and what is on Drive. Not a
 * test: it asserts nothing. Run: mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppRun extends AgentTestBase {

    @Test
    public void start() throws Exception {
        // The Drive stub must be up before the sync runs; its paths are printed at the end.
        DriveServer drive = DriveServer.start();
        newDevice();
        // One row for each table, so every item number sent below has something to upload.
        insert("sites", "host", "example.com", "name", "Example", "url", "https://example.com");
        insert("fav_categories", "cat_id", "c1", "name", "Novels", "timestamp", 1);
        insert("favorites", "host", "example.com", "name", "A Book", "url", "https://example.com/book",
                "lastchapterurl", "https://example.com/book/3", "cat_id", "c1", "timestamp", 1);
        insert("bookmarks", "markId", 1, "bookmark_host", "example.com", "url", "https://example.com/book/2",
                "desc", "a good part", "timestamp", 1);
        insert("readlogs", "url", "https://example.com/book", "chapterurl", "https://example.com/book/3",
                "scrolly", 120, "timestamp", 1);

        // Signed in first; a sync with no account signed in reports 8001 instead.
        ShadowActivity activity = chooseAccount(Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        System.out.println("Sign-in result: " + describe(activity.getResultIntent().getExtras()));

        // Stores the items and runs a full sync of all four at once.
        run(syncAll("11,12,13,14", true, true));
        for (Intent intent : toMainApp()) {
            System.out.println("To the main app: command " + intent.getIntExtra(PREFIX + "sync_cmd", 0)
                    + " " + describe(extra(intent)));
        }
        for (String path : drive.paths()) {
            System.out.println("On Drive: " + path);
        }
    }

    /**
     * A null bundle prints as "{ }".
     */
    static String describe(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                text.append(' ').append(key).append('=').append(bundle.get(key));
            }
        }
        return text.append(" }").toString();
    }
}
