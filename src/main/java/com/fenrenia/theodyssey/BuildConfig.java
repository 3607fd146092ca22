package com.fenrenia.theodyssey;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
