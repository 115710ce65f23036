/*
 * Two no-argument callbacks, onYes and onNo, for a two-way answer.
 */
package com.quavorix.docscanner.sdk.interfaces

interface IConfirmationDialogListener {
    fun onYes()
    fun onNo()
}
