/*
 * Integer drawable resource ids held as static fields that are not final, so they can be
 * reassigned.
 */
package com.meta.hotfix_extension;

public final class R$drawable {
    public static int app_splash_image_china = 2131165271;
    public static int hotfix_extension_bg = 2131165296;
    public static int hotfix_extension_game_splash = 2131165297;
    public static int virginframe = 2131165353;

    private R$drawable() {
    }
}
