/*
 * Builds the device that the system properties describe and plays one session on it. Preferences
 * are seeded before launch, since onCreate reads them. After launch it may make one engine call by
 * reflection, and then it presses the listed buttons in turn.
 */
package com.fenrenia.theodyssey;

import android.content.SharedPreferences;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the app as a device would, with the game server
 * stand-in serving a small file under each name that the downloader lists. The device as a
 * previous install or the player left it: -DlicenseID, -Dlastcheck (the saved preferences),
 * -Dnetwork=wifi|mobile|none, -Dsdcard=removed. Then -Dcall, an entry point of SDLActivity that the
 * running engine calls (buyAmazon, restoreFortumo, ...), and -Dpress, the buttons pressed in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Device device = new Device();

    @Test
    public void start() throws Exception {
        // Every listed file is served, so a download from this launch can finish.
        device.fillContent();
        SharedPreferences.Editor preferences = Device.preferences().edit();
        if (System.getProperty("licenseID") != null) {
            preferences.putInt("licenseID", Integer.parseInt(System.getProperty("licenseID")));
        }
        if (System.getProperty("lastcheck") != null) {
            preferences.putString("lastcheck", System.getProperty("lastcheck"));
            // the content folders that the previous install left on the SD card
            for (String folder : new String[] {"font", "images", "music", "sound"}) {
                new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "data/" + folder).mkdirs();
            }
        }
        preferences.commit();
        device.launch(System.getProperty("network", "wifi"), !"removed".equals(System.getProperty("sdcard")));
        // The call is made only while the engine runs; while the downloader shows, it is skipped
        // without a message.
        if (System.getProperty("call") != null && device.downloader() == null) {
            System.out.println("engine calls: SDLActivity." + System.getProperty("call"));
            // The method is looked up with no parameters and invoked with no instance, so only
            // static no-argument entry points work, and an unknown name throws.
            SDLActivity.class.getMethod(System.getProperty("call")).invoke(null);
            device.run();
        }
        // Names are comma separated; empty names, such as the one the empty default gives, are
        // skipped.
        for (String name : System.getProperty("press", "").split(",")) {
            if (!name.isEmpty() && !device.press(name)) {
                System.out.println("no button " + name + " shows");
                // The remaining names are not tried.
                break;
            }
        }
    }
}
