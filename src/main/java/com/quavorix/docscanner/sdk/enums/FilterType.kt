/*
 * Image filter choices, each with a display name; CLEAR shows as Magic.
 */
package com.quavorix.docscanner.sdk.enums

enum class FilterType(val displayName: String) {
    NONE("None"),
    AUTO("Auto"),
    CLEAR("Magic"),
    GREY_SCALE("Grey Scale"),
    BW1("B&W1"),
    BW2("B&W2"),
    EXPOSURE("Exposure"),
    BW("B&W")
}
