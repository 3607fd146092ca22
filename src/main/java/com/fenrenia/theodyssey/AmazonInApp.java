/*
 * Receives callbacks from the in-app purchasing library and turns them into native grant or cancel
 * signals, plus dialogs on the activity. The user id response stores the current user on the
 * activity, and that id later names the preferences file. Purchase responses are classified on a
 * background task. That task leaves a code in the shared whatis field, and its UI-thread
 * completion reads the code to choose between buytheProductAmazon and cancelbuyAmazon.
 * Purchase-updates responses are handled directly: each entitled receipt triggers a grant, and
 * otherwise a failure dialog appears.
 */
package com.fenrenia.theodyssey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;

public class AmazonInApp extends BasePurchasingObserver {
	private final SDLActivity baseActivity;
	/**
	 * Shared status code. In PurchaseAsyncTask, 2 means grant and 1 means cancel. In
	 * onPurchaseUpdatesResponse, 1 only marks that an entitled receipt was seen.
	 */
	private int whatis=0;

	public AmazonInApp(SDLActivity sdlActivity) {
		// The activity serves as the base observer's context and is kept for dialogs, preferences
		// and the current user id.
		super(sdlActivity);
		this.baseActivity = sdlActivity;
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		this.baseActivity.setCurrentUser(getUserIdResponse.getUserId());
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		whatis=0;
		final String currentUserId = this.baseActivity.getCurrentUser();
		if (!purchaseUpdatesResponse.getUserId().equals(currentUserId)) {
			whatis=0;
		}

		switch (purchaseUpdatesResponse
				.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:
			for (final Receipt receipt : purchaseUpdatesResponse
					.getReceipts()) {
				switch (receipt.getItemType()) {
				// Only ENTITLED receipts count, and each one calls the native grant and opens its
				// own success dialog, so two entitled receipts give two dialogs.
				case ENTITLED:
					//Grant access
					buytheProductAmazon();
					AlertDialog alertDialog2;
					alertDialog2 = new AlertDialog.Builder(baseActivity).create();
					alertDialog2.setTitle("SUCCESS");
					alertDialog2.setMessage("Your license was found! App just changed to full version for free!");
					alertDialog2.setButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
					});
					alertDialog2.show();
					whatis=1;
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		// Still 0 when the status was not SUCCESSFUL or no receipt was ENTITLED. Both buttons
		// signal cancel to native code; Contact us then opens a web page through a VIEW intent
		// started from the static activity instance.
		if (whatis==0)
		{
			AlertDialog alertDialog2;
			alertDialog2 = new AlertDialog.Builder(baseActivity).create();
			alertDialog2.setTitle("FAILURE");
			alertDialog2.setMessage("Your license was not found! If you have already paid for this application, then please email us to reclaim your full version license for free.");
			alertDialog2.setButton("Contact us", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Intent i = new Intent("android.intent.action.VIEW");
					cancelbuyAmazon();
					i.setData (Uri.parse("http://www.contact-page.example/contact.asp"));
					SDLActivity.mSingleton.startActivity(i);
				}
			});
			alertDialog2.setButton2("Go back", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					cancelbuyAmazon();
				}
			});
			alertDialog2.show();
			whatis=0;
		}
		// Leaves whatis at 0 on every exit, so the 1 used here as a found marker is not later read
		// by PurchaseAsyncTask as its cancel code.
		whatis=0;
	}

	private SharedPreferences getSharedPreferencesForCurrentUser() {
		// Each user id gets its own private preferences file.
		final SharedPreferences settings = this.baseActivity
				.getSharedPreferences(this.baseActivity.getCurrentUser(),
						Context.MODE_PRIVATE);
		return settings;
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return this.getSharedPreferencesForCurrentUser().edit();
	}

	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {
		protected Boolean doInBackground(final PurchaseResponse... params) {
			final PurchaseResponse purchaseResponse = params[0];
			final String currentUserId = baseActivity.getCurrentUser();
			if (purchaseResponse.getUserId().equals(currentUserId) == false) {
				// a different user is not handled
			}
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			Boolean isok=false;
			// SUCCESSFUL and ALREADY_ENTITLED return true; SUCCESSFUL sets 2 only for an ENTITLED
			// item, while ALREADY_ENTITLED always sets 2. FAILED and INVALID_SKU return false with
			// 1, and any other status returns false and leaves whatis unchanged.
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
					final Receipt receipt = purchaseResponse.getReceipt();
					switch (receipt.getItemType()) {

					case ENTITLED:
						whatis=2;
						break;
					default:
						break;
					}
					editor.commit();
					isok = true;
					break;
			case FAILED:
					whatis=1;
					break;
			case INVALID_SKU:
					whatis=1;
					break;
			case ALREADY_ENTITLED:
					whatis=2;
					isok=true;
					break;
			default:
					break;
			}
			return isok;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
				 		super.onPostExecute(result);
						// Runs on the UI thread after doInBackground. Grant needs true with code 2
						// and cancel needs false with code 1; for example, SUCCESSFUL for a
						// non-ENTITLED item returns true but calls neither unless whatis already
						// held 2.
						if (result) {
							if (whatis==2)
							{
								buytheProductAmazon();
								whatis=0;
							}
						}
						else
						{
							if (whatis==1)
							{
								cancelbuyAmazon();
								whatis=0;
							}
						}
		}
	}
	
	private class ItemDataAsyncTask extends
			AsyncTask<ItemDataResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final ItemDataResponse... params) {
			final ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL:
				return true;
			case FAILED:
				return false;
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				return true;
			default:		
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
		}
	}

	public static native void buytheProductAmazon();
	public static native void cancelbuyAmazon();

}
