/*
 * Launches over saved content from version 15, older than the app's 16, so onCreate shows the
 * downloader and it goes straight to fetching updates. Tests check the final dialog, the file on
 * the card, and whether lastcheck was rewritten to 16 or left alone.
 */
package com.fenrenia.theodyssey;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final Device device = new Device();

    /** The content of version 15 on the SD card, its clipboard.png older than the server's. */
    private static File olderInstall() throws Exception {
        File installed = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/images/clipboard.png");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), "clipboard".getBytes("UTF-8"));
        // Version field 15 is below 16 and a licence id is saved, which is what starts an update.
        Device.preferences().edit().putString("lastcheck", "3|1|15|").putInt("licenseID", 7).commit();
        return installed;
    }

    @Test
    public void anOlderInstallFetchesTheNewerFiles() throws Exception {
        new File(device.content, "images").mkdirs();
        Files.write(new File(device.content, "images/clipboard.png").toPath(), "new clipboard".getBytes("UTF-8"));
        File installed = olderInstall();
        device.launch("wifi", true);
        assertEquals("UPDATES FINISHED", device.title());
        // The downloader writes to the same card folder the older install used.
        assertEquals(installed.getPath(), FenreniaDownloader.externalpath + "/data/images/clipboard.png");
        assertEquals("new clipboard", new String(Files.readAllBytes(installed.toPath()), "UTF-8"));
        // Only a finished update saves the new version.
        assertEquals("3|1|16|", Device.preferences().getString("lastcheck", ""));
    }

    @Test
    public void anUpdateThatTheServerLacksCannotBeDownloaded() throws Exception {
        // The server folder is empty here, so the newer file cannot be fetched.
        olderInstall();
        device.launch("wifi", true);
        assertEquals("CANNOT DOWNLOAD FILE", device.title());
        // A failed update keeps the old version, so the next launch tries again.
        assertEquals("3|1|15|", Device.preferences().getString("lastcheck", ""));
    }

    @Test
    public void anUpdateWithoutALicenceIdIsABrokenInstall() {
        Device.preferences().edit().putString("lastcheck", "3|1|15|").commit();
        device.launch("wifi", true);
        // State 206 is reached when an update has no saved licence id.
        assertEquals(206, FenreniaDownloader.State);
        assertEquals("ERROR", device.title());
    }
}
