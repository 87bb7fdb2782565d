package com.lenovo.lps.service;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
