/*
 * Two commands: create the crop fragment, and crop with an optional ready-listener.
 */
package com.quavorix.docscanner.sdk.interfaces

interface IMobScannerCommunicator {
    fun createImageCropFragment()
    fun cropImage(cropListener: ICroppedImageReadyListener?)
}
