/*
 * Gives six string resource names int identifiers for text lookups; app_name here (2131689504) is
 * distinct from R$color.text_app_name.
 */
package com.meta.box.assist;

public final class R$string {
    public static int ad_free_count = 2131689499;
    public static int ad_free_unlimited = 2131689500;
    public static int app_name = 2131689504;
    public static int dialog_cancel = 2131689519;
    public static int dialog_confirm = 2131689520;
    public static int health_game_tips = 2131689526;

    private R$string() {
    }
}
