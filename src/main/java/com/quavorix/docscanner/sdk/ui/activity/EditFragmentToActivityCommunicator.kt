/*
 * Declares the calls an edit fragment uses to ask its host activity to show retry and exit
 * dialogs.
 */
package com.quavorix.docscanner.sdk.ui.activity

import com.quavorix.docscanner.sdk.model.AlertDialogOptions

interface EditFragmentToActivityCommunicator {
    fun showRetryDialog(retryDialogOptions : AlertDialogOptions)
    fun showExitDialog(exitDialogOptions : AlertDialogOptions)
}
