/* Stand-in for the Fortumo mobile payments SDK (a billing service, not rebuilt): what is to be paid for. */
package com.fortumo.android;

public class PaymentRequest {
    private final String productName;

    PaymentRequest(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }
}
