package com.prinotra.iot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
