/*
 * The SDK's own four flash modes, separate from the camera library's Flash type.
 */
package com.quavorix.docscanner.sdk.enums

enum class FlashMode {
    AUTO, ON, OFF, TORCH
}
