// Stands in for OpenCV's Android camera view; the SDK only asks it for its context.
package org.opencv.android;

import android.content.Context;
import android.view.View;

public class CameraBridgeViewBase extends View {

    public CameraBridgeViewBase(Context context) {
        super(context);
    }
}
