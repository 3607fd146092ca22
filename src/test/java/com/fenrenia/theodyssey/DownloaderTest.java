/*
 * Launches the app in the states that lead to the downloader and follows it through its dialogs.
 * Tests check the server's recorded requests, users and errors, the saved preferences, and the
 * downloader's static State. A fresh install shows the download offer, registers and is refused a
 * licence. Content tests skip the licence check by setting State to 10 and forcing a redraw, and
 * error tests set their state the same way.
 */
package com.fenrenia.theodyssey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * The path prefix of every content file request on the server.
     */
    private static final String FILES = "/downloads/theodyssey/data3/data/";
    @Rule
    public final Device device = new Device();

    private void startDownload() {
        FenreniaDownloader.State = 10; // past the licence check
        // Marks the downloader dirty, so run draws it and it acts on the new state.
        device.downloader().doinvalidate();
        device.run();
    }

    @Test
    public void newDeviceIsRegisteredAndRefusedThenItsRecordIsAsked() {
        // No lastcheck is saved, so this first run shows the downloader.
        device.launch("wifi", true);
        assertEquals("DOWNLOAD AND PLAY", device.title());
        device.press("Download");
        // Registration sends the version code 16 as gv, and the first user gets licence id 1.
        assertEquals("16", device.server.users.get(0).get("gv"));
        assertEquals(1, Device.preferences().getInt("licenseID", 0));
        assertEquals("NO LICENSE FOUND", device.title());
        device.press("Buy it now");
        assertEquals("http://www.gamehost.example/paypal_theodyssey.php?1", device.pages.get(0));

        // The second launch keeps the saved licence id, so it asks for that record instead of
        // registering again.
        device.launch("wifi", true);
        device.press("Download");
        assertTrue(device.server.requests.contains("/get_user_theodyssey.php?id=1"));
        assertEquals(1, device.server.users.size());
        assertEquals("NO LICENSE FOUND", device.title());
        device.press("Contact Us");
        // Pages build up across launches, so this is the second one.
        assertEquals("http://www.studio.example/contact.asp", device.pages.get(1));
    }

    @Test
    public void mobileOnlyAsksFirstAndNoNetworkStops() {
        device.launch("mobile", true);
        device.press("Download");
        assertEquals("3G INTERNET", device.title());
        device.press("Yes");
        // Agreeing to use mobile data goes on to registration.
        assertEquals(1, device.server.users.size());

        device.launch("none", true);
        device.press("Download");
        assertEquals("INTERNET CONNECTION NOT FOUND", device.title());
    }

    @Test
    public void contentIsDownloadedThenChecked() throws Exception {
        device.fillContent();
        device.launch("wifi", true);
        startDownload();
        assertEquals("DOWNLOAD FINISHED", device.title());
        String[] folders = {"font", "images", "music", "sound"};
        for (String folder : folders) {
            for (String name : new File(device.content, folder).list()) {
                File file = new File(FenreniaDownloader.externalpath + "/data/" + folder + "/" + name);
                assertEquals(name, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                // the download asks for the length and the file, the check for the length again
                assertEquals(3, Collections.frequency(device.server.requests, FILES + folder + "/" + name));
            }
        }
        // Only a finished check saves lastcheck, with the current version 16.
        assertEquals("3|1|16|", Device.preferences().getString("lastcheck", ""));
    }

    @Test
    public void aFileThatKeepsFailingCannotBeDownloaded() throws Exception {
        device.fillContent();
        // With one file missing on the server, every try for it fails.
        new File(device.content, "font/linux-libertine-small-caps.ttf").delete();
        device.launch("wifi", true);
        startDownload();
        assertEquals("CANNOT DOWNLOAD FILE", device.title());
        // six tries, each asking for the length and then the file
        assertEquals(12, Collections.frequency(device.server.requests, FILES + "font/linux-libertine-small-caps.ttf"));
        // Nothing is saved, so the next launch downloads again.
        assertEquals("", Device.preferences().getString("lastcheck", ""));
    }

    @Test
    public void serverErrorIsReported() {
        device.server.reportAnswer = "1\n"; // a reply may end with a newline
        device.launch("wifi", true);
        FenreniaDownloader.State = 200;
        device.downloader().doinvalidate();
        device.run();
        assertEquals("SERVER ERROR", device.title());
        device.press("Notify us");
        assertEquals("THANK YOU", device.title());
        assertEquals("theodyssey", device.server.errors.get(0).get("wa"));

        // a reply that is no number is a failed report
        device.server.reportAnswer = "busy";
        FenreniaDownloader.State = 200;
        device.downloader().doinvalidate();
        device.run();
        device.press("Notify us");
        // 201 is the failed report, and 200 is the server error itself.
        assertEquals(201, FenreniaDownloader.State);

        // with the server down, the registration fails and so does the report
        device.server.stop();
        // A new launch in the same test with the server stopped, so registration gets no answer.
        device.launch("wifi", true);
        device.press("Download");
        assertEquals(200, FenreniaDownloader.State);
        device.press("Notify us");
        assertEquals(201, FenreniaDownloader.State);
        assertEquals("SERVER ERROR", device.title());
    }

    @Test
    public void contentOnAGoneSdCardIsAnErrorAndBackIsIgnored() {
        Device.preferences().edit().putString("lastcheck", "3|1|16|").commit();
        // The saved content sits on the card, which is removed here, so onCreate shows the
        // downloader and it lands in state 205.
        device.launch("wifi", false);
        assertEquals(205, FenreniaDownloader.State);
        assertEquals("ERROR", device.title());
        // Back is consumed: onKeyDown returns true, the state stays 205 and the activity keeps
        // running.
        assertTrue(device.downloader().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        device.run();
        assertEquals(205, FenreniaDownloader.State);
        assertFalse(device.activity.isFinishing());
    }
}
