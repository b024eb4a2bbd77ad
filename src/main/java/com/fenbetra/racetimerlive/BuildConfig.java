package com.fenbetra.racetimerlive;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
