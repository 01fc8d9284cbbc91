/*
 * Holds the single mipmap identifier, app_ic_launcher, as a static non-final int.
 */
package com.meta.box.assist;

public final class R$mipmap {
    public static int app_ic_launcher = 2131492864;

    private R$mipmap() {
    }
}
