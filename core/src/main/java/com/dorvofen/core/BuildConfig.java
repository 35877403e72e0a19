package com.dorvofen.core;

/**
 * Build configuration.
 *
 * @hide
 */

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
