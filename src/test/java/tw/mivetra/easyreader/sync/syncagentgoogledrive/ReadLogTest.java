/*
 * Checks that reading progress logged on one device reaches another through the in-memory Drive
 * server. After syncing, device b should hold only the log of each favourite's last chapter. A
 * deletion made on device a must then vanish from b. A changed log whose Drive file has an
 * unparsable description must rewrite just that file, leaving its folder and sibling file in
 * place.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import drivestub.DriveServer;

public class ReadLogTest extends AgentTestBase {
    static final String BOOK = "https://example.com/book";

    void readLog(String book, String chapter, int scrolly, int timestamp) {
        insert("readlogs", "url", BOOK + book, "chapterurl", BOOK + book + "/" + chapter,
                "scrolly", scrolly, "timestamp", timestamp);
    }

    void favourite(String book, String lastChapter) {
        insert("favorites", "url", BOOK + book, "lastchapterurl", BOOK + book + "/" + lastChapter,
                "fav_dirty", 0);
    }

    @Test
    public void progressOfEveryChangedFavouriteAndDeletesReachTheOtherDevice() throws Exception {
        DriveServer drive = DriveServer.start();
        signIn(ACCOUNT);
        Device a = newDevice();
        favourite("0", "1");
        favourite("1", "1");
        favourite("2", "old");
        readLog("0", "1", 10, 100);
        readLog("1", "1", 11, 100);
        readLog("2", "old", 5, 100);
        run(command(1004));
        // Book 2 now points at chapter 1 instead of "old", so its Drive folder ends up with a file
        // for each of the two chapters.
        update("favorites", "url='" + BOOK + "2'", "lastchapterurl", BOOK + "2/1");
        readLog("2", "1", 12, 100);
        run(command(1004));
        // The Drive server compares modifiedTime queries in whole seconds, so waiting over a
        // second puts later changes in a later second than these.
        Thread.sleep(1100);

        // book 0 comes first: its folder changed, but not the file of the chapter this device read last
        Device b = newDevice();
        // Expected on b: book 1 at chapter 1 gives scrolly 11 and book 2 at chapter 1 gives 12.
        // Book 0 at chapter 9 gives nothing, and neither does book 2's "old" log of 5.
        favourite("0", "9");
        favourite("1", "1");
        favourite("2", "1");
        sync("13");
        assertEquals(Arrays.asList("11", "12"), column("readlogs", "scrolly", null));

        use(a);
        // The row is marked dirty and deleted with timestamp 200, above the 100 it was logged
        // with.
        update("readlogs", "chapterurl='" + BOOK + "1/1'", "timestamp", 200, "readlog_dirty", 1, "readlog_deleted", 1);
        run(command(1004));
        Thread.sleep(1100);
        use(b);
        run(syncAll(null, false, false));
        assertEquals(Collections.singletonList("12"), column("readlogs", "scrolly", null));

        // a chapter file whose description does not parse is replaced, and only that file
        String folder = "EasyReaderV2/readlogs/example.com%2Fbook2";
        String folderId = drive.find(folder).id;
        drive.find(folder + "/example.com%2Fbook2%2F1").description = "corrupt";
        use(a);
        update("readlogs", "chapterurl='" + BOOK + "2/1'", "scrolly", 13, "timestamp", 300, "readlog_dirty", 1);
        run(command(1004));
        assertEquals(folderId, drive.find(folder).id);
        assertNotNull(drive.find(folder + "/example.com%2Fbook2%2Fold"));
        String description = URLDecoder.decode(drive.find(folder + "/example.com%2Fbook2%2F1").description, "utf8");
        assertTrue(description, description.contains("~!@#") && description.contains("\"scrolly\":13"));
    }
}
