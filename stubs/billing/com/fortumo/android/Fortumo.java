/*
 * Stand-in for the Fortumo mobile payments SDK (a billing service, not rebuilt). Payments end as
 * failed, and no product is found paid, until a test's own call sets how payments end.
 */
package com.fortumo.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Fortumo {
    public static final int PENDING = 1;
    public static final int BILLED = 2;
    public static final int FAILED = 3;
    public static final int CANCELED = 4;

    static int outcome = FAILED;
    static final Map<String, Integer> statuses = new HashMap<String, Integer>();

    private Fortumo() {
    }

    /** A test's own call: how the next payments end. */
    public static void setPaymentOutcome(int paymentOutcome) {
        outcome = paymentOutcome;
    }

    /** 2 billed, 1 pending, 3 failed, 0 when no payment of the product was made. */
    public static int getNonConsumablePaymentStatus(Context context, String productName) {
        // Read only from this in-memory map, filled by the payments made here, not from Fortumo's
        // payment records on the device.
        Integer status = statuses.get(productName);
        return status == null ? 0 : status;
    }
}
