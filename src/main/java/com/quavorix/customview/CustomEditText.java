/*
 * Edit text that loads its typeface from the app's fonts asset folder. It uses the fontName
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

import androidx.appcompat.widget.AppCompatEditText;

import com.quavorix.docscanner.sdk.R;

public class CustomEditText extends AppCompatEditText {


    public CustomEditText(Context context) {
        super(context);
        applyFont(null, context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs, context);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       applyFont(attrs, context);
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
