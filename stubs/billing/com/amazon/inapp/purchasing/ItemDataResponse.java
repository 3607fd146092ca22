/* Stand-in for the Amazon In-App Purchasing SDK (a billing service, not rebuilt): the item-data answer. */
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, FAILED, SUCCESSFUL_WITH_UNAVAILABLE_SKUS }

    private final ItemDataRequestStatus status;

    /**
     * The SDK's answer also carries item data and a request id; this stub does not.
     */
    ItemDataResponse(ItemDataRequestStatus status) {
        this.status = status;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }
}
