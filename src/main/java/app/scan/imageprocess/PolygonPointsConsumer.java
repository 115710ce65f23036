/*
 * Rx consumer that takes detected corner points keyed by index and passes them to the fragment's
 * polygon view. It then sizes that view around the bitmap and hides the progress bar once the
 * polygon is showing.
 */
package app.scan.imageprocess;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quavorix.docscanner.sdk.R;
import com.quavorix.docscanner.sdk.ui.ImageEditFragment;

import io.reactivex.functions.Consumer;

import java.util.Map;

public final class PolygonPointsConsumer implements Consumer<Map<Integer, PointF>> {

    public final ImageEditFragment fragment;
    public final Bitmap bitmap;

    public PolygonPointsConsumer(ImageEditFragment fragment, Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override
    public final void accept(Map<Integer, PointF> pointFMap) {
        fragment.polygonView.setPoints(pointFMap);
        fragment.polygonView.setVisibility(View.VISIBLE);
        // The dimension comes back in pixels and is truncated to an int. The view gets the padding
        // on each side, so a 1000x800 bitmap with 16 px padding yields a centered 1032x832 polygon
        // view.
        int padding = (int) fragment.getResources().getDimension(R.dimen.scanPadding);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth() + 2 * padding, bitmap.getHeight() + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        fragment.polygonView.setLayoutParams(layoutParams);
        fragment.hideProgressBar();
    }
}
