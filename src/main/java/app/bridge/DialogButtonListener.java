/*
 * Answers a tap on an alert dialog button through the bridge callback. Mode 0, attached to the
 * positive button, replies with action "confirm". Any other mode, used for the negative button,
 * replies with "cancel".
 */
package app.bridge;

import android.content.DialogInterface;

import app.payload.BridgePayload;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final NativeBridge2 bridge;
    public final String callbackId;

    public DialogButtonListener(NativeBridge2 bridge, String callbackId, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NativeBridge2 bridge;
        switch (mode) {
            case 0: {
                String callbackId = this.callbackId;
                bridge = this.bridge;
                try {
                    BridgePayload result = new BridgePayload();
                    result.put("confirm", "action");
                    bridge.sendResponse(callbackId, true, result, null);
                } catch (Exception ex) {
                    // If building or sending the success reply throws, a failure reply with the
                    // exception message is attempted on the same callbackId.
                    bridge.sendResponse(callbackId, false, null, ex.getMessage());
                }
                break;
            }
            default: {
                String callbackId = this.callbackId;
                bridge = this.bridge;
                try {
                    BridgePayload result = new BridgePayload();
                    result.put("cancel", "action");
                    bridge.sendResponse(callbackId, true, result, null);
                } catch (Exception ex) {
                    bridge.sendResponse(callbackId, false, null, ex.getMessage());
                }
                break;
            }
        }
    }
}
