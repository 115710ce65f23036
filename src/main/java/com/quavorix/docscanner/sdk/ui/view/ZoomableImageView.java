/*
 * Shows an image through a single Matrix that is fitted and centred on measure, then panned by
 * touch drags and zoomed by pinches. onMeasure rebuilds the matrix and resets currentScale,
 * onTouchEvent adds translations, and ScaleListener adds scalings and records how far the zoomed
 * image overflows the view. The pan clamping in onTouchEvent uses those overflow values, so they
 * reflect the latest accepted pinch step. mode tracks the gesture: 0 idle, 1 one-finger drag, 2
 * multi-touch or pinch.
 */
package com.quavorix.docscanner.sdk.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {

    public ScaleGestureDetector scaleDetector;
    public int mode = 0;
    public Matrix matrix = new Matrix();
    public PointF lastPoint = new PointF(), startPoint = new PointF();
    public float minZoom = 0.5f, maxZoom = 4f;
    /**
     * currentScale is the zoom relative to the fitted size (1 means fitted); baseWidth and
     * baseHeight are the fitted image size in pixels; maxOverflowX and maxOverflowY are set by
     * ScaleListener.
     */
    public float currentScale = 1, offsetX, offsetY, baseWidth, baseHeight, maxOverflowX, maxOverflowY;
    public float[] matrixValues;


    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private int getBmWidth() {
        Drawable drawable = getDrawable();
        return (drawable != null) ? drawable.getIntrinsicWidth() : 0;
    }

    private int getBmHeight() {
        Drawable drawable = getDrawable();
        return (drawable != null) ? drawable.getIntrinsicHeight() : 0;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the image into the view: a view wider than the image fits by height, otherwise by
        // width. E.g. 1080px wide view and 2160px bitmap gives scale 0.5; leftover space is split
        // evenly to centre it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int bmHeight = getBmHeight();
        int bmWidth = getBmWidth();

        float scale;
        if ((float) getMeasuredWidth() / getMeasuredHeight() > (float) bmWidth / bmHeight) {
            scale = (float) getMeasuredHeight() / bmHeight;
        } else {
            scale = (float) getMeasuredWidth() / bmWidth;
        }
        matrix.setScale(scale, scale);

        // A new measure discards any zoom or pan, because setScale above replaces the whole matrix
        // and the zoom level goes back to 1.
        currentScale = 1f;
        baseWidth = bmWidth * scale;
        baseHeight = bmHeight * scale;
        offsetY = getMeasuredHeight() - baseHeight;
        offsetX = getMeasuredWidth() - baseWidth;
        matrix.postTranslate(offsetX / 2.0f, offsetY / 2.0f);

        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a pinch can switch mode to 2 before the
        // pan logic below runs.
        scaleDetector.onTouchEvent(event);
        matrix.getValues(matrixValues);
        float translationX = matrixValues[Matrix.MTRANS_X];
        float translationY = matrixValues[Matrix.MTRANS_Y];
        PointF curr = new PointF(event.getX(), event.getY());
        int action = event.getActionMasked();
        if(action != MotionEvent.ACTION_DOWN) {
            if(action == MotionEvent.ACTION_MOVE) {
                // Pans during a two-finger gesture, or during a one-finger drag while zoomed above
                // minZoom.
                if (mode == 2 || (mode == 1 && currentScale > minZoom)) {
                    boolean correctTranslationY = false, correctTranslationX = false;
                    float deltaX = curr.x - lastPoint.x;
                    float deltaY = curr.y - lastPoint.y;
                    float scaledWidth = Math.round(baseWidth * currentScale);
                    float scaledHeight = Math.round(baseHeight * currentScale);
                    // Chooses which axes to clamp: an image smaller than the view on both axes
                    // moves freely, an axis where it is smaller than the view is locked, and an
                    // axis where it overflows is clamped so no gap opens at the edge.
                    if (scaledWidth < getWidth() && scaledHeight < getHeight()) {
                        correctTranslationX = false;
                        correctTranslationY = false;
                    } else if (scaledWidth < getWidth()) {
                        deltaX = 0;
                        correctTranslationY = true;
                    } else if (scaledHeight < getHeight()) {
                        deltaY = 0;
                        correctTranslationX = true;
                    } else {
                        correctTranslationX = true;
                        correctTranslationY = true;
                    }

                    if (correctTranslationY) {
                        // Keeps the translation within [-maxOverflowY, 0]; with maxOverflowY 1000,
                        // translationY -900 and a drag of -300 the result would be -1200, so
                        // deltaY becomes -100 and the image stops at -1000.
                        if (translationY + deltaY > 0) {
                            deltaY = -translationY;
                        } else if (translationY + deltaY < -maxOverflowY) {
                            deltaY = -(maxOverflowY + translationY);
                        }
                    }

                    if (correctTranslationX) {
                        if (translationX + deltaX > 0) {
                            deltaX = -translationX;
                        } else if (translationX + deltaX < -maxOverflowX) {
                            deltaX = -(maxOverflowX + translationX);
                        }
                    }

                    matrix.postTranslate(deltaX, deltaY);
                    // lastPoint advances only when a pan is applied, so each delta is measured
                    // from the last applied position.
                    lastPoint.set(curr.x, curr.y);
                }
            } else if(action == MotionEvent.ACTION_UP) {
                mode = 0;
                int xDiff = (int) Math.abs(curr.x - startPoint.x);
                int yDiff = (int) Math.abs(curr.y - startPoint.y);
                // Barely moved between down and up: treat as a click
                if (xDiff < 3 && yDiff < 3) performClick();
            } else if(action == MotionEvent.ACTION_POINTER_DOWN) {
                // getX and getY without an index read the first pointer, so panning continues from
                // that finger.
                lastPoint.set(event.getX(), event.getY());
                startPoint.set(lastPoint);
                mode = 2;
            } else if(action == MotionEvent.ACTION_POINTER_UP) {
                // Lifting one of two fingers stops panning until the next ACTION_DOWN or
                // ACTION_POINTER_DOWN.
                mode = 0;
            }
        } else {
            lastPoint.set(event.getX(), event.getY());
            startPoint.set(lastPoint);
            mode = 1;
        }

        setImageMatrix(matrix);
        invalidate();
        // Returns true for every event so the view keeps receiving the whole gesture.
        return true;
    }

    public void setMaxZoom(float maxZoom) {
        // Only checked by ScaleListener.onScale on later pinches; the current zoom is not pulled
        // back to the new limit.
        this.maxZoom = maxZoom;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            // A step that would reach or pass a limit is dropped whole rather than clamped: at 3.9
            // with factor 1.05 the result 4.095 is rejected and the zoom stays at 3.9.
            float newScale = currentScale * mScaleFactor;

            // Only apply the scale while it stays strictly inside the zoom limits
            if (newScale < maxZoom && newScale > minZoom) {
                currentScale = newScale;
                float width = getWidth();
                float height = getHeight();

                float maxScaleByWidth = currentScale * baseWidth;
                maxOverflowX = maxScaleByWidth - width;
                float maxScaleByHeight = currentScale * baseHeight;
                maxOverflowY = maxScaleByHeight - height;

                // When the zoomed image overflows the view on both axes it zooms around the pinch
                // focus, otherwise around the view centre.
                if(maxScaleByWidth > width && maxScaleByHeight > height) {
                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                } else {
                    matrix.postScale(mScaleFactor, mScaleFactor, width / 2f, height / 2f);
                }
            }
            return true;
        }
    }

    /**
     * Creates the detector with an inner ScaleListener that writes this view's fields, allocates
     * the 9-value matrix buffer, and switches to ScaleType.MATRIX so setImageMatrix controls how
     * the drawable is drawn.
     */
    public final void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ImageView.ScaleType.MATRIX);
    }
}
