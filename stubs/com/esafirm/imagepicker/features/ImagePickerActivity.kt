// Stands in for com.esafirm.imagepicker's gallery screen: lists the images in Pictures and DCIM and returns the chosen ones.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.esafirm.imagepicker.model.Image
import java.io.File

class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val themeId = intent.getIntExtra("theme", 0)
        if (themeId != 0) setTheme(themeId)
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("folderTitle")
        val single = intent.getBooleanExtra("single", false)
        val folderMode = intent.getBooleanExtra("folderMode", false)
        // Images here come from walking the public Pictures and DCIM folders for five file
        // extensions, unlike the library, which reads them from the device's media store.
        val images = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM).flatMap { dir ->
            Environment.getExternalStoragePublicDirectory(dir).walk()
                .filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp", "bmp") }
        }.sortedBy { if (folderMode) it.path else it.name }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this,
            if (single) android.R.layout.simple_list_item_1 else android.R.layout.simple_list_item_multiple_choice,
            images.map { if (folderMode) "${it.parentFile?.name}/${it.name}" else it.name })
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        if (single) {
            list.setOnItemClickListener { _, _, position, _ -> finishWith(listOf(images[position])) }
        } else {
            list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            val done = Button(this)
            done.setText(android.R.string.ok)
            done.setOnClickListener { finishWith(images.filterIndexed { i, _ -> list.isItemChecked(i) }) }
            layout.addView(done)
        }
        setContentView(layout)
    }

    private fun finishWith(files: List<File>) {
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra("selectedImages", ArrayList(files.map { Image(it.path) })))
        finish()
    }
}
