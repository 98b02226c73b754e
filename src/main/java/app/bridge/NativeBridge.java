/*
 * Static helpers for the bridge: numeric version comparison, the incoming-call flow,
 * classification of request routes, and opening HTTP connections with manually followed redirects.
 * An incoming call enters through handleIncomingIntent, which passes its payload to
 * savePendingCall. That method stores the normalized payload under the key "pending" in a private
 * preferences file, then calls showIncomingCallNotification. takePendingCall later reads and
 * deletes that entry and cancels the notification, using the same tag and the callId hash as
 * notification id, so both sides must derive the id the same way. One pending call is held at a
 * time: a new save overwrites the previous one.
 */
package app.bridge;

import app.payload.BridgePayload;
import app.notification.BridgeConfig;
import app.notification.NotificationHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.lorsanex.app.IncomingCallReceiver;
import com.lorsanex.app.MainActivity;
import com.lorsanex.app.R;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

public abstract class NativeBridge
{
    public static final String[] nativeMethods = {
            "native_get_capabilities", "native_get_app_info", "native_get_device_info",
            "native_get_system_directories", "native_get_storage_config", "native_ensure_directory",
            "native_clear_directory", "native_get_system_languages", "native_get_system_language",
            "native_set_system_language", "native_get_system_theme", "native_set_system_theme",
            "native_set_status_bar_style", "native_pick_file", "native_pick_files",
            "native_pick_image", "native_pick_video", "native_pick_media",
            "native_open_camera", "native_take_camera_photo", "native_take_camera_video",
            "native_save_media_to_gallery", "native_list_media_devices", "native_capture_screenshot",
            "native_get_notification_permission", "native_request_notification_permission",
            "native_open_notification_settings", "native_show_notification",
            "native_consume_notification_action", "native_get_full_screen_intent_permission",
            "native_open_full_screen_intent_settings", "native_get_push_registration",
            "native_request_media_permission", "native_set_audio_output",
            "native_start_audio_recording", "native_stop_audio_recording", "native_open_app_settings",
            "native_open_url", "native_share", "native_vibrate",
            "native_get_network_status", "native_copy_text", "native_read_clipboard_text",
            "native_save_file", "native_save_text_file", "native_open_path",
            "native_show_message_dialog", "native_restart_app", "native_quit_app",
            "native_get_splash_ad_state", "native_install_splash_ad",
            "native_clear_splash_ad", "native_get_app_icon_state", "native_set_app_icon",
            "native_set_app_badge", "check_h5_update", "install_h5_update",
            "confirm_h5_update_ready", "rollback_h5_update", "get_h5_update_status",
            "native_get_viewport_metrics", "native_set_keyboard_mode", "native_hide_keyboard",
            "native_set_screen_orientation", "native_get_screen_orientation",
            "native_check_permissions", "native_request_permissions",
            "native_open_permission_settings", "native_open_in_app_browser",
            "native_get_in_app_browser_state", "native_in_app_browser_back",
            "native_in_app_browser_forward", "native_in_app_browser_reload",
            "native_close_in_app_browser", "native_clear_in_app_browser_cache",
            "native_open_external_browser", "native_get_third_party_capabilities",
            "native_third_party_login", "native_third_party_share",
            "native_clear_third_party_session", "native_get_location",
            "native_open_map_navigation", "native_get_storage_space", "native_download_file",
            "native_unzip_file",
            "native_get_channel_attribution", "native_confirm_channel_first_open",
            "native_set_analytics_user", "native_track_analytics_event",
            "native_flush_analytics_events"
    };
    /**
     * Path prefixes that isStaticAsset treats as static regardless of file extension.
     */
    public static final String[] staticPrefixes = {
            "/assets/", "/fonts/", "/native-bridge/", "/doc/", "/invite/", "/terms/"
    };
    /**
     * Routes under these prefixes are never static; isStaticAsset checks them before any other
     * rule.
     */
    public static final String[] apiPrefixes = {"/api/", "/uploads/"};
    /**
     * Holds the api prefixes followed by the static prefixes in a single array.
     */
    public static final String[] routePrefixes = {
            "/api/", "/uploads/", "/assets/", "/fonts/", "/native-bridge/", "/doc/", "/invite/", "/terms/"
    };
    
    // ========== 版本比较 ==========
    
    public static int compareVersions(final String versionOne, final String versionTwo) {
        // Everything from the first '-' on is dropped before comparing, so pre-release tags do not
        // affect order: "2.1.0-beta" and "2.1.0" compare equal.
        final int dashIndex1 = versionOne.trim().indexOf('-');
        final String baseOne = dashIndex1 >= 0 ? versionOne.trim().substring(0, dashIndex1) : versionOne.trim();
        final int dashIndex2 = versionTwo.trim().indexOf('-');
        final String baseTwo = dashIndex2 >= 0 ? versionTwo.trim().substring(0, dashIndex2) : versionTwo.trim();
        final String[] partsOne = baseOne.split("\\.");
        final String[] partsTwo = baseTwo.split("\\.");
        // Parts are compared numerically as BigInteger, and missing parts count as zero: "1.2.10"
        // vs "1.2.9" gives 1 at the third part, and "1.0" vs "1.0.0" gives 0. The result is -1, 0
        // or 1.
        for (int maxLen = Math.max(partsOne.length, partsTwo.length), i = 0; i < maxLen; i++) {
            final BigInteger a = i < partsOne.length ? parseVersionPart(partsOne[i]) : BigInteger.ZERO;
            final BigInteger b = i < partsTwo.length ? parseVersionPart(partsTwo[i]) : BigInteger.ZERO;
            final int cmp = a.compareTo(b);
            if (cmp != 0) return cmp;
        }
        return 0;
    }
    
    /**
     * Keeps only the leading digits of a part, so "3rc1" gives 3, while "rc1", an empty part or
     * null gives zero; BigInteger avoids overflow for very long numbers.
     */
    public static BigInteger parseVersionPart(final String versionString) {
        try {
            final String numPart = versionString.replaceAll("[^0-9].*$", "");
            return numPart.isEmpty() ? BigInteger.ZERO : new BigInteger(numPart);
        } catch (final Exception e) {
            return BigInteger.ZERO;
        }
    }
    
    // ========== 来电通知 ==========
    
    public static BridgePayload takePendingCall(final Context context) {
        // Reads the single stored call; a missing or empty entry returns an empty payload and
        // touches nothing else.
        final SharedPreferences prefs = context.getSharedPreferences("lorsanex.incoming.call", Context.MODE_PRIVATE);
        final String rawPayload = prefs.getString("pending", "");
        if (rawPayload == null || rawPayload.isEmpty()) return new BridgePayload();
        // The entry is removed before parsing, so a malformed payload is dropped rather than
        // returned again on the next call.
        context.getSharedPreferences("lorsanex.incoming.call", Context.MODE_PRIVATE).edit().remove("pending").apply();
        try {
            final BridgePayload payload = new BridgePayload(rawPayload);
            // Without a callId the whole payload string is used, mirroring the id rule in
            // showIncomingCallNotification so the cancel aims at the notification it posted.
            final String callId = payload.optString("callId", payload.toString());
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("lorsanex-incoming-call", callId.hashCode());
            return payload;
        } catch (final Exception e) {
            return new BridgePayload();
        }
    }
    
    /**
     * Builds a broadcast to IncomingCallReceiver carrying the payload as a string extra; the
     * action string tells accept, reject and dismiss apart, and FLAG_UPDATE_CURRENT replaces the
     * extras of a matching existing intent.
     */
    public static PendingIntent buildCallIntent(final Context context, final BridgePayload payload, final String action, final int requestCode) {
        final Intent intent = new Intent(context, IncomingCallReceiver.class).setAction(action).putExtra("lorsanex_incoming_call_payload", payload.toString());
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    public static void savePendingCall(final Context context, final BridgePayload payload) {
        try {
            // Works on a copy parsed from the payload's string form, so the caller's object is not
            // modified.
            final BridgePayload enriched = new BridgePayload(payload.toString());
            // kind defaults to "call" and is written back, so the stored payload always has it.
            enriched.put(enriched.optString("kind", "call"), "kind");
            final String action = enriched.optString("action", "open");
            // Any action other than exactly "accept", "reject" or "dismiss" becomes "open"; the
            // match is case-sensitive, so "Accept" also becomes "open".
            final String validAction = !"accept".equals(action) && !"reject".equals(action) && !"dismiss".equals(action) ? "open" : action;
            enriched.put(validAction, "action");
            // receivedAt is the save time in epoch milliseconds.
            enriched.put(System.currentTimeMillis(), "receivedAt");
            // Storing comes before posting, so if the notification fails the exception is
            // swallowed and the call still waits in preferences for takePendingCall.
            context.getSharedPreferences("lorsanex.incoming.call", Context.MODE_PRIVATE).edit().putString("pending", enriched.toString()).apply();
            showIncomingCallNotification(context, enriched);
        } catch (final Exception ignored) {
        }
    }
    
    /**
     * Posts an ongoing call-style notification with open, accept, reject and dismiss intents,
     * under the tag that takePendingCall cancels.
     */
    public static void showIncomingCallNotification(final Context context, final BridgePayload payload) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelId = context.getPackageName() + ".incoming-call";
        // Notification channels exist only from API 26; creating the same channel id again does
        // not add a duplicate, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = NotificationHelper.createCallChannel(channelId);
            NotificationHelper.setCallChannelDescription(channel);
            NotificationHelper.setLockscreenPublic(channel);
            NotificationHelper.enableChannelVibration(channel);
            NotificationHelper.showChannelBadge(channel);
            manager.createNotificationChannel(channel);
        }
        final String callId = payload.optString("callId", payload.toString());
        // The notification id is the callId hash, so two payloads with the same callId replace one
        // notification instead of stacking.
        final int notificationId = callId.hashCode();
        final Intent openIntent = new Intent(context, MainActivity.class).putExtra("lorsanex_incoming_call_payload", payload.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent openPendingIntent = PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Offsets 1, 2 and 3 from the id give each pending intent its own request code; another
        // call with a different callId hash uses other codes, so FLAG_UPDATE_CURRENT does not swap
        // their payload extras.
        final PendingIntent acceptIntent = buildCallIntent(context, payload, "com.lorsanex.app.CALL_ACCEPT", notificationId + 1);
        final PendingIntent rejectIntent = buildCallIntent(context, payload, "com.lorsanex.app.CALL_REJECT", notificationId + 2);
        final PendingIntent dismissIntent = buildCallIntent(context, payload, "com.lorsanex.app.CALL_DISMISS", notificationId + 3);
        // The caller name falls back from callerName to fromName to "Incoming call", and it also
        // becomes the body text when body is absent.
        final String callerName = payload.optString("callerName", payload.optString("fromName", "Incoming call"));
        final Person caller = new Person.Builder().setName(callerName).build();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_call);
        builder.setColor(context.getColor(R.color.call_accent));
        builder.setColorized(true);
        builder.setContentTitle(payload.optString("title", "Incoming call"));
        builder.setContentText(payload.optString("body", callerName));
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ongoing and not auto-cancelled, so the notification stays until it is cancelled by tag
        // and id, as takePendingCall does.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(openPendingIntent);
        builder.setDeleteIntent(dismissIntent);
        // The open intent also serves as the full-screen intent, so when the system grants
        // full-screen display, MainActivity opens with the payload extra.
        builder.setFullScreenIntent(openPendingIntent, true);
        // CallStyle.forIncomingCall needs both intents and a named person; these checks raise
        // first with their own messages.
        Objects.requireNonNull(rejectIntent, "declineIntent is required");
        Objects.requireNonNull(acceptIntent, "answerIntent is required");
        if (TextUtils.isEmpty(callerName)) {
            throw new IllegalArgumentException("person must have a non-empty a name");
        }
        builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, rejectIntent, acceptIntent));
        manager.notify("lorsanex-incoming-call", notificationId, builder.build());
    }
    
    /**
     * Takes a call payload from an intent extra or, failing that, from the app's call URI, and
     * hands it to savePendingCall; a null intent or no payload does nothing.
     */
    public static void handleIncomingIntent(final MainActivity activity, final Intent intent) {
        if (intent == null) return;
        String payloadRaw = intent.getStringExtra("lorsanex_incoming_call_payload");
        final Uri callUri = intent.getData();
        // The URI is tried only when the extra is missing or empty; scheme and host are compared
        // ignoring case.
        if ((payloadRaw == null || payloadRaw.isEmpty()) && callUri != null &&
                "lorsanex".equalsIgnoreCase(callUri.getScheme()) && "call".equalsIgnoreCase(callUri.getHost())) {
            // A whole payload in the payload query parameter takes precedence over the individual
            // fields below.
            payloadRaw = callUri.getQueryParameter("payload");
            if (payloadRaw == null || payloadRaw.isEmpty()) {
                final BridgePayload fromQuery = new BridgePayload();
                // Otherwise the payload is built from these six parameters, skipping absent or
                // empty ones: ?callId=7&token= gives a payload with only callId.
                for (final String key : new String[] {"callId", "roomId", "callerId", "callerName", "mediaType", "token"}) {
                    final String value = callUri.getQueryParameter(key);
                    if (value != null && !value.isEmpty()) {
                        try {
                            fromQuery.put(value, key);
                        } catch (final Exception ignored) {
                        }
                    }
                }
                payloadRaw = fromQuery.toString();
            }
        }
        if (payloadRaw == null || payloadRaw.isEmpty()) return;
        try {
            // If parsing fails nothing is saved, and any earlier pending call stays as it was.
            savePendingCall(activity, new BridgePayload(payloadRaw));
        } catch (final Exception ignored) {
        }
    }
    
    // ========== HTTP 工具 ==========
    
    public static boolean isStaticAsset(final String route) {
        // Null is never static, and api and uploads routes are excluded before the other rules.
        if (route == null) return false;
        if (startsWithAny(route, apiPrefixes)) return false;
        // A route is static when it is a single top-level file with a listed extension, compared
        // lower-cased, or when it starts with a static prefix: "/Main.JS" matches, but
        // "/js/main.js" does not.
        return route.toLowerCase(Locale.ROOT).matches("/[^/]+\\.(html|js|css|json|png|webp|svg|jpg|jpeg|gif|ico|woff2|woff|ttf|txt|map)$") ||
                "/favicon.ico".equals(route) ||
                startsWithAny(route, staticPrefixes);
    }
    
    // Redirects are followed manually, at most three times.
    public static HttpURLConnection openConnection(final String url, final BridgeConfig config, final int readTimeout) throws IOException {
        // The first URL goes through AppUrls.parseUpdateUrl with the config, and each redirect
        // target is passed back through it the same way.
        URL targetUrl = AppUrls.parseUpdateUrl(url, config);
        // Up to three redirects are followed, and a fourth 3xx response throws; on success the
        // connection is returned still open, and the caller reads and disconnects it.
        for (int redirects = 0; redirects <= 3; redirects++) {
            final HttpURLConnection connection = (HttpURLConnection) targetUrl.openConnection();
            // Automatic redirects are off so that each hop can be sent through parseUpdateUrl.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(readTimeout);
            // Identity encoding and the no-cache settings ask for raw, fresh bytes on every
            // request.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.connect();
            final int statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) return connection;
            // Any status that is neither 2xx nor 3xx, such as 404 or 500, disconnects and throws
            // with the status code.
            if (statusCode < 300 || statusCode >= 400 || redirects >= 3) {
                connection.disconnect();
                throw new IllegalStateException("Unexpected HTTP status: " + statusCode);
            }
            final String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.trim().isEmpty()) {
                throw new IllegalStateException("Redirect response is missing Location");
            }
            // Relative Location values are resolved against the current URL, so "/v2/app.zip"
            // keeps the current host.
            targetUrl = AppUrls.parseUpdateUrl(new URL(targetUrl, location).toString(), config);
        }
        throw new IllegalStateException("Too many HTTP redirects");
    }
    
    /**
     * Case-sensitive prefix check that returns on the first match; an empty array gives false.
     */
    public static boolean startsWithAny(final String value, final String[] prefixes) {
        for (final String prefix : prefixes) {
            if (value.startsWith(prefix)) return true;
        }
        return false;
    }
}
