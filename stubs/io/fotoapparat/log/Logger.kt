// Stands in for io.fotoapparat's Logger and logcat() (written from the SDK's callers).
package io.fotoapparat.log

import android.util.Log

fun interface Logger {
    fun log(message: String)
}

fun logcat(): Logger = Logger { Log.d("Fotoapparat", it) }
