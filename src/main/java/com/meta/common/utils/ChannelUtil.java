/*
 * Static accessor for the APK channel id stored in the host's installation data. Companion is an
 * empty holder created once during class initialisation.
 */
package com.meta.common.utils;

import androidx.annotation.Keep;

import app.host.provider.HostDataProvider;

@Keep
public final class ChannelUtil {
    public static final Companion Companion;

    static {
        Companion = new Companion();
    }

    public ChannelUtil() {
    }

    /**
     * This method is called to get apk channel
     */
    public static final String getApkChannel() {
        // Reads the value on every call and does not cache it, so later changes to the
        // installation data are picked up.
        return HostDataProvider.INSTANCE.getInstallationData().getApkChannelId();
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
