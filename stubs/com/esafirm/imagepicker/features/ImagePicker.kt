// Stands in for com.esafirm.imagepicker's ImagePicker (not served): opens ImagePickerActivity for a result.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent

class ImagePicker private constructor(private val activity: Activity) {

    private val intent = Intent(activity, ImagePickerActivity::class.java)

    fun showCamera(showCamera: Boolean) = apply { intent.putExtra("showCamera", showCamera) }

    fun folderMode(folderMode: Boolean) = apply { intent.putExtra("folderMode", folderMode) }

    fun toolbarFolderTitle(title: String) = apply { intent.putExtra("folderTitle", title) }

    fun single() = apply { intent.putExtra("single", true) }

    fun theme(theme: Int) = apply { intent.putExtra("theme", theme) }

    fun start(requestCode: Int) = activity.startActivityForResult(intent, requestCode)

    companion object {
        @JvmStatic
        fun create(activity: Activity) = ImagePicker(activity)
    }
}
