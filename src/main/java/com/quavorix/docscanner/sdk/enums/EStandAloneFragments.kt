/*
 * Two standalone fragment kinds, CAMERA_PREF and PDF_PREF, as plain constants.
 */
package com.quavorix.docscanner.sdk.enums

enum class EStandAloneFragments {
    CAMERA_PREF,
    PDF_PREF
}
