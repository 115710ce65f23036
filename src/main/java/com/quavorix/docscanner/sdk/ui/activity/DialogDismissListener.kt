/*
 * Shared stateless click handler that only dismisses the clicked dialog; the retry dialog uses it
 * for its negative button.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.content.DialogInterface

object DialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }

}
