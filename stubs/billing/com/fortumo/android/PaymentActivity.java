/* Stand-in for the Fortumo mobile payments SDK (a billing service, not rebuilt): the activity that takes a payment and answers on the main thread. */
package com.fortumo.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PaymentActivity extends Activity {
    protected void makePayment(final PaymentRequest paymentRequest) {
        final int outcome = Fortumo.outcome;
        // No payment screen and no billing: the outcome set beforehand goes straight to a
        // callback, where Fortumo's activity takes the player through a real payment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                PaymentResponse response = new PaymentResponse();
                if (outcome == Fortumo.BILLED || outcome == Fortumo.PENDING) {
                    Fortumo.statuses.put(paymentRequest.getProductName(), outcome);
                }
                if (outcome == Fortumo.BILLED) {
                    onPaymentSuccess(response);
                } else if (outcome == Fortumo.PENDING) {
                    onPaymentPending(response);
                } else if (outcome == Fortumo.CANCELED) {
                    onPaymentCanceled(response);
                } else {
                    onPaymentFailed(response);
                }
            }
        });
    }

    protected void onPaymentCanceled(PaymentResponse paymentResponse) {
    }

    protected void onPaymentFailed(PaymentResponse paymentResponse) {
    }

    protected void onPaymentPending(PaymentResponse paymentResponse) {
    }

    protected void onPaymentSuccess(PaymentResponse paymentResponse) {
    }
}
