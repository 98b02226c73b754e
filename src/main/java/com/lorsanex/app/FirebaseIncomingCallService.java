package com.lorsanex.app;

import app.bridge.NativeBridge;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.payload.BridgePayload;

import java.util.HashMap;

public final class FirebaseIncomingCallService extends FirebaseMessagingService {
   @Override
   public void onNewToken(String newToken) {
      // A null token is stored as an empty string, so this write never puts null under fcmToken.
      this.getSharedPreferences("lorsanex.push", MODE_PRIVATE).edit()
            .putString("fcmToken", newToken != null ? newToken : "")
            .apply();
      // setPackage keeps the broadcast within this app's own receivers.
      this.sendBroadcast(new Intent("com.lorsanex.app.PUSH_TOKEN_CHANGED").setPackage(this.getPackageName()));
   }

   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      // getData holds the string entries of the message, without the google., gcm., from,
      // message_type and collapse_key keys.
      // Works on a copy, so the map kept in the message is not changed through the payload.
      HashMap data = new HashMap<>(remoteMessage.getData());
      Object kind = data.get("kind");
      // Any message that is not a call, including one with no kind entry, is ignored.
      if (!"call".equals(kind)) {
         return;
      }
      BridgePayload payload = new BridgePayload(data);
      NativeBridge.savePendingCall(this, payload);
   }
}
