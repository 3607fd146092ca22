/*
 * Stand-in for the Samsung in-app purchase SDK (a billing service, not rebuilt). It answers unpaid:
 * a purchase does not complete and the purchased list is empty, until a test's own call records
 * an item bought. Answers come on the main thread.
 */
package com.samsungapps.plasma;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class Plasma {
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_NOT_PURCHASED = 1;

    private static final Set<String> purchased = new LinkedHashSet<String>();
    private final PlasmaListener listener;

    public Plasma(PlasmaListener plasmaListener) {
        listener = plasmaListener;
    }

    /** A test's own call: the player has bought this item. */
    public static void recordPurchase(String itemId) {
        purchased.add(itemId);
    }

    public void requestPurchaseItem(final int transactionId, String itemId) {
        // Decided by the recorded set alone, with no purchase screen, whereas Samsung's SDK takes
        // the player through a real purchase.
        final boolean bought = purchased.contains(itemId);
        final PurchasedItemInformation item = bought ? new PurchasedItemInformation(itemId) : null;
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseItemFinished(transactionId, bought ? STATUS_CODE_SUCCESS : STATUS_CODE_NOT_PURCHASED, item);
            }
        });
    }

    /** The purchased items numbered startNumber to endNumber, from 1. */
    public void requestPurchasedItemInformationList(final int transactionId, int startNumber, int endNumber) {
        final ArrayList<PurchasedItemInformation> items = new ArrayList<PurchasedItemInformation>();
        int number = 0;
        for (String itemId : purchased) {
            number++;
            if (number >= startNumber && number <= endNumber) {
                items.add(new PurchasedItemInformation(itemId));
            }
        }
        answer(new Runnable() {
            public void run() {
                // Always reports success here, whereas Samsung's call can fail.
                listener.onPurchasedItemInformationListReceived(transactionId, STATUS_CODE_SUCCESS, items);
            }
        });
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
