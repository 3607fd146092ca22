/*
 * Checks that current saved content skips the downloader: with lastcheck naming version 16 and a
 * mounted card, launch starts the engine, and nativeInit is its only logged call.
 */
package com.fenrenia.theodyssey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityTest {
    @Rule
    public final Device device = new Device();

    @Test
    public void currentContentStartsTheEngine() {
        Device.preferences().edit().putString("lastcheck", "3|1|16|").commit();
        device.launch("wifi", true);
        assertNull(device.downloader());
        assertEquals(Collections.singletonList("nativeInit"), device.engine());
    }
}
