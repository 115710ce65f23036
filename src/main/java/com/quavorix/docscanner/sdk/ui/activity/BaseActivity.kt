/*
 * Each button dismisses the dialog and then calls the listener. Closing the dialog any other way,
 * such as Back, calls neither method.
 */
package com.quavorix.docscanner.sdk.ui.activity

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quavorix.docscanner.sdk.interfaces.IConfirmationDialogListener

/**
 * Base of the SDK's activities: a yes / no confirmation dialog.
 */
open class BaseActivity : AppCompatActivity() {

    fun showConfirmationDialog(@StringRes message: Int, listener: IConfirmationDialogListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes) { dialog, _ ->
                dialog.dismiss()
                // The listener is called after dismiss, so it can open another dialog without the
                // old one still showing.
                listener.onYes()
            }
            .setNegativeButton(android.R.string.no) { dialog, _ ->
                dialog.dismiss()
                listener.onNo()
            }
            .show()
    }
}
