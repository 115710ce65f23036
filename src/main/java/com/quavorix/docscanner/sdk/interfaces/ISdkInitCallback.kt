/*
 * Signals a successful initialisation, or a failure carrying a message string.
 */
package com.quavorix.docscanner.sdk.interfaces

interface ISdkInitCallback {
    fun onInitSuccess()
    fun onInitError(message: String)
}
