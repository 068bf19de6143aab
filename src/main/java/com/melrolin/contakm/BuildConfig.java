package com.melrolin.contakm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
