/*
 * Gives each layout resource name an int identifier for inflation. The values rise by one in runs:
 * 2131427356 to 2131427362, then 2131427389 to 2131427393, then 2131427464 to 2131427465, so
 * entries that sit next to each other in the list are not always adjacent numbers.
 */
package com.meta.box.assist;

public final class R$layout {
    public static int activity_developer = 2131427356;
    public static int adapter_developer_boolean_select_item = 2131427357;
    public static int adapter_developer_conifg_item = 2131427358;
    public static int adapter_developer_group_item = 2131427359;
    public static int adapter_developer_space_item = 2131427360;
    public static int adapter_played = 2131427361;
    public static int adapter_simple_select_txt_item = 2131427362;
    public static int dialog_fragment_simple = 2131427389;
    public static int dialog_fragment_simple_select_txt = 2131427390;
    public static int floating_ball_health_game = 2131427391;
    public static int floating_ball_layout = 2131427392;
    public static int fragment_developer_env = 2131427393;
    public static int view_ad_free_float_notice_layout = 2131427464;
    public static int view_title_bar = 2131427465;

    private R$layout() {
    }
}
