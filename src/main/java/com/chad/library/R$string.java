/*
 * Holds integer identifiers for string resources as public static fields, one per named string, so
 * other code can pass a field such as brvah_loading to an Android resource lookup instead of a
 * literal. No instances are needed, and the fields are the class's only state.
 */
package com.chad.library;

public final class R$string {
    /**
     * Each field is a distinct int, and the values rise in declaration order. For example,
     * abc_action_bar_home_description is 0x7f0f0000 and the next field is 0x7f0f0001.
     */
    public static int abc_action_bar_home_description = 0x7f0f0000;
    public static int abc_action_bar_up_description = 0x7f0f0001;
    public static int abc_action_menu_overflow_description = 0x7f0f0002;
    public static int abc_action_mode_done = 0x7f0f0003;
    public static int abc_activity_chooser_view_see_all = 0x7f0f0004;
    public static int abc_activitychooserview_choose_application = 0x7f0f0005;
    public static int abc_capital_off = 0x7f0f0006;
    public static int abc_capital_on = 0x7f0f0007;
    public static int abc_menu_alt_shortcut_label = 0x7f0f0008;
    public static int abc_menu_ctrl_shortcut_label = 0x7f0f0009;
    public static int abc_menu_delete_shortcut_label = 0x7f0f000a;
    public static int abc_menu_enter_shortcut_label = 0x7f0f000b;
    public static int abc_menu_function_shortcut_label = 0x7f0f000c;
    public static int abc_menu_meta_shortcut_label = 0x7f0f000d;
    public static int abc_menu_shift_shortcut_label = 0x7f0f000e;
    public static int abc_menu_space_shortcut_label = 0x7f0f000f;
    public static int abc_menu_sym_shortcut_label = 0x7f0f0010;
    public static int abc_prepend_shortcut_label = 0x7f0f0011;
    public static int abc_search_hint = 0x7f0f0012;
    public static int abc_searchview_description_clear = 0x7f0f0013;
    public static int abc_searchview_description_query = 0x7f0f0014;
    public static int abc_searchview_description_search = 0x7f0f0015;
    public static int abc_searchview_description_submit = 0x7f0f0016;
    public static int abc_searchview_description_voice = 0x7f0f0017;
    public static int abc_shareactionprovider_share_with = 0x7f0f0018;
    public static int abc_shareactionprovider_share_with_application = 0x7f0f0019;
    public static int abc_toolbar_collapse_description = 0x7f0f001a;
    /**
     * The four brvah_ fields take consecutive values from 0x7f0f0024 to 0x7f0f0027.
     */
    public static int brvah_load_complete = 0x7f0f0024;
    public static int brvah_load_end = 0x7f0f0025;
    public static int brvah_load_failed = 0x7f0f0026;
    public static int brvah_loading = 0x7f0f0027;
    public static int search_menu_title = 0x7f0f0080;
    public static int status_bar_notification_info_overflow = 0x7f0f0081;

    /**
     * Being private, the constructor stops other classes from creating instances, so callers reach
     * the fields only through the class name.
     */
    private R$string() {
    }
}
