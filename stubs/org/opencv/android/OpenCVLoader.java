// Stands in for OpenCV's Android loader: loads the native library bundled in org.openpnp:opencv.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV native library not loaded", e);
            return false;
        }
    }
}
