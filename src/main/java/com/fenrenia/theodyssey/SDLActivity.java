/*
 * Starts the game on Android. onCreate records device, screen, version, storage and network facts
 * in static fields, hooks up the Amazon and Samsung stores and a LooperThread, then reads the
 * saved lastcheck preference. From that preference it either shows the downloader layout or starts
 * SDLMain on its own thread. The static buy and restore methods are the entry points the native
 * side calls. Amazon answers arrive through AmazonInApp, Fortumo through its own activities, and
 * Samsung through the PlasmaListener callbacks here, which answer by calling buytheProductSamsung
 * or cancelbuySamsung.
 */
package com.fenrenia.theodyssey;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

public class SDLActivity extends Activity implements PlasmaListener {
	/**
	 * Set in onCreate, and the static entry points start activities from it, so they need onCreate
	 * to have run first.
	 */
	public static SDLActivity mSingleton;
	public static Activity mActivity;
	public static String brand = "";
	public static String manufacturer = "";
	public static String model = "";
	public static String build = "";
	public static int screenSizeX;
	public static int screenSizeY;
	public static int screenType;
	public static int versionCode;
	public static String internalpath;
	public static String externalpath;
	/**
	 * 1 when external storage was mounted at launch, else 0; the download check below reads it.
	 */
	public static short externalMemoryIsThere;
	/**
	 * 1 when no lastcheck preference was saved, so the content was never fully checked.
	 */
	public static short runFirstTime;
	public static boolean haveConnectedWifi;
	public static boolean haveConnectedMobile;
	public static Plasma __plasma;
	public static int __transactionId = 0;
	/**
	 * Shared by every instance: buySamsung and restoreSamsung post to its handler, and onDestroy
	 * stops it.
	 */
	private static LooperThread mLooperThread;
	private String currentUser;

	// Load the engine
	static {
		// Must run before any native method below is called, since they are bound from this
		// library.
		System.loadLibrary("main");
	}

	public static native void nativeInit();
	public static native void buytheProductSamsung();
	public static native void cancelbuySamsung();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSingleton = this;
		mActivity = this;

		brand = Build.BRAND;
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		build = Build.DISPLAY;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenSizeX = metrics.widthPixels;
		screenSizeY = metrics.heightPixels;
		// Keeps only the size bits of screenLayout, so screenType is one of the
		// Configuration.SCREENLAYOUT_SIZE_ values.
		screenType = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// On failure versionCode keeps its old value, 0 on a first start, so the version
			// compare below is then false.
			Log.e("SDLActivity", "versionCode not found: " + e);
		}

		internalpath = getFilesDir().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			externalMemoryIsThere = 1;
			externalpath = getExternalFilesDir(null).getPath();
		} else {
			// Without a mounted card the content goes to internal storage, and the downloader is
			// told so.
			externalMemoryIsThere = 0;
			externalpath = internalpath;
			FenreniaDownloader.NOexternalmemory = 1;
		}

		haveConnectedWifi = false;
		haveConnectedMobile = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A device connected on both networks sets both flags; one with no connection leaves both
		// false.
		for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
			if (network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnected()) {haveConnectedWifi = true;}
			if (network.getType() == ConnectivityManager.TYPE_MOBILE && network.isConnected()) {haveConnectedMobile = true;}
		}

		// the stores
		PurchasingManager.registerObserver(new AmazonInApp(this));
		// The answer reaches the AmazonInApp observer registered on the line above.
		PurchasingManager.initiateGetUserIdRequest();
		__plasma = new Plasma(this);
		mLooperThread = new LooperThread();
		mLooperThread.start();

		// the downloader when the content is missing, older than this version or on an SD card that is gone
		String lastcheck = getSharedPreferences("fenrenia_theodyssey", MODE_PRIVATE).getString("lastcheck", "");
		// An empty or missing lastcheck marks a first run, which always leads to the downloader.
		runFirstTime = (short) (lastcheck.length() == 0 ? 1 : 0);
		boolean download = runFirstTime == 1;
		if (!download) {
			// With "3|1|16|" field 1 is 1 and field 2 is 16. At versionCode 16 with a mounted card
			// neither test holds and SDLMain starts; at 17, 16 < 17 asks for the download, and
			// with no card and field 1 equal to 1 the content counts as lost.
			String[] variables = TextUtils.split(lastcheck, "\\|");
			download = Integer.parseInt(variables[2]) < versionCode || (externalMemoryIsThere == 0 && Integer.parseInt(variables[1]) == 1);
		}

		if (download) {
			setContentView(R.layout.downloader);
		} else {
			// The engine gets its own thread so that onCreate returns to the UI thread.
			new Thread(new SDLMain(), "SDLThread").start();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the shared looper thread; the next onCreate creates a new one.
		mLooperThread.killMe();
		super.onDestroy();
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String userId) {
		currentUser = userId;
	}

	// Java functions called from C
	public static void buyAmazon() {
		PurchasingManager.initiatePurchaseRequest("fenrenia_theodyssey");
	}

	public static void restoreAmazon() {
		PurchasingManager.initiatePurchaseUpdatesRequest();
	}

	public static void buyFortumo() {
		mSingleton.startActivity(new Intent(mSingleton, FortumoActivity.class));
	}

	public static void restoreFortumo() {
		mSingleton.startActivity(new Intent(mSingleton, FortumoActivity2.class));
	}

	public static void buySamsung() {
		// The Samsung purchase UI is driven from the looper thread's handler, not from the
		// caller's thread.
		mLooperThread.mHandler.sendEmptyMessage(LooperThread.DISPLAY_UI_SAMSUNGBUY);
	}

	public static void restoreSamsung() {
		mLooperThread.mHandler.sendEmptyMessage(LooperThread.DISPLAY_UI_SAMSUNGCANCEL);
	}

	// Samsung's answers
	public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation) {
		// The status is checked first, so the item is read only on success; any other status or
		// item id reports a cancel.
		if (statusCode == Plasma.STATUS_CODE_SUCCESS && purchasedItemInformation.getItemId().equals("000000060804")) {
			buytheProductSamsung();
		} else {
			cancelbuySamsung();
		}
	}

	/**
	 * Reports one bought result as soon as the item id is found; a failed status, an empty list or
	 * a list without it reports a single cancel.
	 */
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
		if (statusCode == Plasma.STATUS_CODE_SUCCESS) {
			for (PurchasedItemInformation item : purchasedItemInformationList) {
				if (item.getItemId().equals("000000060804")) {
					buytheProductSamsung();
					return;
				}
			}
		}
		cancelbuySamsung();
	}
}
