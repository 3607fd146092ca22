/*
 * Checks whether the Fortumo non-consumable product "fenrenia_theodyssey" is already paid and
 * reports the result once the payment activity is created. onCreate reads the payment status and
 * first calls one of two native callbacks: buytheProductFortumo to unlock, or cancelbuyFortumo
 * otherwise. It then shows a single alert dialog whose buttons all end by finishing this activity.
 * The two failure dialogs also let the user open a contact page through SDLActivity.mSingleton.
 * Native code is always notified before the dialog appears, so its state does not depend on which
 * button is pressed.
 */
package com.fenrenia.theodyssey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;

/**
 * Extends the Fortumo PaymentActivity, so the base class's lifecycle runs around the status check
 * done in onCreate.
 */
public class FortumoActivity2 extends PaymentActivity {
	
	ScrollView scroller;
	TextView title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Android requires super.onCreate to be called before the layout is set.
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.fortumo);
	    
	    // check payment status for the non-consumable product
	    int theresult = Fortumo.getNonConsumablePaymentStatus(getApplicationContext(), "fenrenia_theodyssey");

		// Status 2 counts as paid, and 1 or 3 as a check that could not complete. Any other value
		// is treated as no licence found, so only the exact value 2 unlocks the full version.
		if ( theresult == 2)
		{
			//is paid
			buytheProductFortumo();

			//General Alert Dialog: Title, Message, Back button to Application Screen
		    AlertDialog alertDialog = new AlertDialog.Builder(FortumoActivity2.this).create();
		 
		    // Setting Dialog Title
		    alertDialog.setTitle("SUCCESS");
		 
		    // Setting Dialog Message
		    alertDialog.setMessage("Your license was found! App just changed to full version for free!");
		    
		    // This is the only button on the success dialog, and it just closes the activity.
		    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	FortumoActivity2.this.finish();
		        }
		    });
		    
            // Showing Alert Message
            alertDialog.show();
		}
		else if (theresult == 3 || theresult == 1)
		{
			//the licence could not be checked right now
			//if user had paid, he can contact us
			cancelbuyFortumo();

			//General Alert Dialog: Title, Message, Back button to Application Screen
		    AlertDialog alertDialog = new AlertDialog.Builder(FortumoActivity2.this).create();
		 
		    // Setting Dialog Title
		    alertDialog.setTitle("FAILURE");
		 
		    // Setting Dialog Message
		    alertDialog.setMessage("There was a problem searching for your licence right now! If you have already paid for this application, then please email us to reclaim your full version license for free.");
		    
		    alertDialog.setButton("Contact us", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
				    Intent i = new Intent("android.intent.action.VIEW").setData(Uri.parse("http://www.studio.example/contact.asp"));
				    // The page is started from the SDLActivity.mSingleton instance rather than
				    // from this activity, so that static must already be set when the button is
				    // pressed; this activity finishes right after.
				    SDLActivity.mSingleton.startActivity(i);
	        		FortumoActivity2.this.finish();
		        }
		    });
		    	    
		    // setButton2 adds a second button beside the contact button, and it only finishes the
		    // activity.
		    alertDialog.setButton2("Go back", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	FortumoActivity2.this.finish();
		        }
		    });
		    	    
            // Showing Alert Message
            alertDialog.show();
		}
		else //the licence was not found
		{			
			// Both failure branches make the same native call and show the same buttons; only the
			// message text differs.
			cancelbuyFortumo();

			//General Alert Dialog: Title, Message, Back button to Application Screen
		    AlertDialog alertDialog = new AlertDialog.Builder(FortumoActivity2.this).create();
		 
		    // Setting Dialog Title
		    alertDialog.setTitle("FAILURE");
		 
		    // Setting Dialog Message
		    alertDialog.setMessage("Your license was not found! If you have already paid for this application, then please email us to reclaim your full version license for free.");
		    
		    alertDialog.setButton("Contact us", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
				    Intent i = new Intent("android.intent.action.VIEW").setData(Uri.parse("http://www.studio.example/contact.asp"));
				    SDLActivity.mSingleton.startActivity(i);
	        		FortumoActivity2.this.finish();
		        }
		    });
		    
		    alertDialog.setButton2("Go back", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	FortumoActivity2.this.finish();
		        }
		    });
		    
            // Showing Alert Message
            alertDialog.show();
		}
	}
	
	/**
	 * Implemented in the native library and called on the main thread from onCreate.
	 */
	public static native void buytheProductFortumo();
	public static native void cancelbuyFortumo();	
}
