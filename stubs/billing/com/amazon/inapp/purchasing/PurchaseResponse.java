/* Stand-in for the Amazon In-App Purchasing SDK (a billing service, not rebuilt): the purchase answer. */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String userId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    /**
     * Unlike the SDK's purchase answer, this stub carries no request id.
     */
    PurchaseResponse(String userId, PurchaseRequestStatus status, Receipt receipt) {
        this.userId = userId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
