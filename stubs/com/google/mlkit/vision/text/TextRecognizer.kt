// Stands in for ML Kit's on-device TextRecognizer: hands the image to Debian's tesseract-ocr (English).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class TextRecognizer {

    /**
     * Every call runs on a newly started thread, not on an executor owned by the recogniser.
     */
    fun process(image: InputImage): Task<Text> = Tasks.call(Executor { Thread(it).start() }) {
        val bitmap = Bitmap.createBitmap(image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotation.toFloat()) }, true)
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract exited with " + process.exitValue())
            Text(text.trim())
        } finally {
            png.delete()
        }
    }
}
