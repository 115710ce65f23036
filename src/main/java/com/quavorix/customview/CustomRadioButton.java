/*
 * Radio button that loads its typeface from the app's fonts asset folder. It uses the fontName
 * attribute of the CustomTextView styleable, or the CustomTextView default when that attribute is
 * absent. Only instances inflated with attributes get this font; the code-only constructor passes
 * null and keeps the stock typeface.
 */
package com.quavorix.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.quavorix.docscanner.sdk.R;

public class CustomRadioButton extends AppCompatRadioButton {


    public CustomRadioButton(Context context) {
        super(context);
        applyFont(null, context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs, context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(attrs, context);
    }

    /**
     * Unlike applyFont, this does not catch a failure to load the asset.
     */
    public void setTypeFace(String fontName, Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
        this.setTypeface(font);
    }

    public final void applyFont(AttributeSet attrs, Context context) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = a.getString(R.styleable.CustomTextView_fontName);
            if (fontName == null) {
                fontName = CustomTextView.FONT_NAME;
            }

            // A missing or unreadable font file is only logged, leaving the current typeface, and
            // the typed array is still recycled afterwards.
            try {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                setTypeface(typeface);
            } catch (Exception e) {
                Log.e("Exception", e.getMessage());
            }
            a.recycle();
        }


    }
}
