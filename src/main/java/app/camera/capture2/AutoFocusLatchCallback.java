/*
 * Lets a thread wait for autofocus to finish: the camera callback counts down a shared latch
 * whatever the focus result.
 */
package app.camera.capture2;

import android.hardware.Camera;

import java.util.concurrent.CountDownLatch;

public final class AutoFocusLatchCallback implements Camera.AutoFocusCallback {

    public final CountDownLatch latch;

    public AutoFocusLatchCallback(CountDownLatch countDownLatch) {
        latch = countDownLatch;
    }

    public final void onAutoFocus(boolean success, Camera camera) {
        latch.countDown();
    }
}
