/*
 * Round-trips the five row kinds (sites, favourite categories, favourites, bookmarks and read
 * logs) through a stub Drive server started before each test, mostly with several simulated
 * devices: one pushes rows, then a new device pulls them. Checks the file paths under
 * EasyReaderV2, dirty flags cleared after upload, edits and deletes reaching the other device, the
 * up-only and down-only options, reset emptying Drive, a ten-minute retry when Drive is down, and
 * the errors reported when access is withdrawn or nobody is signed in. Devices share the one
 * server, so what one uploads is there for the next.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Before;
import org.junit.Test;

import drivestub.DriveServer;

public class DriveSyncTest extends AgentTestBase {
    static final String BOOK = "https://example.com/book";
    DriveServer drive;

    @Before
    public void driveAndAccount() throws Exception {
        drive = DriveServer.start();
        signIn(ACCOUNT);
    }

    /**
     * A URL as the agent names its file: without the scheme, URL-encoded.
     */
    static String enc(String url) throws Exception {
        return URLEncoder.encode(url.replaceFirst("^https?://", ""), "utf8");
    }

    /**
     * The other device pulls only what was written at least a second before it starts.
     */
    static void aSecondLater() throws InterruptedException {
        // 1100 ms rather than 1000 leaves a margin over the full second.
        Thread.sleep(1100);
    }

    void addRows(String n) {
        // Rows for one n belong together: favourite BOOK+n sits in category cn, its bookmark is on
        // chapter 1 and its read log on chapter 2, all with timestamp 100 so later edits at 200
        // are newer.
        insert("sites", "host", "site" + n + ".com", "name", "Site " + n, "url", "https://site" + n + ".com");
        insert("fav_categories", "cat_id", "c" + n, "name", "Cat " + n, "timestamp", 100);
        insert("favorites", "host", "example.com", "name", "Book " + n, "url", BOOK + n,
                "lastchapterurl", BOOK + n + "/2", "cat_id", "c" + n, "timestamp", 100);
        insert("bookmarks", "markId", n, "bookmark_host", "example.com", "url", BOOK + n + "/1",
                "desc", "Mark " + n, "timestamp", 100);
        insert("readlogs", "url", BOOK + n, "chapterurl", BOOK + n + "/2", "scrolly", 40, "timestamp", 100);
    }

    List<String> values(String table, String column) {
        List<String> values = column(table, column, null);
        // Sorted because the tests compare contents, not the provider's row order.
        Collections.sort(values);
        return values;
    }

    @Test
    public void eachKindGoesUpAndAnotherDevicePullsItAll() throws Exception {
        newDevice();
        addRows("1");
        run(syncAll("11,12,13,14", true, false));
        // Storing the items alone uploads nothing.
        assertEquals(Collections.emptyList(), drive.paths());
        // After these four commands all five kinds are on Drive.
        for (int cmd : new int[]{1001, 1002, 1003, 1004}) {
            run(command(cmd));
        }
        assertNotNull(drive.find("EasyReaderV2/sites/site1.com"));
        assertNotNull(drive.find("EasyReaderV2/favcats/c1"));
        assertNotNull(drive.find("EasyReaderV2/favs/" + enc(BOOK + "1")));
        // A bookmark's path is its host, then its encoded URL, then its markId.
        assertNotNull(drive.find("EasyReaderV2/bookmarks/example.com/" + enc(BOOK + "1/1") + "/1"));
        assertNotNull(drive.find("EasyReaderV2/readlogs/" + enc(BOOK + "1") + "/" + enc(BOOK + "1/2")));
        for (String[] flag : new String[][]{{"sites", "site_dirty"}, {"fav_categories", "favcat_dirty"},
                {"favorites", "fav_dirty"}, {"bookmarks", "bookmark_dirty"}, {"readlogs", "readlog_dirty"}}) {
            // Each table has one row, and its dirty flag is back to "0" after the upload.
            assertEquals(flag[0], Collections.singletonList("0"), values(flag[0], flag[1]));
        }

        aSecondLater();
        // The new device starts with empty settings, so its last-sync time is 0 and it pulls
        // everything on Drive.
        newDevice();
        long before = System.currentTimeMillis();
        sync("11,12,13,14");
        assertEquals(Arrays.asList("Site 1"), values("sites", "name"));
        assertEquals(Arrays.asList("Cat 1"), values("fav_categories", "name"));
        assertEquals(Arrays.asList("c1"), values("favorites", "cat_id"));
        assertEquals(Arrays.asList("Mark 1"), values("bookmarks", "desc"));
        assertEquals(Arrays.asList("40"), values("readlogs", "scrolly"));

        long last = SyncUtils.getLastSyncTime(app);
        assertTrue(last >= before);
        long next = alarms().peekNextScheduledAlarm().triggerAtTime;
        // A full sync also sets the next alarm one hour (3,600,000 ms) ahead.
        assertTrue(next >= before + 3600000L && next <= System.currentTimeMillis() + 3600000L);
        List<Intent> got = toMainApp();
        // The status is the second-to-last broadcast; the last is the 9999 error report.
        Intent status = got.get(got.size() - 2);
        assertEquals(1007, status.getIntExtra(PREFIX + "sync_cmd", 0));
        assertFalse(extra(status).getBoolean(PREFIX + "sync_running", true));
        // The status reports the same time the sync saved as its last sync.
        assertEquals(last, extra(status).getLong(PREFIX + "sync_timestamp"));
        assertTrue(lastErrors().isEmpty());
    }

    @Test
    public void editsAndDeletesReachTheOtherDevice() throws Exception {
        Device a = newDevice();
        addRows("1");
        addRows("2");
        sync("11,12,13,14");
        aSecondLater();
        Device b = newDevice();
        sync("11,12,13,14");
        assertEquals(Arrays.asList("Book 1", "Book 2"), values("favorites", "name"));

        // Back on device A, with its settings restored.
        use(a);
        // Edits carry timestamp 200, newer than the 100 the rows were made with, and set the dirty
        // flag so they are pushed.
        update("fav_categories", "cat_id='c1'", "name", "Cat 1 renamed", "timestamp", 200, "favcat_dirty", 1);
        update("favorites", "url='" + BOOK + "1'", "name", "Book 1 renamed", "timestamp", 200, "fav_dirty", 1);
        update("bookmarks", "markId=1", "desc", "Mark 1 edited", "timestamp", 200, "bookmark_dirty", 1);
        update("fav_categories", "cat_id='c2'", "timestamp", 200, "favcat_dirty", 1, "favcat_deleted", 1);
        update("favorites", "url='" + BOOK + "2'", "timestamp", 200, "fav_dirty", 1, "fav_deleted", 1);
        // The site deletion changes no timestamp, only the dirty and deleted flags.
        update("sites", "host='site2.com'", "site_dirty", 1, "site_deleted", 1);
        update("bookmarks", "markId=2", "timestamp", 200, "bookmark_dirty", 1, "bookmark_deleted", 1);
        run(command(1005));
        run(command(1002));
        run(command(1001));
        run(command(1003));
        aSecondLater();

        use(b);
        // B's stored items decide what the alarm-form sync pulls.
        run(syncAll(null, false, false));
        assertEquals(Arrays.asList("Cat 1 renamed"), values("fav_categories", "name"));
        assertEquals(Arrays.asList("Book 1 renamed"), values("favorites", "name"));
        // site2.com, deleted on A, is gone from B.
        assertEquals(Arrays.asList("site1.com"), values("sites", "host"));
        assertEquals(Arrays.asList("Mark 1 edited"), values("bookmarks", "desc"));
    }

    @Test
    public void upOnlyAndDownOnlyLeaveTheOtherWayAlone() throws Exception {
        newDevice();
        insert("sites", "host", "remote.com");
        // The first device keeps the default option 0, so remote.com is uploaded.
        run(command(1001));
        aSecondLater();

        newDevice();
        run(command(1010).putExtra(PREFIX + "sync_option", 1));
        insert("sites", "host", "up.com");
        run(command(1001));
        // With option 1 the sync uploads up.com but does not pull remote.com.
        assertEquals(Arrays.asList("up.com"), values("sites", "host"));
        aSecondLater();

        newDevice();
        run(command(1010).putExtra(PREFIX + "sync_option", 2));
        insert("sites", "host", "down.com");
        sync("14");
        // With option 2 both rows on Drive are pulled, while down.com stays local.
        assertEquals(Arrays.asList("down.com", "remote.com", "up.com"), values("sites", "host"));
        assertEquals(Arrays.asList("0", "0", "0"), values("sites", "site_dirty"));
        assertNotNull(drive.find("EasyReaderV2/sites/up.com"));
        // down.com ends with site_dirty 0 yet is not on Drive.
        assertNull(drive.find("EasyReaderV2/sites/down.com"));
    }

    @Test
    public void resetDeletesTheCloudCopy() throws Exception {
        newDevice();
        addRows("1");
        sync("11,12,13,14");
        assertTrue(SyncUtils.getLastSyncTime(app) > 0);

        run(command(1006));
        // Command 1006 leaves Drive empty, echoes 1006 to the main app and resets the last-sync
        // time to 0.
        assertEquals(Collections.emptyList(), drive.paths());
        boolean reset = false;
        for (Intent i : toMainApp()) {
            reset |= i.getIntExtra(PREFIX + "sync_cmd", 0) == 1006;
        }
        assertTrue(reset);
        assertEquals(0, SyncUtils.getLastSyncTime(app));
    }

    @Test
    public void unreachableDriveRetriesInTenMinutes() throws Exception {
        newDevice();
        run(syncAll("14", true, false));
        DriveServer.stop();
        insert("sites", "host", "site1.com");
        long before = System.currentTimeMillis();
        run(command(1001));

        assertEquals(8008, lastErrors().getInt(".sync_err_code"));
        long retry = alarms().peekNextScheduledAlarm().triggerAtTime;
        // The retry alarm is ten minutes (600,000 ms) after the failed run, bounded by the clock
        // before and after it.
        assertTrue(retry >= before + 600000L && retry <= System.currentTimeMillis() + 600000L);
    }

    /**
     * The app's access withdrawn on the Google account's own page, the account still signed in.
     */
    @Test
    public void withdrawnAccessStopsSyncing() throws Exception {
        newDevice();
        insert("sites", "host", "site1.com");
        sync("14");
        // Access is withdrawn while the account stays signed in.
        GoogleAuthUtil.withdrawAccess(app, ACCOUNT);
        insert("sites", "host", "site2.com");
        run(syncAll(null, false, false));

        assertEquals(8006, lastErrors().getInt(".sync_err_code"));
        // Withdrawn access switches syncing off: items forgotten and no alarm left.
        assertNull(SyncUtils.getSyncItems(app));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * A sync before anyone signs in reports 8001; later syncs go to the account signed in now.
     */
    @Test
    public void syncsUseTheAccountSignedInNow() throws Exception {
        newDevice();
        signOut();
        insert("sites", "host", "site1.com");
        run(syncAll("14", true, true));
        // Nobody is signed in yet, so the sync reports 8001 and uploads nothing.
        assertEquals(8001, lastErrors().getInt(".sync_err_code"));

        signIn("first@example.com");
        run(syncAll("14", true, true));
        // The same sync succeeds once an account signs in.
        assertNotNull(drive.find("EasyReaderV2/sites/site1.com"));
        assertTrue(lastErrors().isEmpty());

        signOut();
        signIn("second@example.com");
        insert("sites", "host", "site2.com");
        run(syncAll("14", true, true));
        // After switching accounts, the new site still reaches Drive without errors.
        assertNotNull(drive.find("EasyReaderV2/sites/site2.com"));
        assertTrue(lastErrors().isEmpty());
    }
}
