/*
 * Logo placements for a form: three top positions, or NONE.
 */
package com.quavorix.docscanner.sdk.enums

enum class FormLogoPosition {
    LEFT_TOP,
    TOP_CENTER,
    RIGHT_TOP,
    NONE
}
