/*
 * Checks the App class the test host builds: after its onCreate with external storage mounted, a
 * line logged through SLF4J lands in googledrivesync.log under the app's external logs folder, and
 * a plainly set-up MainActivity shows a FrameLayout as its content's first child and has a support
 * action bar.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.slf4j.LoggerFactory;

public class AppTest extends AgentTestBase {

    @Test
    public void appLogsToItsFileAndTheActivityShowsItsLayout() throws Exception {
        assertTrue(app instanceof App);
        // Storage is marked mounted before onCreate is called again, so the app's log setup sees
        // an external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.onCreate();
        LoggerFactory.getLogger("AppTest").info("logging works");

        File log = new File(app.getExternalFilesDir("logs"), "googledrivesync.log");
        // The logger name and message both appear in the written line, as "AppTest - logging
        // works".
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("AppTest - logging works"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
        assertNotNull(activity.getSupportActionBar());
    }
}
