/*
 * Robolectric tests of incoming calls: pushes through FirebaseIncomingCallService, broadcasts to
 * IncomingCallReceiver, call links given to the activity, and the bridge calls with which the page
 * takes the stored call. The pending call lives as JSON under "pending" in the incoming-call
 * shared preferences, and its notification is looked up by tag with the call id's hashCode as id;
 * the helpers read state back that way.
 */
package com.lorsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.payload.BridgePayload;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    static final String CALL = "{\"callId\":\"c1\"}";
    final Application app = RuntimeEnvironment.getApplication();

    String stored(String key) {
        // A missing entry reads as "{}", so every key gives "" while no call is stored.
        return new BridgePayload(app.getSharedPreferences("lorsanex.incoming.call", 0).getString("pending", "{}")).optString(key, "");
    }

    Notification posted(String callId) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("lorsanex-incoming-call", callId.hashCode());
    }

    String action(PendingIntent intent) {
        // The package prefix is stripped so assertions compare short action names such as
        // CALL_ACCEPT.
        return shadowOf(intent).getSavedIntent().getAction().replace("com.lorsanex.app.", "");
    }

    void push(String kind, String callId, String callerName) {
        // Each push builds a fresh service through Robolectric and calls onMessageReceived with
        // kind, callId and callerName in the data.
        Robolectric.setupService(FirebaseIncomingCallService.class).onMessageReceived(new RemoteMessage.Builder("app")
            .addData("kind", kind).addData("callId", callId).addData("callerName", callerName).build());
    }

    void broadcast(String action, String payload) {
        // The broadcast is addressed to the receiver class, and idling the main looper delivers it
        // before the caller asserts.
        app.sendBroadcast(new Intent("com.lorsanex.app." + action).setClass(app, IncomingCallReceiver.class)
            .putExtra("lorsanex_incoming_call_payload", payload));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCallPushIsStoredAndNotified() {
        // A push whose kind is not call stores nothing.
        push("chat", "c0", "Ann");
        assertEquals("", stored("callId"));
        push("call", "c1", "Ann");
        assertEquals("c1", stored("callId"));
        Notification shown = posted("c1");
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
        // The same activity intent serves for a tap and as the full-screen intent, while removing
        // the notification and its answer and decline buttons send the three call actions.
        assertEquals(shown.contentIntent, shown.fullScreenIntent);
        assertEquals("CALL_DISMISS", action(shown.deleteIntent));
        assertEquals("CALL_ACCEPT", action(shown.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)));
        assertEquals("CALL_REJECT", action(shown.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)));
    }

    @Test
    public void receiverActions() {
        // Each round posts a call notification and sends one action: the action is stored, the
        // notification is cancelled, and only accept and reject open an activity.
        for (String action : new String[] {"accept", "reject", "dismiss"}) {
            broadcast("INCOMING_CALL", CALL);
            assertNotNull(posted("c1"));
            broadcast("CALL_" + action.toUpperCase(), CALL);
            assertEquals(action, stored("action"));
            assertNull(posted("c1"));
            assertEquals(!action.equals("dismiss"), shadowOf(app).getNextStartedActivity() != null);
        }
    }

    @Test
    public void callLinksAtStartAndOnNewIntent() {
        // A call link at start stores the caller from its query parameters; later intents carry
        // the call as a JSON payload parameter or as an extra, each replacing the stored call.
        MainActivity activity = StartTest.start("lorsanex://call?callId=c2&callerName=Bo");
        assertEquals("Bo", stored("callerName"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lorsanex://call?payload=%7B%22callId%22:%22c3%22%7D")));
        assertEquals("c3", stored("callId"));
        activity.onNewIntent(new Intent().putExtra("lorsanex_incoming_call_payload", CALL));
        assertEquals("c1", stored("callId"));
    }

    @Test
    public void thePageTakesTheCallAndTheToken() throws Throwable {
        MainActivity activity = StartTest.start(null);
        push("call", "c4", "Di");
        // Consuming returns the stored call once; a second consume gives an empty result.
        assertTrue(StartTest.call(activity, "native_consume_notification_action", "{}").contains("c4"));
        assertTrue(StartTest.call(activity, "native_consume_notification_action", "{}").contains("\"result\":{}"));
        Robolectric.setupService(FirebaseIncomingCallService.class).onNewToken("tok");
        String scripts = StartTest.call(activity, "native_get_push_registration", "{}");
        // A new token reaches the page as pushTokenChanged and is returned by the registration
        // call.
        assertTrue(scripts.contains("pushTokenChanged") && scripts.contains("{\"token\":\"tok\"}"));
    }

    @Test
    public void emptyCallerUnknownActionMalformedCall() throws Throwable {
        push("call", "c5", "");
        // A call without a caller name is stored but shows no notification.
        assertEquals("c5", stored("callId"));
        assertNull(posted("c5"));
        broadcast("INCOMING_CALL", "{\"callId\":\"c6\",\"action\":\"hold\"}");
        // An unknown action such as hold is stored as open.
        assertEquals("open", stored("action"));
        app.getSharedPreferences("lorsanex.incoming.call", 0).edit().putString("pending", "bad").commit();
        // Unparseable stored text gives an empty result; because stored would throw on that text,
        // its empty answer shows the entry was replaced or removed.
        assertTrue(StartTest.call(StartTest.start(null), "native_consume_notification_action", "{}").contains("\"result\":{}"));
        assertEquals("", stored("callId"));
    }
}
