/* Stand-in for the Amazon In-App Purchasing SDK (a billing service, not rebuilt): the purchase-updates answer. */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String userId;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(String userId, Set<Receipt> receipts) {
        this.userId = userId;
        this.receipts = receipts;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        // Always SUCCESSFUL here, whereas Amazon's SDK reports FAILED when the request fails.
        return PurchaseUpdatesRequestStatus.SUCCESSFUL;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
