/*
 * Font callback that hands a typeface to a TypefaceApplier unless it has been cancelled. On
 * success it passes the retrieved face; on failure it passes the face given at construction.
 */
package ui.text;

import android.graphics.Typeface;

import com.google.android.material.resources.TextAppearanceFontCallback;

public final class TypefaceCallback extends TextAppearanceFontCallback {

    public final TypefaceApplier applier;
    public final Typeface typeface;
    /**
     * While true, neither callback method calls the applier, and nothing in this class sets it
     * back to false.
     */
    public boolean cancelled;

    public TypefaceCallback(TypefaceApplier applier, Typeface typeface) {
        this.typeface = typeface;
        this.applier = applier;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        // Fall back to the typeface given at construction
        if (!cancelled) {
            applier.apply(typeface);
        }
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean synchronous) {
        if (!cancelled) {
            applier.apply(typeface);
        }
    }

    /**
     * Receives whichever typeface the callback settles on, either the retrieved face or the
     * fallback.
     */
    public interface TypefaceApplier {
        void apply(Typeface typeface);
    }
}
