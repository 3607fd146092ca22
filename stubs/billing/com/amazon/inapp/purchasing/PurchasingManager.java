/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not rebuilt). It answers unpaid:
 * a purchase fails and purchase updates hold no receipt, until a test's own call records the
 * product bought. Answers come on the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    /**
     * A random id made once per process, where Amazon's SDK gives the signed-in customer's id.
     */
    private static final String userId = UUID.randomUUID().toString();
    private static final Set<String> paid = new HashSet<String>();
    private static final Set<String> delivered = new HashSet<String>();
    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    /** A test's own call: the player has paid for this product. */
    public static void recordPurchase(String sku) {
        paid.add(sku);
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    public static void initiateGetUserIdRequest() {
        final BasePurchasingObserver to = observer;
        answer(new Runnable() {
            public void run() {
                to.onGetUserIdResponse(new GetUserIdResponse(userId));
            }
        });
    }

    public static void initiatePurchaseRequest(String sku) {
        final BasePurchasingObserver to = observer;
        final PurchaseResponse response;
        if (!paid.contains(sku)) {
            response = new PurchaseResponse(userId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        } else if (!delivered.add(sku)) {
            response = new PurchaseResponse(userId, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
        } else {
            response = new PurchaseResponse(userId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt());
        }
        answer(new Runnable() {
            public void run() {
                to.onPurchaseResponse(response);
            }
        });
    }

    public static void initiatePurchaseUpdatesRequest() {
        final BasePurchasingObserver to = observer;
        final Set<Receipt> receipts = new HashSet<Receipt>();
        // One blank receipt per recorded product, none naming its SKU as Amazon's receipts do;
        // Receipt keeps identity equality, so the set holds exactly that many.
        for (int i = 0; i < paid.size(); i++) {
            receipts.add(new Receipt());
        }
        answer(new Runnable() {
            public void run() {
                to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(userId, receipts));
            }
        });
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
