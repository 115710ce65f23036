/*
 * Dialog click handler that dismisses the dialog and then finishes the activity that owns the
 * camera view, whichever button was pressed.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import org.opencv.android.CameraBridgeViewBase;

public class ExitDialogListener implements DialogInterface.OnClickListener {

    public final CameraBridgeViewBase cameraView;

    public ExitDialogListener(CameraBridgeViewBase view) {
        cameraView = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast only succeeds when the view's context is an Activity.
        dialog.dismiss();
        ((Activity) cameraView.getContext()).finish();
    }

}
