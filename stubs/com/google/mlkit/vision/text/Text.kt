// Stands in for ML Kit's recognised Text.
package com.google.mlkit.vision.text

class Text(val text: String)
