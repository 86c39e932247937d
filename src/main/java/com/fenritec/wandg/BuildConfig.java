package com.fenritec.wandg;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
