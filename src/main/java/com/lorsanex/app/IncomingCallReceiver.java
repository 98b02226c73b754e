/*
 * Handles broadcasts about incoming calls, each carrying the call as a string extra. An
 * incoming-call broadcast hands the parsed payload to NativeBridge. Accept, reject and dismiss
 * stamp a copy of the payload and store it as the pending call in shared preferences. They then
 * cancel the call notification, and accept and reject also bring MainActivity forward with that
 * copy.
 */
package com.lorsanex.app;

import app.bridge.NativeBridge;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.payload.BridgePayload;

public final class IncomingCallReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context ctx, Intent intent) {
      if (intent == null) return;
      String payloadStr = intent.getStringExtra("lorsanex_incoming_call_payload");
      // Starts from a payload built with no arguments, which is kept when the extra is missing or
      // empty or fails to parse. The parse error is swallowed.
      BridgePayload payload = new BridgePayload();
      if (payloadStr != null && !payloadStr.isEmpty()) {
         try {
            payload = new BridgePayload(payloadStr);
         } catch (Exception ignored) {}
      }
      String action = intent.getAction();
      // Any other action is ignored.
      if ("com.lorsanex.app.INCOMING_CALL".equals(action)) {
         NativeBridge.savePendingCall(ctx, payload);
      } else if ("com.lorsanex.app.CALL_ACCEPT".equals(action)
            || "com.lorsanex.app.CALL_REJECT".equals(action)
            || "com.lorsanex.app.CALL_DISMISS".equals(action)) {
         // Any exception here is swallowed and skips the rest of the steps, so the prefs write,
         // the cancel and the launch may not all happen.
         try {
            BridgePayload p = new BridgePayload(payload.toString());
            String actionType;
            if ("com.lorsanex.app.CALL_ACCEPT".equals(action)) actionType = "accept";
            else if ("com.lorsanex.app.CALL_REJECT".equals(action)) actionType = "reject";
            else actionType = "dismiss";
            p.put("call", "kind");
            p.put(actionType, "action");
            p.put(System.currentTimeMillis(), "receivedAt");
            // The stored string replaces any earlier pending entry, and apply writes it to disk
            // asynchronously.
            ctx.getSharedPreferences("lorsanex.incoming.call", Context.MODE_PRIVATE).edit()
                  .putString("pending", p.toString()).apply();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the hash of callId, or of the payload string as posted (not this copy) without
            // one; tag and id must match those used when posting.
            nm.cancel("lorsanex-incoming-call", p.optString("callId", payload.toString()).hashCode());
            // Dismiss only records and cancels, while accept and reject also open the app.
            if (!"dismiss".equals(actionType)) {
               Intent open = new Intent(ctx, MainActivity.class)
                     .putExtra("lorsanex_incoming_call_payload", p.toString())
                     .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
               ctx.startActivity(open);
            }
         } catch (Exception ignored) {}
      }
   }
}
