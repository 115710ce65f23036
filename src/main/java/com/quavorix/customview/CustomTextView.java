/*
 * Text view that sets a typeface from the fonts asset folder. It uses its styleable's fontName
 * attribute when given, otherwise the Karlaregular.ttf default, which the other custom widgets
 * also fall back to. Unlike those widgets, it applies the default even when constructed without
 * attributes.
 */
package com.quavorix.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.quavorix.docscanner.sdk.R;

public class CustomTextView extends AppCompatTextView {
    /**
     * Shared default font file name, resolved under the fonts/ asset folder by every custom widget
     * here.
     */
    public static final String FONT_NAME = "Karlaregular.ttf";

    public CustomTextView(Context context) {
        super(context);
        applyFont(null, context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs, context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(attrs, context);
    }

    public final void applyFont(AttributeSet attrs, Context context) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = a.getString(R.styleable.CustomTextView_fontName);
            if (fontName == null) {
                fontName = FONT_NAME;
            }

            // A failure to load the font is only logged, leaving the view with its existing
            // typeface.
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                setTypeface(typeface);
            } catch (Exception e) {
                Log.e("Exception", e.getMessage());
            }
            a.recycle();
        } else {
            // No attributes means the view was built in code, and the default font is still
            // applied here.
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + FONT_NAME);
                setTypeface(typeface);
            } catch (Exception e) {
                Log.e("Exception", e.getMessage());
            }
        }


    }
}
