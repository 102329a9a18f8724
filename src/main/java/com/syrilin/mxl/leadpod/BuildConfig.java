package com.syrilin.mxl.leadpod;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
