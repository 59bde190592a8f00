package com.peldazo.lel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
