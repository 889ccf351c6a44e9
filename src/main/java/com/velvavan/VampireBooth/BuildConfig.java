package com.velvavan.VampireBooth;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
