/*
 * Holds the camera screen's options with their defaults and sends them through a Parcel. The seven
 * flag and flash fields are written in a fixed order and read back in that same order. The custom
 * form scanner is set only through enableCustomFormScanner and returned by its getter.
 */
package com.quavorix.docscanner.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavorix.docscanner.sdk.enums.FlashMode;
import com.quavorix.docscanner.sdk.interfaces.ICustomFormScanner;

/**
 * Camera screen options, passed to CameraControlActivity as an intent extra under this class's
 * name. The custom form scanner is not parcelled: the activity gets its mode and ratio as extras.
 */
public class CameraConfig implements Parcelable {

    /**
     * writeToParcel never writes this field, so an instance built by CREATOR has it null.
     */
    private ICustomFormScanner customFormScanner;
    private boolean singleImageMode = false;
    private boolean showGalleryIconOnCameraUI = true;
    private FlashMode flashMode = FlashMode.AUTO;
    private boolean showCapturePreview = false;
    private boolean enableZoom = true;
    private boolean exposureCorrection = true;
    private boolean showGrid = false;

    public CameraConfig() {
    }

    /**
     * These reads must follow writeToParcel's order exactly: two bytes, an int, then four bytes.
     * Moving any step on either side shifts every field after it.
     */
    protected CameraConfig(Parcel in) {
        singleImageMode = in.readByte() != 0;
        showGalleryIconOnCameraUI = in.readByte() != 0;
        // The parcel holds the enum's position, so reordering or inserting FlashMode constants
        // changes what stored values mean, and a position past the end throws
        // ArrayIndexOutOfBoundsException.
        flashMode = FlashMode.values()[in.readInt()];
        showCapturePreview = in.readByte() != 0;
        enableZoom = in.readByte() != 0;
        exposureCorrection = in.readByte() != 0;
        showGrid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (singleImageMode ? 1 : 0));
        dest.writeByte((byte) (showGalleryIconOnCameraUI ? 1 : 0));
        dest.writeInt(flashMode.ordinal());
        dest.writeByte((byte) (showCapturePreview ? 1 : 0));
        dest.writeByte((byte) (enableZoom ? 1 : 0));
        dest.writeByte((byte) (exposureCorrection ? 1 : 0));
        dest.writeByte((byte) (showGrid ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android's Parcelable machinery looks up this static field to rebuild instances and arrays.
     */
    public static final Creator<CameraConfig> CREATOR = new Creator<CameraConfig>() {
        @Override
        public CameraConfig createFromParcel(Parcel in) {
            return new CameraConfig(in);
        }

        @Override
        public CameraConfig[] newArray(int size) {
            return new CameraConfig[size];
        }
    };

    public ICustomFormScanner getCustomFormScanner() {
        return customFormScanner;
    }

    /**
     * Passing null clears the scanner.
     */
    public void enableCustomFormScanner(ICustomFormScanner customFormScanner) {
        this.customFormScanner = customFormScanner;
    }

    public boolean isSingleImageMode() {
        return singleImageMode;
    }

    public void setSingleImageMode(boolean singleImageMode) {
        this.singleImageMode = singleImageMode;
    }

    public boolean isShowGalleryIconOnCameraUI() {
        return showGalleryIconOnCameraUI;
    }

    public void setShowGalleryIconOnCameraUI(boolean showGalleryIconOnCameraUI) {
        this.showGalleryIconOnCameraUI = showGalleryIconOnCameraUI;
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    public boolean isShowCapturePreview() {
        return showCapturePreview;
    }

    public void setShowCapturePreview(boolean showCapturePreview) {
        this.showCapturePreview = showCapturePreview;
    }

    public boolean isEnableZoom() {
        return enableZoom;
    }

    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    public boolean isExposureCorrection() {
        return exposureCorrection;
    }

    public void setExposureCorrection(boolean exposureCorrection) {
        this.exposureCorrection = exposureCorrection;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }
}
