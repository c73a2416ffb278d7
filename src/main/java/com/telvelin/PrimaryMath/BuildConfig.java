package com.telvelin.PrimaryMath;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
