/*
 * Forwards a vertical scroll distance of any Number type to the fragment as a Float.
 */
package app.camera.capture

import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment

class VerticalScrollReference(
    val fragment: BaseCameraCaptureFragment
) : Function1<Any, Unit> {
    override fun invoke(distance: Any) {
        fragment.onVerticalScroll((distance as Number).toFloat())
    }
}
