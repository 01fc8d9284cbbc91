/*
 * Static helpers that read a colour state list or a drawable from a styled attribute array. When
 * the attribute holds a resource id, they prefer AppCompatResources; otherwise they fall back to
 * the array's own getter. A further helper tests whether the configured font scale counts as
 * large.
 */
package ui.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

public final class ResourceHelper {
    /**
     * Resolution order: if the attribute exists and holds a non-zero resource id,
     * AppCompatResources resolves it. A null from there, a zero id or an absent attribute all fall
     * through to the array's getter, which also covers colours given as literal values.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return array.getColorStateList(index);
    }

    /**
     * Follows the same fallback order as resolveColorStateList, applied to a TintTypedArray.
     */
    public static ColorStateList resolveTintColorStateList(Context context, TintTypedArray tintArray, int index) {
        if (tintArray.hasValue(index)) {
            int resourceId = tintArray.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return tintArray.getColorStateList(index);
    }

    /**
     * Follows the same fallback order for drawables. An attribute with no value ends in the
     * array's getDrawable, which yields null.
     */
    public static Drawable resolveDrawable(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return array.getDrawable(index);
    }

    /**
     * Large means a font scale of at least 1.3: 1.3 counts as large, 1.29 does not.
     */
    public static boolean isLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 1.3F;
    }
}
