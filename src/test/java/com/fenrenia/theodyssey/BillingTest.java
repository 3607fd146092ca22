/*
 * Drives each store from a launched device whose saved content is current, so the engine runs.
 * Each entry point is judged by the last line logged under the engine tag, or by the dialog it
 * leaves. Each test first asks while nothing is bought, then records a purchase with the store's
 * own test hook and asks again.
 */
package com.fenrenia.theodyssey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fortumo.android.Fortumo;
import com.samsungapps.plasma.Plasma;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each store as the engine reaches it: its buy and restore entry points in SDLActivity. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Rule
    public final Device device = new Device();

    @Before
    public void setUp() {
        // Version field 16 with a mounted card needs no download, so launch starts the engine,
        // which logs nativeInit.
        Device.preferences().edit().putString("lastcheck", "3|1|16|").commit();
        device.launch("wifi", true);
    }

    private String engine() {
        // The last engine-tag line, which is the most recent native call.
        return device.engine().get(device.engine().size() - 1);
    }

    private String message() {
        return String.valueOf(shadowOf(device.dialog()).getMessage());
    }

    @Test
    public void amazonAnswersUnpaidUntilBought() {
        // The user id request made in onCreate has been answered by the time launch returns.
        assertNotNull(device.activity.getCurrentUser());
        SDLActivity.buyAmazon();
        device.run();
        assertEquals("cancelbuyAmazon", engine());
        SDLActivity.restoreAmazon();
        device.run();
        // A restore with nothing bought shows a FAILURE dialog offering Contact us.
        assertEquals("FAILURE", device.title());
        device.press("Contact us");
        assertEquals("http://www.contact-page.example/contact.asp", device.pages.get(0));

        PurchasingManager.recordPurchase("fenrenia_theodyssey");
        SDLActivity.buyAmazon();
        device.run();
        assertEquals("buytheProductAmazon", engine());
        SDLActivity.restoreAmazon();
        device.run();
        assertEquals("SUCCESS", device.title());
    }

    @Test
    public void fortumoAnswersEachOutcome() {
        SDLActivity.restoreFortumo();
        device.run();
        assertTrue(message().startsWith("Your license was not found!"));
        SDLActivity.buyFortumo();
        device.run();
        // With no outcome set, the payment fails.
        assertEquals("The payment failed!", message());
        assertEquals("cancelbuyFortumo", engine());
        Fortumo.setPaymentOutcome(Fortumo.CANCELED);
        SDLActivity.buyFortumo();
        device.run();
        assertEquals("CANCELED", device.title());

        Fortumo.setPaymentOutcome(Fortumo.PENDING);
        SDLActivity.buyFortumo();
        device.run();
        assertEquals("The payment was not confirmed! Please wait...", ShadowToast.getTextOfLatestToast());
        SDLActivity.restoreFortumo();
        device.run();
        assertTrue(message().startsWith("There was a problem searching for your licence"));

        Fortumo.setPaymentOutcome(Fortumo.BILLED);
        SDLActivity.buyFortumo();
        device.run();
        assertEquals("buytheProductFortumo", engine());
        device.press("Ok");
        SDLActivity.restoreFortumo();
        device.run();
        assertEquals("SUCCESS", device.title());
        assertEquals("buytheProductFortumo", engine());
    }

    @Test
    public void samsungAnswersUnpaidUntilBought() {
        SDLActivity.buySamsung();
        device.run();
        assertEquals("cancelbuySamsung", engine());
        SDLActivity.restoreSamsung();
        device.run();
        assertEquals("cancelbuySamsung", engine());
        // nativeInit plus one line for the buy and one for the restore, so each answer reaches the
        // native side once.
        assertEquals(3, device.engine().size());

        Plasma.recordPurchase("000000060804");
        SDLActivity.buySamsung();
        device.run();
        assertEquals("buytheProductSamsung", engine());
        SDLActivity.restoreSamsung();
        device.run();
        // Two more lines, so the restore after a purchase also reports exactly once.
        assertEquals(5, device.engine().size());
        assertEquals("buytheProductSamsung", engine());
    }
}
