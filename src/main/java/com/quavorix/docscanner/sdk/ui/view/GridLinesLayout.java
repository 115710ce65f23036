/*
 * Draws a rule-of-thirds grid over its own area: two horizontal and two vertical lines, each drawn
 * by a ColorDrawable about 0.9dp thick. onLayout sizes the two drawables, and onDraw reuses them
 * for both positions by shifting the canvas to each line and back. setGridColor recolours both
 * drawables and schedules a redraw.
 */
package com.quavorix.docscanner.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GridLinesLayout extends View {

    /**
     * Semi-transparent white: alpha 160 of 255 over full white.
     */
    public static final int DEFAULT_COLOR = Color.argb(160, 255, 255, 255);

    public ColorDrawable horizontalLine, verticalLine;
    public final float lineWidth;
    public int gridColor = DEFAULT_COLOR;

    public GridLinesLayout(@NonNull Context context) {
        this(context, null);
    }

    public GridLinesLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        horizontalLine = new ColorDrawable(gridColor);
        verticalLine = new ColorDrawable(gridColor);
        // 0.9dp converted to pixels for the current screen; at density 3 this is 2.7px, which
        // onLayout rounds to 3px.
        lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.9f, context.getResources().getDisplayMetrics());
    }

    private int getLineCount() {
        return 2;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Drawing happens in view-local coordinates, so the line spans the view's own width
        horizontalLine.setBounds(0, 0, right - left, Math.round(lineWidth));
        verticalLine.setBounds(0, 0, Math.round(lineWidth), bottom);
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(@ColorInt int gridColor) {
        this.gridColor = gridColor;
        horizontalLine.setColor(gridColor);
        verticalLine.setColor(gridColor);
        // postInvalidate rather than invalidate, so the setter may also be called off the UI
        // thread.
        postInvalidate();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int lineCount = getLineCount();
        for (int i = 0; i < lineCount; i++) {
            // Line i sits at (i + 1) / (lineCount + 1) of the size, which gives 1/3 and 2/3 for
            // two lines; a 900px tall view gets horizontal lines at y = 300 and 600.
            float fraction = (1f / (getLineCount() + 1)) * (i + 1f);
            canvas.translate(0, fraction * getHeight());
            horizontalLine.draw(canvas);
            canvas.translate(0, -fraction * getHeight());
            canvas.translate(fraction * getWidth(), 0);
            verticalLine.draw(canvas);
            canvas.translate(-fraction * getWidth(), 0);
        }
    }
}
