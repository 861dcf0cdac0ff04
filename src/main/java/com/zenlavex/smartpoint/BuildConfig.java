package com.zenlavex.smartpoint;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
