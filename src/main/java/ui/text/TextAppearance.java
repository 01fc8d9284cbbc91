/*
 * Reads a text appearance style into fixed fields, then resolves a typeface and applies size,
 * style, colour, shadow and letter spacing to a TextPaint. Typeface resolution is shared state:
 * typeface holds the current best face, and fontResolved marks that no further loading is needed,
 * so getFont and fetchFont return early once it is set. updateMeasureState uses a cached font when
 * canFetchFont finds one. Otherwise it applies a fallback from createTypeface at once and starts
 * fetchFont, whose PaintTypefaceCallback reapplies the loaded face to the same paint.
 * updateDrawState adds colours and shadow on top of that.
 */
package ui.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import com.google.android.material.R;

import androidx.core.content.res.ResourcesCompat;
import com.google.android.material.resources.TextAppearanceFontCallback;

public final class TextAppearance {
    public final ColorStateList textColor;
    public final ColorStateList shadowColor;
    public final String fontFamily;
    public final int fontFamilyResId;
    public final int textStyle;
    /**
     * Value of the android:typeface attribute, defaulting to 1; createTypeface maps 1, 2 and 3 to
     * sans serif, serif and monospace, and any other value to the default face.
     */
    public final int typefaceStyle;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    /**
     * True only when the style set letterSpacing; otherwise applyFont leaves the paint's existing
     * spacing alone.
     */
    public final boolean hasLetterSpacing;
    public final float letterSpacing;
    /**
     * Size in pixels from getDimension, 0 when the style sets none. applyFont writes it to the
     * paint every time, including when it is 0.
     */
    public float textSize;
    public Typeface typeface;
    /**
     * Becomes true once a load attempt has finished or when there is no font resource to load.
     * After that, getFont and fetchFont return the stored face without loading again.
     */
    public boolean fontResolved = false;

    public TextAppearance(Context context, int styleResId) {
        TypedArray array = context.obtainStyledAttributes(styleResId, R.styleable.TextAppearance);
        textSize = array.getDimension(R.styleable.TextAppearance_android_textSize, 0.0F);
        textColor = ResourceHelper.resolveColorStateList(context, array,
                R.styleable.TextAppearance_android_textColor);
        ResourceHelper.resolveColorStateList(context, array,
                R.styleable.TextAppearance_android_textColorHint);
        ResourceHelper.resolveColorStateList(context, array,
                R.styleable.TextAppearance_android_textColorLink);
        textStyle = array.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        typefaceStyle = array.getInt(R.styleable.TextAppearance_android_typeface, 1);
        int familyAttr = R.styleable.TextAppearance_fontFamily;
        int androidFamilyAttr = R.styleable.TextAppearance_android_fontFamily;
        // The app-namespace fontFamily wins when present; otherwise the android: attribute is
        // used. Both the resource id and the string are then read from that same slot.
        if (!array.hasValue(familyAttr)) {
            familyAttr = androidFamilyAttr;
        }
        fontFamilyResId = array.getResourceId(familyAttr, 0);
        fontFamily = array.getString(familyAttr);
        array.getBoolean(R.styleable.TextAppearance_textAllCaps, false);
        shadowColor = ResourceHelper.resolveColorStateList(context, array,
                R.styleable.TextAppearance_android_shadowColor);
        shadowDx = array.getFloat(R.styleable.TextAppearance_android_shadowDx, 0.0F);
        shadowDy = array.getFloat(R.styleable.TextAppearance_android_shadowDy, 0.0F);
        shadowRadius = array.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0.0F);
        // The first array is recycled before the second is obtained, so no read from it may follow
        // this point.
        array.recycle();
        TypedArray materialArray = context.obtainStyledAttributes(styleResId,
                R.styleable.MaterialTextAppearance);
        hasLetterSpacing =
                materialArray.hasValue(R.styleable.MaterialTextAppearance_android_letterSpacing);
        letterSpacing = materialArray
                .getFloat(R.styleable.MaterialTextAppearance_android_letterSpacing, 0.0F);
        materialArray.recycle();
    }

    /**
     * Leaves a face that is already set, for example by getFont, untouched. Each face it builds is
     * combined with textStyle. The typefaceStyle fallback maps 1 to sans serif, 2 to serif, 3 to
     * monospace and any other value to the default face.
     */
    public final void createTypeface() {
        // Try the family name first, then the typeface attribute
        Typeface current = typeface;
        int style = textStyle;
        if (current == null) {
            String family = fontFamily;
            if (family != null) {
                this.typeface = Typeface.create(family, style);
            }
        }
        if (typeface == null) {
            int type = typefaceStyle;
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        typeface = Typeface.DEFAULT;
                    } else {
                        typeface = Typeface.MONOSPACE;
                    }
                } else {
                    typeface = Typeface.SERIF;
                }
            } else {
                typeface = Typeface.SANS_SERIF;
            }
            // Example: typefaceStyle 3 with textStyle 1 produces a bold monospace face.
            typeface = Typeface.create(typeface, style);
        }
    }

    /**
     * Loads the font resource fontFamilyResId synchronously. After the attempt, createTypeface
     * supplies a fallback if nothing loaded, and fontResolved is set so later calls return the
     * stored face at once.
     */
    public final Typeface getFont(Context context) {
        if (fontResolved) {
            return typeface;
        }
        // A restricted context skips the resource load entirely and goes straight to the fallback.
        if (!context.isRestricted()) {
            try {
                Typeface typeface = ResourcesCompat.getFont(context, fontFamilyResId);
                // Assigned even when null. A null clears any earlier fallback, so createTypeface
                // below rebuilds one.
                this.typeface = typeface;
                if (typeface != null) {
                    this.typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }
        // This also runs after a failed or skipped load, while a successfully loaded face is kept
        // as is.
        createTypeface();
        fontResolved = true;
        return typeface;
    }

    /**
     * Delivers a typeface to callback. First it makes sure typeface is non-null, through getFont
     * when the font is cached or through createTypeface otherwise. With a font resource id of 0 or
     * an already resolved font, onFontRetrieved fires at once with synchronous true. Otherwise the
     * font is requested from ResourcesCompat, and the inner callback stores the result and reports
     * it with synchronous false.
     */
    public final void fetchFont(Context context, final TextAppearanceFontCallback callback) {
        if (canFetchFont(context)) {
            getFont(context);
        } else {
            createTypeface();
        }
        final int fontId = fontFamilyResId;
        if (fontId == 0) {
            fontResolved = true;
        }
        if (fontResolved) {
            callback.onFontRetrieved(typeface, true);
            return;
        }
        try {
            // Every outcome of the request marks fontResolved, so a later call reports
            // synchronously instead of requesting again.
            ResourcesCompat.FontCallback resultCallback = new ResourcesCompat.FontCallback() {
                @Override
                public final void onFontRetrievalFailed(int reason) {
                    fontResolved = true;
                    callback.onFontRetrievalFailed(reason);
                }

                @Override
                public final void onFontRetrieved(Typeface face) {
                    // The loaded face is combined with textStyle before it is stored and passed
                    // on, which matches what getFont stores.
                    typeface = Typeface.create(face, textStyle);
                    fontResolved = true;
                    Typeface typeface = TextAppearance.this.typeface;
                    callback.onFontRetrieved(typeface, false);
                }
            };
            // A restricted context is reported through the callback's own failure path, with
            // reason -4, rather than by throwing.
            if (context.isRestricted()) {
                resultCallback.callbackFailAsync(-4, null);
            } else {
                ResourcesCompat.getFont(context, fontId, resultCallback, null);
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource is reported as reason 1 and any other exception as -3; both cases
            // first mark the font resolved.
            fontResolved = true;
            callback.onFontRetrievalFailed(1);
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            fontResolved = true;
            callback.onFontRetrievalFailed(-3);
        }
    }

    /**
     * True only when a font resource id is set, the context is not restricted, and the font is
     * already cached.
     */
    public final boolean canFetchFont(Context context) {
        int fontId = fontFamilyResId;
        Typeface typeface;
        if (fontId != 0) {
            if (!context.isRestricted()) {
                typeface = ResourcesCompat.getCachedFont(context, fontId);
            } else typeface = null;
        } else typeface = null;
        return typeface != null;
    }

    /**
     * Does everything updateMeasureState does, then sets the colour and shadow for the paint's
     * drawableState. When a state has no match, each list's default colour is used.
     */
    public final void updateDrawState(Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        updateMeasureState(context, paint, callback);
        ColorStateList color = textColor;
        // With no text colour the paint gets -16777216, which is opaque black as a packed ARGB
        // int.
        paint.setColor(color != null ? color.getColorForState(paint.drawableState,
                color.getDefaultColor()) : -16777216);
        ColorStateList shadow = shadowColor;
        // With no shadow colour the value is 0, which is fully transparent, so the shadow layer
        // shows nothing.
        int shadowValue = shadow != null ? shadow.getColorForState(paint.drawableState,
                shadow.getDefaultColor()) : 0;
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowValue);
    }

    /**
     * A cached font is applied directly. Otherwise the fallback face is applied now so text can be
     * measured, and fetchFont may later replace it through PaintTypefaceCallback, which also
     * forwards the result to callback.
     */
    public final void updateMeasureState(Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        if (canFetchFont(context)) {
            applyFont(paint, getFont(context));
        } else {
            createTypeface();
            applyFont(paint, typeface);
            fetchFont(context, new PaintTypefaceCallback(this, paint, callback));
        }
    }

    /**
     * typeface must not be null, since its style is read. Example: textStyle 3 (bold and italic)
     * on a face whose style is 1 gives ~1 & 3 = 2, so only the skew is faked and fake bold stays
     * off.
     */
    public final void applyFont(TextPaint paint, Typeface typeface) {
        paint.setTypeface(typeface);
        // Fake the styles the typeface itself lacks
        int style = ~typeface.getStyle() & textStyle;
        paint.setFakeBoldText((style & 1) != 0);
        // Italic is faked with a horizontal skew of -0.25, and 0 clears any earlier skew.
        paint.setTextSkewX((style & 2) != 0 ? -0.25f : 0.0f);
        paint.setTextSize(textSize);
        if (hasLetterSpacing) {
            paint.setLetterSpacing(letterSpacing);
        }
    }
}
