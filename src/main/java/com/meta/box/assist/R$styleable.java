/*
 * Pairs each custom view's attribute array with index constants. The arrays hold literal copies of
 * R$attr values, in the order of their indices, so GameLoadingView_maxProgress = 2 selects
 * GameLoadingView[2] = 2130903646, which equals R$attr.maxProgress. A TypedArray read with one of
 * these arrays keeps that same order.
 */
package com.meta.box.assist;

public final class R$styleable {
    public static int GameLoadingView_backgroundColor = 0;
    public static int GameLoadingView_loadRoundRadius = 1;
    public static int GameLoadingView_maxProgress = 2;
    public static int GameLoadingView_radius = 3;
    public static int GameLoadingView_strokeWidth = 4;
    public static int[] GameLoadingView = {
            2130903107, 2130903607, 2130903646, 2130903764, 2130903846
    };

    public static int TitleBarLayout_divider_color = 0;
    public static int TitleBarLayout_isDividerVisible = 1;
    public static int TitleBarLayout_isRightIconVisible = 2;
    public static int TitleBarLayout_rightIcon = 3;
    public static int TitleBarLayout_title = 4;
    public static int[] TitleBarLayout = {
            2130903331, 2130903484, 2130903487, 2130903776, 2130903944
    };

    private R$styleable() {
    }
}
