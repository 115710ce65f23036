/*
 * Compound view whose brightness and contrast seek bars are inflated from a layout. Whenever
 * either bar changes, whether the user moved it or code set it, both current values go to the
 * registered listener. A user drag also shows the bar's name and value in a label. A reset label
 * restores the defaults of 150 and 100 and clears that label. The constructors call initViews,
 * which assigns the bars and label that the other methods use.
 */
package com.quavorix.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quavorix.docscanner.sdk.R;

public class ColorControllerView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    public static final float DEFAULT_BRIGHTNESS = 150f;
    public static final float DEFAULT_CONTRAST = 100f;
    public SeekBar brightnessBar;
    public SeekBar contrastBar;
    public TextView valueText;
    public IColorControlValueListener valueListener;

    public ColorControllerView(Context context) {
        super(context);
        this.initViews();
    }

    public ColorControllerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.initViews();
    }

    public ColorControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.initViews();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Contrast is set before brightness, and each setProgress can fire onProgressChanged. The
     * listener may therefore first see the new contrast paired with the old brightness. Floats are
     * truncated, so 150.7 becomes 150.
     */
    public void setBrightnessContrast(float brightness, float contrast){
        contrastBar.setProgress((int)contrast);
        brightnessBar.setProgress((int)brightness);
    }

    public void setValueListener(IColorControlValueListener listener){
        valueListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label, so programmatic changes such as a reset leave the text
        // as it was set.
        if(fromUser) {
            if (seekBar.getId() == R.id.brightness) {
                valueText.setText(getContext().getString(R.string.brightness) + " " + progress);
            } else if (seekBar.getId() == R.id.contrast) {
                valueText.setText(getContext().getString(R.string.contrast) + " " + progress);
            }
        }
        // Reports the values of both bars, not just the one that moved.
        if(valueListener != null){
            valueListener.onValueChanged((float)  brightnessBar.getProgress(), (float)  contrastBar.getProgress());
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public final void initViews(){
        View view = inflate(getContext(), R.layout.layout_brightness_contrast, this);

        brightnessBar = view.findViewById(R.id.brightness);
        contrastBar = view.findViewById(R.id.contrast);

        // The defaults are set before this view is attached as the change listener, so initial
        // setup sends nothing to valueListener.
        brightnessBar.setProgress((int) DEFAULT_BRIGHTNESS);
        contrastBar.setProgress((int) DEFAULT_CONTRAST);

        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        valueText = view.findViewById(R.id.valueTxt);

        TextView resetTxt = view.findViewById(R.id.resetTxt);
        resetTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBrightnessContrast(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST);
                valueText.setText("");
            }
        });


    }
}
