/*
 * Gives each named color resource an int identifier that code hands to Android resource lookups.
 * The fields are static and non-final, so they are read at run time rather than inlined as
 * constants, and the private constructor blocks instances, leaving the class as a plain namespace.
 * Values rise by one down the list, in the order the names sort as text, with jumps between some
 * groups. Several names differ only in letter case or in where a number sits, and each of these is
 * a separate identifier.
 */
package com.meta.box.assist;

/**
 * Because no field here is final, none can serve as a switch case label; code must compare with
 * if/else or a lookup, and any code may reassign these values.
 */
public final class R$color {
    /**
     * The black group runs from 2131034145 to 2131034155 in steps of one; the digits after black_
     * are only part of each name and are read by nothing in this class.
     */
    public static int black = 2131034145;
    public static int black_10 = 2131034146;
    public static int black_24 = 2131034147;
    public static int black_38 = 2131034148;
    public static int black_47 = 2131034149;
    /**
     * black_5 falls between black_47 and black_50 because names sort character by character: '4'
     * before '5' puts black_47 first, and black_5 is a prefix of black_50, so it comes before it;
     * its value 2131034150 keeps that order.
     */
    public static int black_5 = 2131034150;
    public static int black_50 = 2131034151;
    public static int black_60 = 2131034152;
    public static int black_66 = 2131034153;
    public static int black_75 = 2131034154;
    public static int black_80 = 2131034155;
    /**
     * colorAccent starts at 2131034169, fourteen above black_80's 2131034155, so identifiers are
     * not contiguous across groups and must never be computed by adding an offset to another
     * field. It sorts ahead of color_000000 because 'A' precedes '_' in character order.
     */
    public static int colorAccent = 2131034169;
    public static int colorPrimary = 2131034172;
    public static int colorPrimaryDark = 2131034173;
    /**
     * color_000000 (2131034174) and black (2131034145) are distinct identifiers; asking for one by
     * name never yields the other, whatever colors they resolve to.
     */
    public static int color_000000 = 2131034174;
    public static int color_004B96 = 2131034175;
    public static int color_0083FA = 2131034176;
    public static int color_00EEEE = 2131034177;
    public static int color_02A0D8 = 2131034178;
    public static int color_02AA5A = 2131034179;
    public static int color_050A1C = 2131034180;
    public static int color_050A1C_80 = 2131034181;
    public static int color_080D2D = 2131034182;
    public static int color_080D2D_30 = 2131034183;
    public static int color_080D2D_40 = 2131034184;
    public static int color_080D2D_5 = 2131034185;
    public static int color_080D2D_50 = 2131034186;
    public static int color_080D2D_70 = 2131034187;
    public static int color_080D2D_90 = 2131034188;
    /**
     * color_080d2d differs from color_080D2D only in letter case; Java names are case-sensitive,
     * so these are two fields, 2131034189 and 2131034182, and the lowercase one sorts right after
     * color_080D2D_90 because uppercase letters precede lowercase ones.
     */
    public static int color_080d2d = 2131034189;
    public static int color_0A0A0A = 2131034190;
    public static int color_0A0B0C = 2131034191;
    public static int color_0BB8F6 = 2131034192;
    public static int color_106EF3 = 2131034193;
    public static int color_11AAFF = 2131034194;
    public static int color_131415 = 2131034195;
    public static int color_141414 = 2131034196;
    public static int color_171717 = 2131034197;
    public static int color_17191C = 2131034198;
    public static int color_181818 = 2131034199;
    public static int color_1878FF = 2131034200;
    public static int color_191818 = 2131034201;
    public static int color_1976FF = 2131034202;
    public static int color_1B1B1B = 2131034203;
    public static int color_1C1C1C = 2131034204;
    public static int color_2194FE = 2131034205;
    public static int color_222222 = 2131034206;
    public static int color_22B62B = 2131034207;
    public static int color_23FF7210 = 2131034208;
    public static int color_262626 = 2131034209;
    public static int color_272829 = 2131034210;
    public static int color_282828 = 2131034211;
    public static int color_2A8EFF = 2131034212;
    public static int color_2FD03B = 2131034213;
    public static int color_2b2835 = 2131034214;
    /**
     * color_30_080d2d (2131034215) and color_080D2D_30 (2131034183) share parts of their names but
     * are separate fields; swapping one for the other loads a different resource.
     */
    public static int color_30_080d2d = 2131034215;
    public static int color_31C83A = 2131034216;
    public static int color_33000000 = 2131034217;
    public static int color_333333 = 2131034218;
    public static int color_333333_13 = 2131034219;
    public static int color_333333_60 = 2131034220;
    /**
     * color_333_40 sorts after color_333333_60 because, at the tenth character, '3' precedes '_';
     * its value 2131034221 follows that text order rather than any numeric reading of the name.
     */
    public static int color_333_40 = 2131034221;
    public static int color_343333 = 2131034222;
    public static int color_3B3C40 = 2131034223;
    public static int color_3E4145 = 2131034224;
    public static int color_4A4A4A = 2131034225;
    public static int color_50000000 = 2131034226;
    /**
     * color_50_080d2d (2131034227) is separate from both color_080D2D_50 (2131034186) and
     * color_80080D2D (2131034240), despite the overlapping digits in all three names.
     */
    public static int color_50_080d2d = 2131034227;
    public static int color_525252 = 2131034228;
    public static int color_555555 = 2131034229;
    public static int color_626262 = 2131034230;
    public static int color_666464 = 2131034231;
    public static int color_666666 = 2131034232;
    public static int color_686868 = 2131034233;
    public static int color_6D9AD7 = 2131034234;
    public static int color_727272 = 2131034235;
    public static int color_787878 = 2131034236;
    public static int color_797979 = 2131034237;
    public static int color_7E7678 = 2131034238;
    public static int color_7fffffff = 2131034239;
    public static int color_80080D2D = 2131034240;
    public static int color_808080 = 2131034241;
    public static int color_80ffffff = 2131034242;
    public static int color_838595 = 2131034243;
    public static int color_888888 = 2131034244;
    public static int color_8B8B8B = 2131034245;
    public static int color_90ffffff = 2131034246;
    public static int color_958C8C = 2131034247;
    public static int color_979797 = 2131034248;
    public static int color_999696 = 2131034249;
    public static int color_999999 = 2131034250;
    public static int color_9E131415 = 2131034251;
    public static int color_9b9fa6 = 2131034252;
    public static int color_9c9ea5 = 2131034253;
    public static int color_A7A7A7 = 2131034254;
    public static int color_AAAAAA = 2131034255;
    public static int color_AEAEAE = 2131034256;
    public static int color_B2ACAA = 2131034257;
    public static int color_B7B8BE = 2131034258;
    public static int color_B9BABB = 2131034259;
    public static int color_BBBBBB = 2131034260;
    public static int color_BCBCBC = 2131034261;
    public static int color_BFBFBF = 2131034262;
    public static int color_C3C4C6 = 2131034263;
    public static int color_C5C4C4 = 2131034264;
    public static int color_C5C5C5_73 = 2131034265;
    public static int color_C6C6C6 = 2131034266;
    public static int color_C7C7C7 = 2131034267;
    public static int color_C7E0FF = 2131034268;
    public static int color_C9C9C9 = 2131034269;
    public static int color_CCCCCC = 2131034270;
    public static int color_CDCDCD = 2131034271;
    public static int color_D2D3D9 = 2131034272;
    public static int color_D2D4D8 = 2131034273;
    public static int color_D4430C = 2131034274;
    public static int color_D4430C_50 = 2131034275;
    public static int color_D4D4D4 = 2131034276;
    public static int color_D6D6D6 = 2131034277;
    public static int color_DB000000 = 2131034278;
    public static int color_DFDFDD = 2131034279;
    public static int color_E33939 = 2131034280;
    public static int color_E4E9EE = 2131034281;
    public static int color_E6E6E6 = 2131034282;
    public static int color_EAEAEA = 2131034283;
    public static int color_EBEBEB = 2131034284;
    public static int color_ECECEC = 2131034285;
    public static int color_EDEFF0 = 2131034286;
    public static int color_EEEEEE = 2131034287;
    public static int color_EEEEEF = 2131034288;
    public static int color_EFEFEF = 2131034289;
    public static int color_F0F0F0 = 2131034290;
    public static int color_F0F1F2 = 2131034291;
    public static int color_F17825 = 2131034292;
    public static int color_F5F7F9 = 2131034293;
    public static int color_F6F7F8 = 2131034294;
    public static int color_F6F7F9 = 2131034295;
    public static int color_F6FAFD = 2131034296;
    public static int color_F74C3D = 2131034297;
    public static int color_F8781B = 2131034298;
    public static int color_F8F8F8 = 2131034299;
    public static int color_F9F9F9 = 2131034300;
    public static int color_FA771C = 2131034301;
    public static int color_FA9620 = 2131034302;
    public static int color_FB6A0D = 2131034303;
    public static int color_FB6A0D_50 = 2131034304;
    public static int color_FC6512 = 2131034305;
    public static int color_FCF0ED = 2131034306;
    public static int color_FD5252 = 2131034307;
    public static int color_FD7E34 = 2131034308;
    public static int color_FD8D73 = 2131034309;
    public static int color_FDE9C1 = 2131034310;
    public static int color_FDFDFD = 2131034311;
    public static int color_FE3B31 = 2131034312;
    public static int color_FEC9D1 = 2131034313;
    public static int color_FF0000 = 2131034314;
    /**
     * color_FF080D2D (2131034315) is yet another identifier alongside color_080D2D, color_080d2d
     * and the suffixed variants; none of them stands in for another.
     */
    public static int color_FF080D2D = 2131034315;
    public static int color_FF2222 = 2131034316;
    public static int color_FF4200 = 2131034317;
    public static int color_FF4411 = 2131034318;
    public static int color_FF4411_50 = 2131034319;
    public static int color_FF5000 = 2131034320;
    public static int color_FF7210 = 2131034321;
    public static int color_FF7210_13 = 2131034322;
    public static int color_FF7210_20 = 2131034323;
    public static int color_FF7210_50 = 2131034324;
    public static int color_FF7211 = 2131034325;
    public static int color_FF7222 = 2131034326;
    public static int color_FF7222_10 = 2131034327;
    public static int color_FF7310 = 2131034328;
    public static int color_FF7A4C = 2131034329;
    public static int color_FF7E22 = 2131034330;
    public static int color_FF8624 = 2131034331;
    public static int color_FF8A1C = 2131034332;
    public static int color_FF8A1C_50 = 2131034333;
    public static int color_FF8A3F = 2131034334;
    public static int color_FF8B17 = 2131034335;
    public static int color_FFA010 = 2131034336;
    public static int color_FFAB71 = 2131034337;
    public static int color_FFB030 = 2131034338;
    public static int color_FFC2A6 = 2131034339;
    public static int color_FFC36C = 2131034340;
    public static int color_FFCE3B = 2131034341;
    public static int color_FFD093 = 2131034342;
    public static int color_FFD3B4 = 2131034343;
    public static int color_FFEEE6 = 2131034344;
    /**
     * Lowercase names begin here at 2131034345, directly after color_FFEEE6 at 2131034344, because
     * every lowercase name sorts after every uppercase one.
     */
    public static int color_a9a9a9 = 2131034345;
    /**
     * color_b9babb (2131034346) and color_B9BABB (2131034259) are two fields with different
     * values; the same holds for color_ebebeb and color_EBEBEB, and for color_cccccc and
     * color_CCCCCC.
     */
    public static int color_b9babb = 2131034346;
    /**
     * color_black_15 and color_black_opacity_60 are unrelated to the black_ group at the top of
     * the class; the names differ by the color_ prefix, and so do the values.
     */
    public static int color_black_15 = 2131034347;
    public static int color_black_opacity_60 = 2131034348;
    public static int color_c1c1c1 = 2131034349;
    public static int color_cc000000 = 2131034350;
    public static int color_cc353535 = 2131034351;
    public static int color_cccccc = 2131034352;
    public static int color_cecfd5 = 2131034353;
    public static int color_d2d2d2 = 2131034354;
    public static int color_d7d7d7 = 2131034355;
    public static int color_d9d9d9 = 2131034356;
    public static int color_e25d01 = 2131034357;
    public static int color_ebebeb = 2131034358;
    public static int color_ebedf4 = 2131034359;
    public static int color_ee5000 = 2131034360;
    public static int color_ee5a08 = 2131034361;
    public static int color_ee7210 = 2131034362;
    public static int color_f2f2f2 = 2131034363;
    public static int color_f3f3f3 = 2131034364;
    public static int color_f4f3f3 = 2131034365;
    public static int color_f4f4f6 = 2131034366;
    public static int color_f5f5f5 = 2131034367;
    public static int color_f5f5f7 = 2131034368;
    public static int color_f5f6f6 = 2131034369;
    public static int color_f7f7f7 = 2131034370;
    public static int color_f9fafb = 2131034371;
    public static int color_fc4d00 = 2131034372;
    public static int color_fe5713_7 = 2131034373;
    public static int color_fedd00 = 2131034374;
    public static int color_ff4c00 = 2131034375;
    public static int color_ff5000 = 2131034376;
    public static int color_ff5000_85 = 2131034377;
    public static int color_ff5a08 = 2131034378;
    public static int color_ff6459 = 2131034379;
    public static int color_ff6868 = 2131034380;
    public static int color_ff7012 = 2131034381;
    public static int color_ff7012_15 = 2131034382;
    /**
     * color_ff7210 (2131034383) is not color_FF7210 (2131034321); the same case split applies to
     * color_ff5000 and color_FF5000, and to color_ff8624 and color_FF8624.
     */
    public static int color_ff7210 = 2131034383;
    public static int color_ff8624 = 2131034384;
    public static int color_ff9500 = 2131034385;
    public static int color_ffa422 = 2131034386;
    public static int color_ffa916 = 2131034387;
    public static int color_fff9e0 = 2131034388;
    /**
     * color_full_transparent_black (2131034389) and transparent (2131034562) are separate
     * identifiers, and code picks one or the other by name.
     */
    public static int color_full_transparent_black = 2131034389;
    public static int color_playing_dot = 2131034390;
    /**
     * d8d8d8 has no color_ prefix, so it sorts after every color_ name; its value 2131034391 still
     * follows color_playing_dot's 2131034390 by one.
     */
    public static int d8d8d8 = 2131034391;
    /**
     * gray_97999A jumps to 2131034438, forty-seven above d8d8d8, with no field in this class
     * taking the values in between.
     */
    public static int gray_97999A = 2131034438;
    public static int gray_99 = 2131034439;
    /**
     * purple_200 starts at 2131034539, exactly one hundred above gray_99's 2131034439.
     */
    public static int purple_200 = 2131034539;
    public static int purple_500 = 2131034540;
    public static int purple_700 = 2131034541;
    /**
     * teal_200 is 2131034555, fourteen above purple_700's 2131034541, another gap between groups.
     */
    public static int teal_200 = 2131034555;
    public static int teal_700 = 2131034556;
    /**
     * text_app_name (2131034559) is a color identifier and is unrelated to R$string.app_name
     * (2131689504), despite the similar names.
     */
    public static int text_app_name = 2131034559;
    public static int transparent = 2131034562;
    /**
     * The digit in the user_like names skips 3, yet the values run without a break from 2131034563
     * to 2131034571, so the digit cannot be used to compute an identifier.
     */
    public static int user_like0 = 2131034563;
    public static int user_like1 = 2131034564;
    public static int user_like2 = 2131034565;
    public static int user_like4 = 2131034566;
    public static int user_like5 = 2131034567;
    public static int user_like6 = 2131034568;
    public static int user_like7 = 2131034569;
    public static int user_like8 = 2131034570;
    public static int user_like9 = 2131034571;
    /**
     * white (2131034572) shares its name with R$drawable.white (2131165354); the two are different
     * resource types, so passing one where the other is expected refers to a different resource.
     */
    public static int white = 2131034572;
    public static int white_11 = 2131034573;
    public static int white_13 = 2131034574;
    public static int white_20 = 2131034575;
    public static int white_40 = 2131034576;
    public static int white_50 = 2131034577;
    public static int white_60 = 2131034578;
    public static int white_80 = 2131034579;
    public static int white_85 = 2131034580;
    public static int white_90 = 2131034581;

    /**
     * Blocks instantiation, so every use goes through the static fields.
     */
    private R$color() {
    }
}
