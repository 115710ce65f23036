// Stands in for io.fotoapparat's PreviewStream (written from the SDK's callers): hands preview frames to the frame processor.
package io.fotoapparat.preview

import app.camera.preview.FrameDispatchRunnable
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.parameter.Resolution
import java.util.concurrent.Executors

class PreviewStream(private val configuration: CameraConfiguration, private val size: Resolution) {

    @JvmField
    val frameLock = Any()

    fun dispatchFrameOnBackgroundThread(data: ByteArray) {
        executor.execute(FrameDispatchRunnable(this, data))
    }

    fun dispatchFrame(data: ByteArray) {
        configuration.frameProcessor?.invoke(Frame(size, data))
    }

    /**
     * Test-only wait with no library counterpart: it returns once every frame queued before the
     * call has been handled, because the single executor thread runs tasks in order.
     */
    internal fun awaitFrames() {
        executor.submit(Runnable {}).get()
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "PreviewStream").apply { isDaemon = true } }
    }
}
