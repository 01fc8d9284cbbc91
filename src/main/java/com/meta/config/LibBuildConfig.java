/*
 * Copies the module's version code and version name into static constants when the class is
 * initialised.
 */
package com.meta.config;

import androidx.annotation.Keep;

import com.meta.box.assist.BuildConfig;

@Keep
@Deprecated
class LibBuildConfig {
    public static final int META_VERSION_CODE;
    public static final String META_VERSION_NAME;

    static {
        // Both values are read once, at class initialisation.
        META_VERSION_CODE = BuildConfig.META_VERSION_CODE;
        META_VERSION_NAME = BuildConfig.META_VERSION_NAME;
    }

    public LibBuildConfig() {
    }
}
