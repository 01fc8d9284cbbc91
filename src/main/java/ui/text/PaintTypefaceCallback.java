package ui.text;

import android.graphics.Typeface;
import android.text.TextPaint;

import task.BaseInitTask;

/**
 * Applies a loaded font to the paint before forwarding, so the wrapped callback sees the paint
 * already updated. Failures pass straight through.
 */
public final class PaintTypefaceCallback extends BaseInitTask {

    public final TextAppearance appearance;
    public final TextPaint paint;
    public final BaseInitTask callback;

    public PaintTypefaceCallback(TextAppearance appearance, TextPaint paint, BaseInitTask callback) {
        super();
        this.appearance = appearance;
        this.paint = paint;
        this.callback = callback;
    }

    @Override
    public final void onFontFailed(int reason) {
        callback.onFontFailed(reason);
    }

    @Override
    public final void onFontLoaded(Typeface typeface, boolean synchronous) {
        appearance.applyFont(paint, typeface);
        callback.onFontLoaded(typeface, synchronous);
    }
}
