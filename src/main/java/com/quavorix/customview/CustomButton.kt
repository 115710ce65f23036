/*
 * A button that loads its typeface from an asset under fonts/, named by the fontName attribute of
 * the CustomTextView styleable. Every constructor calls applyFont, but without attributes it
 * returns early and the default typeface stays.
 */
package com.quavorix.customview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatButton
import com.quavorix.docscanner.sdk.R

class CustomButton : AppCompatButton {
    private val D_FONT_NAME = "Karlaregular.ttf"

    constructor(context: Context) : super(context) {
        applyFont(null, context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyFont(attrs, context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        applyFont(attrs, context)
    }

    fun applyFont(attrs: AttributeSet?, context: Context) {
        if (attrs == null) return
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.CustomTextView
        )
        // When the attribute is missing, D_FONT_NAME is used instead, so any button inflated with
        // attributes still tries to load an asset.
        val fontName = typedArray.getString(R.styleable.CustomTextView_fontName)
            ?: D_FONT_NAME
        // A font that cannot be created is logged only if the exception has a message, and the
        // button keeps its current typeface.
        try {
            this.typeface = Typeface.createFromAsset(context.assets, "fonts/$fontName")
        } catch (e: Exception) {
            e.message?.let { Log.e("Exception", it) }
        }
        typedArray.recycle()
    }
}
