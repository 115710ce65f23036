/*
 * Starts image capture or selection for the scanner and reads the chosen paths back from the
 * result Intent. The fromCamera overloads fill in the default request code and a new CameraConfig,
 * then launch CameraControlActivity for a result; the fromGallery overloads launch a folder-mode
 * picker from the esafirm image picker library. Callers pass the Intent received in
 * onActivityResult to getImages. Both launch paths throw SdkNotInitializedException unless
 * MobScannerSDK is initialized.
 */
package com.quavorix.docscanner.sdk.v1;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.quavorix.docscanner.sdk.MobScannerSDK;
import com.quavorix.docscanner.sdk.config.CameraConfig;
import com.quavorix.docscanner.sdk.enums.DocScanTypes;
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException;
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity;

import java.util.ArrayList;

public class InputImagePicker {

    /**
     * Default request codes, used unless the caller supplies its own; results arrive in the
     * calling activity's onActivityResult under them.
     */
    public static final int IMAGE_PICKER_CAMERA = 1000;
    public static final int IMAGE_PICKER_GALLERY = 1001;

    public static void fromCamera(Activity activity) {
        fromCamera(activity, IMAGE_PICKER_CAMERA, new CameraConfig());
    }

    public static void fromCamera(Activity activity, CameraConfig config) {
        fromCamera(activity, IMAGE_PICKER_CAMERA, config);
    }

    public static void fromCamera(Activity activity, int requestCode) {
        fromCamera(activity, requestCode, new CameraConfig());
    }

    public static void fromCamera(Activity activity, int requestCode, CameraConfig config) {
        if (MobScannerSDK.isInitialized()) {
            Intent intent = new Intent(activity, CameraControlActivity.class);
            // The whole config travels under the class's fully qualified name as the key.
            intent.putExtra(CameraConfig.class.getName(), config);
            // A custom form scanner takes precedence over single-image mode, and only the form
            // mode also passes the form's width-to-height ratio.
            if(config.getCustomFormScanner() != null) {
                intent.putExtra("scan_mode", DocScanTypes.Document_FORM);
                intent.putExtra("aspect_ratio", config.getCustomFormScanner().getFormWidthToHeightRatio());
            } else if(config.isSingleImageMode()) {
                intent.putExtra("scan_mode", DocScanTypes.Document_SINGLE);
            } else {
                intent.putExtra("scan_mode", DocScanTypes.Document);
            }
            intent.putExtra("show_gallery_icon", config.isShowGalleryIconOnCameraUI());
            // setFlags replaces any existing flags with read-URI permission alone.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
        } else {
            throw new SdkNotInitializedException("MobScannerSDK not initialized. " +
                    "Call MobScannerSDK.init() from Application class to use the SDK");
        }
    }

    public static void fromGallery(Boolean singleSelect, Activity activity) {
        fromGallery(singleSelect, activity, IMAGE_PICKER_GALLERY);
    }

    public static void fromGallery(Boolean singleSelect, Activity activity, int requestCode) {
        if (MobScannerSDK.isInitialized()) {
            boolean writePermission = (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean readPermission = (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            // Both storage permissions are required; if either is missing, only an error is
            // logged, no picker opens and no result is delivered.
            if (writePermission && readPermission) {
                ImagePicker imagePicker = ImagePicker.create(activity)
                        .showCamera(false)
                        .folderMode(true)
                        .toolbarFolderTitle("Select Image");
                if (singleSelect) {
                    imagePicker.single();
                }

                // A theme value of 0 leaves the picker's own theme in place.
                if (MobScannerSDK.getTheme() != 0) {
                    imagePicker.theme(MobScannerSDK.getTheme());
                }
                imagePicker.start(requestCode);
            } else {
                Log.e("ImagePicker", "WRITE_EXTERNAL_STORAGE or READ_EXTERNAL_STORAGE Permission not granted");
            }
        } else {
            throw new SdkNotInitializedException("MobScannerSDK not initialized. " +
                    "Call MobScannerSDK.init() from Application class to use the SDK");
        }
    }

    public static ArrayList<String> getImages(Intent data) {
        ArrayList<String> imagePaths = null;
        if (data == null)
            return null;
        // Picker results carry Image objects under selectedImages, which are turned into paths;
        // otherwise the string list under files is returned as it is.
        ArrayList<Image> images = data.hasExtra("selectedImages")
                ? data.<Image>getParcelableArrayListExtra("selectedImages") : null;
        if (images != null) {
            imagePaths = new ArrayList<>();
            for (Image image : images) {
                imagePaths.add(image.getPath());
            }
        } else if (data.hasExtra("files")) {
            imagePaths = data.getStringArrayListExtra("files");
        }
        // Null when data is null or holds neither extra.
        return imagePaths;
    }
}
