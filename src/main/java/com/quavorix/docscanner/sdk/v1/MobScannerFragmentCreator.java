/*
 * Runs a multi-image document scanning flow inside a host activity. The Builder checks its
 * settings, and build() creates the creator and registers it as a lifecycle observer.
 * createImageCropFragment has to run before cropImage, because it creates the ImageEditFragment
 * for the image at currentIndex. cropImage saves the crop and stacks an ImageFilterFragment on
 * top. That fragment's listener saves the filtered image, returns to the editor, and then either
 * loads the next input or reports every collected file. currentIndex and savedFiles are shared by
 * all of these steps.
 */
package com.quavorix.docscanner.sdk.v1;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.quavorix.docscanner.sdk.MobScannerSDK;
import com.quavorix.docscanner.sdk.R;
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException;
import com.quavorix.docscanner.sdk.helpers.Utils;
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener;
import com.quavorix.docscanner.sdk.interfaces.IMobScannerCommunicator;
import com.quavorix.docscanner.sdk.interfaces.IMobScannerSdkCallback;
import com.quavorix.docscanner.sdk.interfaces.IUserImageReadyListener;
import com.quavorix.docscanner.sdk.ui.ImageEditFragment;
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MobScannerFragmentCreator implements LifecycleObserver, IMobScannerCommunicator {

    public final Builder builder;
    public final ArrayList<File> savedFiles;
    /**
     * Position in builder.inputFiles of the image being edited; it is also the index passed to
     * every callback.
     */
    public int currentIndex = 0;
    public ImageEditFragment imageEditFragment;
    /**
     * Handed to each ImageFilterFragment that cropImage creates.
     */
    public final IUserImageReadyListener userImageReadyListener = new IUserImageReadyListener() {
        @Override
        public void onUserCanceled() {
            // Leaves the filter screen without saving anything or advancing currentIndex.
            builder.activity.onBackPressed();
        }

        @Override
        public void onImageReady(@NotNull Bitmap filteredImage, @Nullable String outDir) {
            if (outDir != null) {
                // Saves as JPEG at quality 100. A null result skips the callback and leaves
                // savedFiles unchanged, but the flow still advances.
                File imageFile = Utils.Companion.saveImage(filteredImage, outDir, Bitmap.CompressFormat.JPEG, 100, 96);
                if (imageFile != null) {
                    builder.callback.onImageEdited(imageFile.getAbsolutePath(), currentIndex);
                    if (savedFiles != null)
                        savedFiles.add(imageFile);
                }
            }
            filteredImage.recycle();
            // Runs whether or not saving succeeded. The filter fragment was put on the back stack,
            // so this returns to the edit fragment.
            builder.activity.onBackPressed();
            // cleanUp sets inputFiles to null, so after the host is destroyed this block is
            // skipped and the flow stops advancing.
            if (builder.inputFiles != null) {
                currentIndex += 1;
                // With 3 inputs, finishing index 2 sets currentIndex to 3. Since 3 > 3 is false,
                // onDocumentReady receives savedFiles.
                if (builder.inputFiles.size() > currentIndex) {
                    // Reuses the existing edit fragment instead of adding a new one.
                    imageEditFragment.loadImage(builder.inputFiles.get(currentIndex));
                    builder.callback.onImageLoadedForEdit(currentIndex);
                } else {
                    builder.callback.onDocumentReady(savedFiles);
                }
            }
        }
    };

    public MobScannerFragmentCreator(Builder builder) {
        this.builder = builder;
        savedFiles = new ArrayList<>();
    }

    /**
     * Drops the activity and the input list when the host activity is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void cleanUp() {
        builder.activity = null;
        builder.inputFiles = null;
    }

    @Override
    public void cropImage(final ICroppedImageReadyListener cropResultListener) {
        // Asynchronous. When the crop comes back null, nothing is saved and no filter screen is
        // shown.
        imageEditFragment.getCroppedImage(croppedImage -> {
            if (croppedImage != null) {
                String outDir = builder.outputDirectory;
                // Without a configured directory, each crop gets a folder under the root
                // directory. Its name is the new_doc string plus a day-month-year-hour-minute
                // stamp with US month abbreviations.
                if (outDir == null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy-HH-mm", Locale.US);
                    outDir = Utils.Companion.getRootDir(builder.activity) + "/" + builder.activity.getString(R.string.new_doc) + "-" + sdf.format(System.currentTimeMillis());
                }
                String fileName = Utils.Companion.saveImage(croppedImage, builder.activity.getApplicationContext(), outDir);
                Bundle bundle = new Bundle();
                bundle.putString("image_file", fileName);
                bundle.putString("dir_name", outDir);
                // Adds the window dimensions to the same bundle the fragment reads its file and
                // directory from.
                Utils.Companion.getWidowHeightWidth(bundle, builder.activity);

                ImageFilterFragment imageFilterFragment = ImageFilterFragment.newInstance();
                imageFilterFragment.setArguments(bundle);
                imageFilterFragment.setUserImageReadyListener(userImageReadyListener);
                // Added to the back stack so that the listener's back press removes only this
                // fragment.
                builder.activity.getSupportFragmentManager()
                        .beginTransaction()
                        .add(builder.containerViewId, imageFilterFragment, ImageFilterFragment.class.getName())
                        .addToBackStack(null)
                        .commit();

                // A listener keeps the cropped bitmap; without one it is freed here.
                if (cropResultListener != null)
                    cropResultListener.onCroppedImageReady(croppedImage);
                else
                    croppedImage.recycle();
            }
        });
    }

    @Override
    public void createImageCropFragment() {
        Bundle bundle = new Bundle();
        // build() guarantees a non-empty list and currentIndex starts at 0, so the first call
        // reads the first input.
        bundle.putString("image_file", builder.inputFiles.get(currentIndex));
        Utils.Companion.getWidowHeightWidth(bundle, builder.activity);
        imageEditFragment = ImageEditFragment.newInstance();
        imageEditFragment.setArguments(bundle);
        String tag = ImageEditFragment.class.getName();
        // Not added to the back stack, so it stays underneath the filter fragments.
        builder.activity.getSupportFragmentManager()
                .beginTransaction()
                .add(builder.containerViewId, imageEditFragment, tag)
                .commit();
        builder.callback.onImageLoadedForEdit(currentIndex);
    }

    public static class Builder {
        public ArrayList<String> inputFiles = null;
        public AppCompatActivity activity = null;
        public String outputDirectory = null;
        public int containerViewId = 0;
        public IMobScannerSdkCallback callback = null;

        /**
         * A containerViewId of 0 is later rejected by build().
         */
        public Builder with(AppCompatActivity activity, int containerViewId) {
            this.activity = activity;
            this.containerViewId = containerViewId;
            return this;
        }

        public Builder setInputFiles(ArrayList<String> inputFiles) {
            this.inputFiles = inputFiles;
            return this;
        }

        public Builder setOutputDirectory(String outputDirectory) {
            this.outputDirectory = outputDirectory;
            return this;
        }

        /**
         * Checks run in a fixed order: SDK initialized, then activity, then a non-empty input
         * list, then a non-zero container id. The first failing check throws. The callback is not
         * checked.
         */
        public IMobScannerCommunicator build() {
            if (MobScannerSDK.isInitialized()) {
                if (activity != null) {
                    if (inputFiles != null && !inputFiles.isEmpty()) {
                        if (containerViewId != 0) {
                            MobScannerFragmentCreator creator = new MobScannerFragmentCreator(this);
                            // cleanUp runs on the host's ON_DESTROY.
                            activity.getLifecycle().addObserver(creator);
                            return creator;
                        } else {
                            throw new InvalidParameterException(containerViewId + " is not a valid resource as containerViewId");
                        }
                    } else {
                        throw new NullPointerException("Input files can not be NULL or empty. set using Builder.setInputFiles(files)");
                    }
                } else {
                    throw new NullPointerException("Activity can not be NULL. set using Builder.with(activity)");
                }
            } else {
                throw new SdkNotInitializedException("MobScannerSDK not initialized. Call MobScannerSDK.init() from Application class to use the SDK");
            }
        }

        public Builder addCallback(IMobScannerSdkCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
