/*
 * Runs a background thread with its own Looper so that purchase requests to SDLActivity.__plasma
 * are made off the caller's thread. Callers must start the thread and wait until mHandler is
 * non-null before posting a DISPLAY_UI_SAMSUNGBUY or DISPLAY_UI_SAMSUNGCANCEL message. killMe
 * quits the loop, which lets run return.
 */
package com.fenrenia.theodyssey;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class LooperThread extends Thread {
    public static final int DISPLAY_UI_SAMSUNGBUY     = 0;
    public static final int DISPLAY_UI_SAMSUNGCANCEL    = 1;

    // Handler for purchase requests processed on this thread
    public Handler mHandler;

    // Gets the Looper for our thread
    private volatile Looper mMyLooper;

    @Override
    public void run() {
        Looper.prepare();
        // Stored in a volatile field so that killMe, called from another thread, sees the Looper
        // written here.
        mMyLooper = Looper.myLooper();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                    case DISPLAY_UI_SAMSUNGBUY:
                    	// Each request uses the current SDLActivity.__transactionId and then
                    	// increments it, so every request gets a new id.
                    	SDLActivity.__plasma.requestPurchaseItem(SDLActivity.__transactionId++, "000000060804");
                        break;

                    case DISPLAY_UI_SAMSUNGCANCEL:
                    	SDLActivity.__plasma.requestPurchasedItemInformationList(SDLActivity.__transactionId++, 1, 10);
                        
                        break;
                }
            }
        };
        Looper.loop();
    }
    
    public void killMe () {
        // Call only after run has set mMyLooper.
        mMyLooper.quit();
    }
}
