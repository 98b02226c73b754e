/*
 * Replies with action "dismiss" when the dialog is cancelled without a button, for example by the
 * back key or a tap outside. This way the caller gets an answer in that case too.
 */
package app.bridge;

import android.content.DialogInterface;

import app.payload.BridgePayload;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final NativeBridge2 bridge;
    public final String callbackId;

    public DialogCancelListener(NativeBridge2 bridge, String callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        String callbackId = this.callbackId;
        NativeBridge2 bridge = this.bridge;
        try {
            BridgePayload result = new BridgePayload();
            result.put("dismiss", "action");
            bridge.sendResponse(callbackId, true, result, null);
        } catch (Exception ex) {
            // If the success reply fails, an error reply with the exception message is sent
            // instead.
            bridge.sendResponse(callbackId, false, null, ex.getMessage());
        }
    }
}
