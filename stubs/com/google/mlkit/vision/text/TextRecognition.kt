// Stands in for ML Kit's TextRecognition entry point.
package com.google.mlkit.vision.text

object TextRecognition {

    @JvmStatic
    fun getClient() = TextRecognizer()
}
