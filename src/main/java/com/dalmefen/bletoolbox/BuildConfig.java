package com.dalmefen.bletoolbox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
