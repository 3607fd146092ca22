/*
 * Starts a payment as soon as the activity is created and reacts to the payment library's outcome
 * callbacks. onCreate sets the layout, builds a request with a display string and product name,
 * and passes it to makePayment. Cancel and failure call the native cancelbuyFortumo, and success
 * calls the native buytheProductFortumo. Each of these calls comes before a dialog whose Ok button
 * finishes the activity.
 */
package com.fenrenia.theodyssey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;

public class FortumoActivity extends PaymentActivity {
	TextView title;
	ScrollView scroller;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fortumo);

		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		builder.setDisplayString("Purchase the full version of 'The Odyssey HD'?");
		builder.setProductName("fenrenia_theodyssey");
        makePayment(builder.build());
	}
	
    public static native void buytheProductFortumo();
    public static native void cancelbuyFortumo();
    
    @Override
	protected void onPaymentCanceled(PaymentResponse paymentResponse) {
    	// The native signal is sent before the dialog, so it happens even if the dialog is never
    	// confirmed.
    	cancelbuyFortumo();
    	AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("CANCELED");
		alertDialog.setMessage("The transaction has been canceled.");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		   	    FortumoActivity.this.finish();
		   }
		});
		alertDialog.show(); 		
	}


	@Override
	protected void onPaymentFailed(PaymentResponse paymentResponse) {
    	cancelbuyFortumo();
    	AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("FAILURE");
		alertDialog.setMessage("The payment failed!");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		   	    FortumoActivity.this.finish();
		   }
		});
		alertDialog.show();		
	}


	@Override
	protected void onPaymentPending(PaymentResponse paymentResponse) {
    	// A pending payment only shows a toast; the activity stays open and no native call is
    	// made.
    	Toast toast = Toast.makeText(this, "The payment was not confirmed! Please wait...", Toast.LENGTH_LONG);
    	toast.show();
	}
	
	@Override
	protected void onPaymentSuccess(PaymentResponse paymentResponse) {
		//payment success
    	buytheProductFortumo();
    	AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("SUCCESS");
		alertDialog.setMessage("You have successfully bought: 'The Odyssey HD'. You have already unlocked it. Do not pay again! Go back and enjoy.\n\n(If you delete this app, the license will be lost. Email us to reclaim it.))");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		   	    FortumoActivity.this.finish();
		   }
		});
		alertDialog.show();      
	}

}
