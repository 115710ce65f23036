/*
 * Runnable that gets the preview adapter from the observer's fragment and, if there is one, makes
 * it rebind every item so the filter previews redraw.
 */
package app.scan.imageprocess;

import androidx.recyclerview.widget.RecyclerView;

import com.quavorix.docscanner.sdk.ui.ImageFilterFragment;

public final class FilterRefreshRunnable implements Runnable {

    public final ImageFilterFragment.PreviewCacheObserver observer;

    public FilterRefreshRunnable(ImageFilterFragment.PreviewCacheObserver cacheObserver) {
        observer = cacheObserver;
    }

    @Override
    public final void run() {
        RecyclerView.Adapter adapter = observer.fragment.getPreviewAdapter();
        // The adapter can be missing, in which case nothing is refreshed.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
