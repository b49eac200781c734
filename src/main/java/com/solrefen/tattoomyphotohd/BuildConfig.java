package com.solrefen.tattoomyphotohd;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
