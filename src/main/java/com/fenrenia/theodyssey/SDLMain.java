/*
 * A Runnable that hands its thread over to native initialization.
 */
package com.fenrenia.theodyssey;

class SDLMain implements Runnable {
    @Override
    public void run() {
        SDLActivity.nativeInit();
    }
}
