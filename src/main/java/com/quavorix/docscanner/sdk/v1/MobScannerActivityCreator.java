/*
 * Launches ImageEditActivity for a set of input image paths, configured through the nested
 * Builder, and forwards the editing outcome to a listener. Builder collects the context, files,
 * optional output directory and optional custom form scanner; build wraps it, and create validates
 * it and starts the activity. The outcome comes back asynchronously through FileReadyObserver's
 * file list, which Builder.fileObserver watches once observeForFinalDocument registers it.
 */
package com.quavorix.docscanner.sdk.v1;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.quavorix.docscanner.sdk.MobScannerSDK;
import com.quavorix.docscanner.sdk.R;
import com.quavorix.docscanner.sdk.enums.FilterType;
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException;
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver;
import com.quavorix.docscanner.sdk.helpers.Utils;
import com.quavorix.docscanner.sdk.interfaces.ICustomFormScanner;
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener;
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Opens the Image Edit Activity for the given input files so the user can make the necessary edits.
 * To get the callback when the document is ready, or when the user cancelled, subscribe using
 * <code>MobScannerActivityCreator.Builder.observeForFinalDocument(LifecycleOwner, IDocumentReadyListener)</code>.
 */
public class MobScannerActivityCreator {

    /**
     * The creator keeps the Builder itself, so setters called on it after build still change what
     * create sends.
     */
    public final MobScannerActivityCreator.Builder builder;

    public MobScannerActivityCreator(MobScannerActivityCreator.Builder builder) {
        this.builder = builder;
    }

    public void create() {
        // Checks run in order: SDK initialised, then context, then a non-empty file list; the
        // first failing check throws and nothing is started.
        if (MobScannerSDK.isInitialized()) {
            if (builder.context != null) {
                // An empty list is rejected the same way as null, with a NullPointerException.
                if (builder.inputFiles != null && !builder.inputFiles.isEmpty()) {
                    Intent intent = new Intent(builder.context, ImageEditActivity.class);
                    intent.putStringArrayListExtra("files", builder.inputFiles);

                    if(builder.customFormScanner != null) {
                        intent.putExtra("aspect_ratio", builder.customFormScanner.getFormWidthToHeightRatio());
                        // The form scanner's ratio, logo settings, brightness, DPI, width, JPEG
                        // quality and default filter travel as extras; its validation options are
                        // added only when non-null.
                        intent.putExtra("customizeFormDetector", true);
                        intent.putExtra("formlogopos", builder.customFormScanner.getFormLogoPosition());
                        intent.putExtra("formlogotext", builder.customFormScanner.getLogoTextIfAny());
                        intent.putExtra("formlogores", builder.customFormScanner.getLogoResourceDrawable());

                        intent.putExtra("FormPreferredBrightnessRange",
                                builder.customFormScanner.getPreferredBrightnessRange());
                        intent.putExtra("FormPreferredResolutionInDPI",
                                builder.customFormScanner.getPreferredResolutionInDPI());
                        intent.putExtra("formprefwidth",
                                builder.customFormScanner.getPreferredWidth());
                        intent.putExtra("formjpegquality",
                                builder.customFormScanner.getPreferredJpegQuality());
                        if(builder.customFormScanner.getCustomScanValidationOptions() != null) {
                            intent.putExtra("formscanerror", builder.customFormScanner.getCustomScanValidationOptions());
                        }

                        // Keyed by FilterType's simple class name.
                        intent.putExtra(FilterType.class.getSimpleName(), builder.customFormScanner.getDefaultFilter());
                    }

                    // Default directory is the root dir plus the localised new_doc name and a
                    // timestamp (day, short month, 2-digit year, 24-hour hour, minute), so
                    // documents started in the same minute get the same name. The month name
                    // follows the default locale.
                    String outputDir = builder.outputDirectory;
                    if (outputDir == null) {
                        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy-HH-mm", Locale.getDefault());
                        outputDir = Utils.Companion.getRootDir(builder.context) + "/"
                                + builder.context.getString(R.string.new_doc) + " "
                                + format.format(System.currentTimeMillis());
                    }
                    // The chosen or generated folder is passed as dir_name; nothing here creates
                    // the folder.
                    intent.putExtra("dir_name", outputDir);
                    // Started with startActivity rather than for a result, so the caller learns
                    // the outcome through observeForFinalDocument.
                    builder.context.startActivity(intent);
                } else {
                    throw new NullPointerException("Input files can not be NULL or empty. " +
                            "set using Builder.setInputFiles(files)");
                }
            } else {
                throw new NullPointerException("Application context can not be NULL. set using Builder.with(applicationContext)");
            }
        } else {
            throw new SdkNotInitializedException("MobScannerSDK not initialized. " +
                    "Call MobScannerSDK.init() from Application class to use the SDK");
        }
    }

    public static class Builder {
        public ArrayList<String> inputFiles;
        public Context context;
        public String outputDirectory;
        public IDocumentReadyListener callback;
        public ICustomFormScanner customFormScanner;
        /**
         * Delivers one outcome to callback and then unregisters itself, so later updates to the
         * shared file list are ignored; a null list, or no callback, leaves it registered and
         * waiting.
         */
        public final Observer<ArrayList<File>> fileObserver = new Observer<ArrayList<File>>() {
            @Override
            public void onChanged(ArrayList<File> files) {
                if(callback != null && files != null) {
                    // An empty list signals that the user cancelled
                    if(files.isEmpty()) {
                        callback.onUserCancelled();
                        FileReadyObserver.INSTANCE.getFileListObserver().removeObserver(this);
                    } else {
                        callback.onDocumentReady(files);
                        FileReadyObserver.INSTANCE.getFileListObserver().removeObserver(this);
                    }
                }
            }
        };

        /**
         * Every option starts unset; create rejects a missing context or file list, while a null
         * output directory gets the generated default.
         */
        public Builder() {
            inputFiles = null;
            context = null;
            outputDirectory = null;
            callback = null;
            customFormScanner = null;
        }

        public Builder with(Context context) {
            // Stored as given; create uses it both to start the activity and to resolve the root
            // folder and the new_doc string.
            this.context = context;
            return this;
        }

        public Builder setInputFiles(ArrayList<String> files) {
            this.inputFiles = files;
            return this;
        }

        public Builder enableCustomFormScanner(ICustomFormScanner formScanner) {
            this.customFormScanner = formScanner;
            return this;
        }

        public Builder setOutputDirectory(String directory) {
            this.outputDirectory = directory;
            return this;
        }

        /**
         * Does no validation; all checks happen in create.
         */
        public MobScannerActivityCreator build() {
            return new MobScannerActivityCreator(this);
        }

        /**
         * Stores the listener and registers fileObserver on the shared FileReadyObserver list,
         * bound to the given owner's lifecycle.
         */
        public Builder observeForFinalDocument(LifecycleOwner owner, IDocumentReadyListener listener) {
            this.callback = listener;
            FileReadyObserver.INSTANCE.getFileListObserver().observe(owner, fileObserver);
            return this;
        }

    }
}
