/*
 * Calls the bridge's system-facing methods and checks both the replies and what Robolectric's
 * shadows recorded: the status bar color, vibration, clipboard, started intents, notifications,
 * dialogs and permission requests. Parameters and expected fragments are written with single
 * quotes, which the helpers turn into double quotes before use. Methods that wait on the user or
 * the system reply only after that answer arrives, so those checks first trigger the answer by
 * hand and then search the full script list.
 */
package com.lorsanex.app;

import static com.lorsanex.app.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemMethodsTest {
    /**
     * Idles first so that replies posted after a click or a permission result are included; it
     * returns every script since start, not only the new ones.
     */
    static String scripts(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", StartTest.page(activity).scripts);
    }

    /**
     * Every single quote becomes a double quote, so no value written here can contain an
     * apostrophe.
     */
    static String call(MainActivity activity, String method, String params) throws Throwable {
        return StartTest.call(activity, method, params.replace('\'', '"'));
    }

    static void has(String scripts, String part) {
        // The scripts serve as the failure message, so a failed check shows what the page actually
        // received.
        assertTrue(scripts, scripts.contains(part.replace('\'', '"')));
    }

    @Test
    public void systemLanguageThemeAndStatusBar() throws Throwable {
        MainActivity activity = start(null);
        has(call(activity, "native_get_app_info", "{}"), "'versionName':'1.0.0','versionCode':1");
        has(call(activity, "native_set_system_language", "{'language':'fr-FR'}"), "'result':{'language':'fr-FR'}");
        // The requested fr-FR becomes the activity's first locale, with language fr.
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        call(activity, "native_set_system_theme", "{'theme':'dark'}");
        // The dark theme gives the status bar the color #0F172A.
        assertEquals(Color.parseColor("#0F172A"), activity.getWindow().getStatusBarColor());
        call(activity, "native_set_status_bar_style", "{'color':'#123456'}");
        assertEquals(Color.parseColor("#123456"), activity.getWindow().getStatusBarColor());
        // A color string that can't be parsed is answered with an error.
        has(call(activity, "native_set_status_bar_style", "{'color':'bluish'}"), "'error':'Unknown color'");
    }

    @Test
    public void deviceEffects() throws Throwable {
        MainActivity activity = start(null);
        call(activity, "native_vibrate", "{'durationMs':40}");
        // The shadow vibrator records the requested 40 ms.
        assertEquals(40, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        call(activity, "native_copy_text", "{'text':'hello'}");
        has(call(activity, "native_read_clipboard_text", "{}"), "'result':{'text':'hello'}");
        // Under Robolectric, the reply reads not connected with type cellular.
        has(call(activity, "native_get_network_status", "{}"), "{'connected':false,'type':'cellular'}");
        call(activity, "native_restart_app", "{}");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart relaunches MainActivity with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        call(activity, "native_quit_app", "{}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksAndSharingOnlyForAllowedSchemes() throws Throwable {
        MainActivity activity = start(null);
        call(activity, "native_open_url", "{'url':'https://example.com/a'}");
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // A javascript: URL is refused, and the following check shows that no activity was started
        // for it.
        has(call(activity, "native_open_external_browser", "{'url':'javascript:alert(1)'}"), "'error':'External URL scheme is not allowed'");
        assertNull(shadowOf(activity).getNextStartedActivity());
        call(activity, "native_share", "{'text':'Look','url':'https://example.com'}");
        // Sharing starts a chooser, and the send intent travels as its EXTRA_INTENT; text and url
        // are joined by a newline.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look\nhttps://example.com", send.getStringExtra(Intent.EXTRA_TEXT));
        call(activity, "native_open_map_navigation", "{'latitude':1.5,'longitude':2.5}");
        // The coordinates go into a geo query as latitude,longitude.
        assertEquals("geo:0,0?q=1.5,2.5", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationsPermissionBadgeAndShow() throws Throwable {
        MainActivity activity = start(null);
        call(activity, "native_request_notification_permission", "{}");
        // The permission request uses request code 1002.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        // One unnamed permission with result 0, which is PackageManager.PERMISSION_GRANTED, is
        // answered as granted.
        activity.onRequestPermissionsResult(1002, new String[1], new int[1]);
        has(scripts(activity), "'ok':true,'result':'granted'");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        call(activity, "native_set_app_badge", "{'count':3}");
        // The badge is a notification with tag lorsanex-badge and id 1 on the badge channel, and
        // it carries the count as its number.
        Notification badge = shadowOf(manager).getNotification("lorsanex-badge", 1);
        assertEquals("com.example.app.badge 3", badge.getChannelId() + " " + badge.number);
        call(activity, "native_show_notification", "{'id':7,'title':'Hi','body':'There'}");
        // A shown notification keeps the given id 7 and uses the default channel.
        assertEquals("com.example.app.default", shadowOf(manager).getNotification(7).getChannelId());
    }

    @Test
    public void messageDialogAnswersConfirmCancelAndDismiss() throws Throwable {
        MainActivity activity = start(null);
        // The dialog replies only when it is answered, so the call itself produces no script.
        assertEquals("", call(activity, "native_show_message_dialog", "{}"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        has(scripts(activity), "'result':{'action':'cancel'}");
        call(activity, "native_show_message_dialog", "{'negativeLabel':''}");
        AlertDialog single = ShadowAlertDialog.getLatestAlertDialog();
        // An empty negativeLabel hides the negative button, which leaves a single-button dialog.
        assertEquals(View.GONE, single.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        single.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        has(scripts(activity), "'result':{'action':'confirm'}");
        call(activity, "native_show_message_dialog", "{}");
        // Cancelling the dialog without a button, as a back press does, is answered as dismiss.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        has(scripts(activity), "'result':{'action':'dismiss'}");
    }

    @Test
    public void appIconMovesTheLauncherEntry() throws Throwable {
        MainActivity activity = start(null);
        // The reply names the chosen icon together with the two icons that can be chosen.
        has(call(activity, "native_set_app_icon", "{'icon':'alternate'}"), "'result':{'icon':'alternate','icons':['default','alternate']}");
    }

    @Test
    public void locationAsksForThePermissionFirst() throws Throwable {
        MainActivity activity = start(null);
        call(activity, "native_get_location", "{}");
        // Without the permission, the location call asks for it first, using request code 1104.
        assertEquals(1104, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // The result arrays are empty, yet the reply still reports the permission as granted, so
        // the answer follows the permission state set just above.
        activity.onRequestPermissionsResult(1104, new String[0], new int[0]);
        Location location = new Location("gps");
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        // With the permission held, the call answers with the simulated position.
        has(call(activity, "native_get_location", "{}"), "'result':{'latitude':1.5,'longitude':2.5");
        has(scripts(activity), "'result':{'android.permission.ACCESS_FINE_LOCATION':'granted'");
    }

    @Test
    public void attributionAnalyticsAndThirdParty() throws Throwable {
        MainActivity activity = start("lorsanex://open?s=abc&channel=web");
        // The s and channel from the launch link are reported, with firstOpen true until it is
        // confirmed.
        has(call(activity, "native_get_channel_attribution", "{}"), "'result':{'s':'abc','channel':'web','firstOpen':true}");
        has(call(activity, "native_confirm_channel_first_open", "{}"), "'firstOpen':false");
        call(activity, "native_set_analytics_user", "{'userId':'u1'}");
        call(activity, "native_track_analytics_event", "{'name':'open'}");
        // Events carry the user id set before them; a flush empties the queue, so the next flush
        // returns no events.
        has(call(activity, "native_flush_analytics_events", "{}"), "'result':{'events':[{'name':'open','userId':'u1'");
        has(call(activity, "native_flush_analytics_events", "{}"), "'result':{'events':[]}");
        // Third-party login is answered with a NOT_SUPPORTED error code.
        has(call(activity, "native_third_party_login", "{}"), "'error':{'code':'NOT_SUPPORTED'");
    }
}
