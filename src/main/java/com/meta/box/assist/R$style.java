/*
 * Gives six style and theme names int identifiers; dots in resource names appear as underscores,
 * so Theme_Assist_Translucent refers to Theme.Assist.Translucent.
 */
package com.meta.box.assist;

public final class R$style {
    public static int AdDialogActivity = 2131755008;
    public static int DialogStyle = 2131755240;
    public static int Theme_Assist = 2131755422;
    public static int Theme_Assist_NoMaterial_Translucent = 2131755423;
    public static int Theme_Assist_Translucent = 2131755424;
    public static int Theme_MetaAd = 2131755480;

    private R$style() {
    }
}
