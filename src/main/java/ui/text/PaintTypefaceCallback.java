/*
 * Font callback that, on success, applies the retrieved typeface to a captured TextPaint through
 * TextAppearance.applyFont and then forwards the result to an outer callback. Failures are
 * forwarded without touching the paint.
 */
package ui.text;

import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearanceFontCallback;

public final class PaintTypefaceCallback extends TextAppearanceFontCallback {

    public final TextAppearance appearance;
    public final TextPaint paint;
    public final TextAppearanceFontCallback callback;

    public PaintTypefaceCallback(TextAppearance appearance, TextPaint paint, TextAppearanceFontCallback callback) {
        super();
        this.appearance = appearance;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        callback.onFontRetrievalFailed(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean synchronous) {
        // The paint is updated before the outer callback runs, so that callback already sees the
        // new face, style and size on the paint.
        appearance.applyFont(paint, typeface);
        callback.onFontRetrieved(typeface, synchronous);
    }
}
