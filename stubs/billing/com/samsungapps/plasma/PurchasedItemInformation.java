/* Stand-in for the Samsung in-app purchase SDK (a billing service, not rebuilt): one purchased item. */
package com.samsungapps.plasma;

/**
 * Only the item id is kept, unlike Samsung's fuller purchase record.
 */
public class PurchasedItemInformation {
    private final String itemId;

    PurchasedItemInformation(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
