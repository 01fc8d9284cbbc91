/*
 * Integer colour resource ids held as static fields that are not final, so they can be reassigned.
 */
package com.meta.hotfix_extension;

public final class R$color {
    public static int colorLoadingBackground = 2131034170;
    public static int colorNewLoadingBackground = 2131034171;
    public static int hotfix_extension_color_252525 = 2131034442;
    public static int hotfix_extension_color_ffffff = 2131034443;

    /**
     * The private constructor prevents instances; the class only holds ids.
     */
    private R$color() {
    }
}
