package com.lorsanex.app;

import A0.H_2;

import app.bridge.NativeBridge;

import android.content.Intent;
import android.os.BaseBundle;

import maps.PayloadMap;

import com.google.firebase.messaging.FirebaseMessagingService;

import payloads.BridgePayload;

import java.util.HashMap;

public final class FirebaseIncomingCallService extends FirebaseMessagingService {
   @Override
   public void d(String newToken) {
      // A null token is stored as an empty string, so this write never puts null under fcmToken.
      this.getSharedPreferences("sampleapp.push", 0).edit()
            .putString("fcmToken", newToken != null ? newToken : "")
            .apply();
      // setPackage keeps the broadcast within this app's own receivers.
      this.sendBroadcast(new Intent("com.sampleapp.app.PUSH_TOKEN_CHANGED").setPackage(this.getPackageName()));
   }

   @Override
   public void c(H_2 remoteMessage) {
      // Lazily collect the string entries of the message bundle, skipping reserved keys.
      if (remoteMessage.b == null) {
         PayloadMap collected = new PayloadMap(0);
         BaseBundle bundle = remoteMessage.a;
         for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
               String text = (String) value;
               // Only string values survive, and keys with the google. or gcm. prefix, plus from,
               // message_type and collapse_key, are dropped.
               if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                     && !key.equals("message_type") && !key.equals("collapse_key")) {
                  collected.put(key, text);
               }
            }
         }
         remoteMessage.b = collected;
      }
      // Works on a copy, so the map kept in the message is not changed through the payload.
      HashMap data = new HashMap<>(remoteMessage.b);
      Object kind = data.get("kind");
      // Any message that is not a call, including one with no kind entry, is ignored.
      if (!"call".equals(kind)) {
         return;
      }
      BridgePayload payload = new BridgePayload(data);
      NativeBridge.savePendingCall(this, payload);
   }
}
