/*
 * Gives each view id name an int value for Android view and resource lookups. The fields are
 * static and non-final, so they cannot be switch case labels, and the private constructor leaves
 * the class as a plain holder.
 */
package com.meta.box.assist;

public final class R$id {
    public static int bottom_btn = 2131230814;
    public static int btnLeft = 2131230816;
    public static int btnRight = 2131230817;
    public static int content = 2131230879;
    public static int devEnvFragment = 2131230901;
    public static int dialog_simple = 2131230903;
    public static int dialog_simple_select_txt = 2131230904;
    public static int etDevLock = 2131230927;
    public static int float_notice_root_layout = 2131230940;
    public static int floating_ball_end = 2131230942;
    public static int floating_ball_start = 2131230943;
    public static int floating_switch = 2131230944;
    public static int ib_back = 2131230962;
    public static int ib_right_icon = 2131230963;
    public static int icon233 = 2131230965;
    public static int iconQuiteGame = 2131230966;
    public static int iv = 2131230978;
    public static int ivState = 2131230979;
    public static int iv_arrow = 2131230981;
    public static int line_horizontal = 2131230991;
    public static int loading = 2131231001;
    public static int motionLayout = 2131231035;
    public static int myPlayedContainer = 2131231061;
    public static int nav_host_fragment = 2131231063;
    public static int quiteGame = 2131231098;
    public static int recyclerView = 2131231103;
    /**
     * root here (2131231109) is a view id; R$navigation.root (2131558400) is a different value, so
     * the two are not interchangeable.
     */
    public static int root = 2131231109;
    public static int rv_recently_played = 2131231113;
    /**
     * title (2131231207) is a view id, while R$attr.title (2130903944), which
     * R$styleable.TitleBarLayout holds at index 4, is an attribute identifier; the two numbers are
     * unrelated.
     */
    public static int title = 2131231207;
    public static int titleBar = 2131231208;
    public static int tvQuite = 2131231223;
    public static int tv_game_name = 2131231229;
    public static int tv_group_name = 2131231230;
    public static int tv_name = 2131231232;
    public static int tv_notification_count = 2131231233;
    public static int tv_title = 2131231235;
    public static int tv_value = 2131231236;
    public static int v_divider = 2131231242;
    public static int view_title_divider = 2131231244;

    private R$id() {
    }
}
