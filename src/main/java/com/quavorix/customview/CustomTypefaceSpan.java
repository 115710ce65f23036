package com.quavorix.customview;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Style-aware replacement for the android:TypefaceSpan
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    public final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    /**
     * Applies the typeface to the paint, faking bold and italic where the
     * paint's previous style had them but the new typeface does not.
     */
    public static void applyTypefaceToPaint(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Styles the old typeface had but tf lacks. For example, old BOLD_ITALIC (3) with tf
        // ITALIC (2) gives 3 & ~2 = 1, which fakes bold only.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            // The fakes are only ever switched on here, never cleared.
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Applied to both draw and measure state, so measured widths match the rendered text.
        applyTypefaceToPaint(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypefaceToPaint(paint, typeface);
    }
}
