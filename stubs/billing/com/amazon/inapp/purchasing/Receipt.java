/* Stand-in for the Amazon In-App Purchasing SDK (a billing service, not rebuilt): the receipt of an entitlement. */
package com.amazon.inapp.purchasing;

public class Receipt {
    public enum ItemType { ENTITLED }

    /**
     * Always ENTITLED here, whereas Amazon's receipts also report consumable and subscription
     * items.
     */
    public ItemType getItemType() {
        return ItemType.ENTITLED;
    }
}
