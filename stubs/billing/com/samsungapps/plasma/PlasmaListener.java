/* Stand-in for the Samsung in-app purchase SDK (a billing service, not rebuilt): receives Plasma's answers. */
package com.samsungapps.plasma;

import java.util.ArrayList;

/**
 * Samsung's listener also has onItemInformationListReceived, which is absent here.
 */
public interface PlasmaListener {
    void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation);

    void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList);
}
