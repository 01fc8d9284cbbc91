/*
 * Gives each drawable resource name an int identifier for Android resource lookups; the values run
 * consecutively only in stretches, as in the jump from 2131165272 to 2131165275.
 */
package com.meta.box.assist;

public final class R$drawable {
    public static int app_splash_img = 2131165272;
    public static int bg_ad_free_count = 2131165275;
    public static int bg_common_simple_dialog = 2131165276;
    public static int bg_floating_ball_quite_game = 2131165277;
    public static int floating_ball_exit_icon = 2131165294;
    public static int floating_ball_white = 2131165295;
    public static int icon_back_left_arrow = 2131165304;
    public static int icon_dialog_success = 2131165307;
    public static int icon_game_detail_share = 2131165308;
    public static int icon_health_12 = 2131165309;
    public static int icon_health_16 = 2131165310;
    public static int icon_health_8 = 2131165311;
    public static int icon_more_arrow = 2131165312;
    public static int icon_privilege_v = 2131165313;
    public static int placeholder_corner_16 = 2131165347;
    public static int splash_bg = 2131165348;
    /**
     * This white (2131165354) is a drawable identifier, separate from R$color.white (2131034572)
     * despite the shared name.
     */
    public static int white = 2131165354;

    private R$drawable() {
    }
}
