package app.camera.preview;

import io.fotoapparat.preview.PreviewStream;

public final class FrameDispatchRunnable implements Runnable {

    public final PreviewStream preview;
    public final byte[] frameData;

    public FrameDispatchRunnable(PreviewStream previewStream, byte[] frameData) {
        preview = previewStream;
        this.frameData = frameData;
    }

    @Override
    public final void run() {
        // Holding the monitor of preview.frameLock during dispatch excludes any other block
        // synchronized on that object.
        synchronized (preview.frameLock) {
            preview.dispatchFrame(this.frameData);
        }
    }
}
