/* Stand-in for the Fortumo mobile payments SDK (a billing service, not rebuilt): builds a PaymentRequest. */
package com.fortumo.android;

public class PaymentRequestBuilder {
    private String productName;

    /** The stand-in shows no payment dialog, so the text is not kept. */
    public PaymentRequestBuilder setDisplayString(String displayString) {
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(productName);
    }
}
