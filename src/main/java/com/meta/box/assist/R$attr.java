/*
 * Gives each custom view attribute an int identifier; R$styleable copies these same numbers into
 * its two arrays as literals, so a change here must be repeated there.
 */
package com.meta.box.assist;

public final class R$attr {
    public static int backgroundColor = 2130903107;
    public static int divider_color = 2130903331;
    public static int isDividerVisible = 2130903484;
    public static int isRightIconVisible = 2130903487;
    public static int loadRoundRadius = 2130903607;
    public static int maxProgress = 2130903646;
    public static int radius = 2130903764;
    public static int rightIcon = 2130903776;
    public static int strokeWidth = 2130903846;
    public static int title = 2130903944;

    private R$attr() {
    }
}
