/*
 * Forwards a push-token broadcast to the web layer as a "pushTokenChanged" event with an empty
 * payload. The token itself is not read from the intent.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.payload.BridgePayload;

import com.lorsanex.app.MainActivity;

public final class PushTokenReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public PushTokenReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the activity has a bridge are dropped.
        NativeBridge2 bridge = activity.bridge;
        if (bridge != null) {
            bridge.emitEvent("pushTokenChanged", new BridgePayload());
        }
    }
}
