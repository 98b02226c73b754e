/*
 * Builds and configures Android notification channels, WebView settings, audio focus requests and
 * one-shot vibrations through static wrappers, each around a single platform call. The channel
 * creators fix the id and importance. The setters change sound, vibration, badge, lock-screen
 * visibility and description on a channel object, and they only reach the system if applied before
 * that channel is registered with NotificationManager. The lookup methods return the registered
 * channel for a fixed id, or null when no channel with that id exists.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.VibrationEffect;
import android.webkit.WebSettings;

public abstract class NotificationHelper {
  public static NotificationChannel createBadgeChannel() {
    // IMPORTANCE_LOW channels appear in the notification shade without making a sound.
    return new NotificationChannel(
        "com.example.app.badge", "Unread messages", NotificationManager.IMPORTANCE_LOW);
  }

  public static void silenceChannel(NotificationChannel channel) {
    // Passing null for both the sound and its audio attributes leaves the channel with no sound.
    channel.setSound(null, null);
  }

  public static void disableChannelVibration(NotificationChannel channel) {
    channel.enableVibration(false);
  }

  public static void setBadgeChannelDescription(NotificationChannel channel) {
    channel.setDescription("Unread message badge");
  }

  public static AudioFocusRequest.Builder rejectDelayedFocusGain(AudioFocusRequest.Builder builder) {
    // With delayed gain refused, a request that cannot get focus at once fails instead of being
    // granted later.
    return builder.setAcceptsDelayedFocusGain(false);
  }

  public static void abandonAudioFocus(AudioManager manager, AudioFocusRequest request) {
    manager.abandonAudioFocusRequest(request);
  }

  public static NotificationChannel getFallbackChannel(NotificationManager manager) {
    return manager.getNotificationChannel("fcm_fallback_notification_channel");
  }

  public static NotificationChannel getPlayServicesChannel(NotificationManager manager) {
    return manager.getNotificationChannel("com.google.android.gms.availability");
  }

  public static NotificationChannel createDefaultChannel(CharSequence name) {
    // The id must match the one in getDefaultChannel.
    return new NotificationChannel("com.example.app.default", name, NotificationManager.IMPORTANCE_DEFAULT);
  }

  public static void enableSafeBrowsing(WebSettings settings) {
    settings.setSafeBrowsingEnabled(true);
  }

  public static void setMessageChannelDescription(NotificationChannel channel) {
    channel.setDescription("Message notifications");
  }

  public static void requestAudioFocus(AudioManager manager, AudioFocusRequest request) {
    manager.requestAudioFocus(request);
  }

  public static void noOp() {}

  public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
    // AUDIOFOCUS_GAIN_TRANSIENT asks for focus only for a short time, after which the previous
    // holder can take it back.
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
  }

  public static NotificationChannel getDefaultChannel(NotificationManager manager) {
    return manager.getNotificationChannel("com.example.app.default");
  }

  public static VibrationEffect createVibration(long milliseconds) {
    // createOneShot throws IllegalArgumentException for a duration that is not positive, and
    // DEFAULT_AMPLITUDE leaves the strength to the device.
    return VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
  }

  public static NotificationChannel createCallChannel(String channelId) {
    // IMPORTANCE_HIGH lets calls appear as heads-up notifications.
    return new NotificationChannel(channelId, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
  }

  public static void enableChannelVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  public static void showChannelBadge(NotificationChannel channel) {
    channel.setShowBadge(true);
  }

  public static void setLockscreenPublic(NotificationChannel channel) {
    // VISIBILITY_PUBLIC shows full content on the lock screen.
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }

  public static void setCallChannelDescription(NotificationChannel channel) {
    channel.setDescription("Incoming voice and video calls");
  }

  public static NotificationChannel createFallbackChannel(String name) {
    // Uses the same id that getFallbackChannel looks up, so a channel made here is found there
    // once it is registered.
    return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
  }
}
