/*
 * Shows a native alert dialog for a bridge call and answers the call through the listeners it
 * attaches. A positive tap, a negative tap and a cancel each reply on the same callbackId, with
 * the actions "confirm", "cancel" and "dismiss".
 */
package app.bridge;

import android.app.AlertDialog;

public final class AlertDialogTask implements Runnable {
    public final NativeBridge2 bridge;
    public final String title;
    public final String message;
    public final String positiveLabel;
    public final String callbackId;
    public final String negativeLabel;

    public AlertDialogTask(
            NativeBridge2 bridge,
            String title,
            String message,
            String positiveLabel,
            String callbackId,
            String negativeLabel
    ) {
        this.bridge = bridge;
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.callbackId = callbackId;
        this.negativeLabel = negativeLabel;
    }

    @Override
    public final void run() {
        String title = this.title;
        String message = this.message;
        String positiveLabel = this.positiveLabel;
        String callbackId = this.callbackId;
        String negativeLabel = this.negativeLabel;
        NativeBridge2 bridge = this.bridge;
        try {
            var builder = new AlertDialog.Builder(bridge.activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveLabel, new DialogButtonListener(bridge, callbackId, 0));
            // An empty negativeLabel gives a one-button dialog. A null one throws here, and the
            // catch below reports it.
            if (!negativeLabel.isEmpty()) {
                builder.setNegativeButton(negativeLabel, new DialogButtonListener(bridge, callbackId, 1));
            }
            builder.setOnCancelListener(new DialogCancelListener(bridge, callbackId));
            builder.show();
        } catch (Exception ex) {
            // Any failure while building or showing the dialog becomes an error response that
            // carries the exception message.
            bridge.sendResponse(callbackId, false, null, ex.getMessage());
        }
    }
}
