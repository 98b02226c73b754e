/*
 * Hosts the app's web interface. At creation it installs the bundled H5 release, recovers from an
 * interrupted activation and serves release files from internal storage under the app host. It
 * then loads the active release's index.html into a main WebView that reaches native code through
 * web message listeners limited to the app host's https origin. A second, optional WebView
 * (currentWebView inside pageContainer) serves as an in-app browser, and its navigation helpers
 * each return the payload built by buildState. Activity and permission results are sent back to
 * the bridge by request code, answering request ids the bridge stored beforehand. onDestroy fails
 * outstanding requests, releases any unfinished audio recording and destroys both WebViews.
 */
package com.lorsanex.app;

import app.bridge.ActivityTask;
import app.bridge.AppUrls;
import app.bridge.LayoutChangeListener;
import app.bridge.LockScreenHelper;
import app.bridge.NativeBridge;
import app.bridge.NativeBridge2;
import app.bridge.PushTokenReceiver;
import app.bridge.SplashImageTask;
import app.bridge.WebChromeHandler;
import app.bridge.WebPageClient;
import app.notification.NotificationHelper;
import app.notification.WebMessageHandler;
import callbacks.PendingCallbacks;
import app.payload.BridgePayload;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {
  public NativeBridge2 bridge;
  public WebView mainWebView;
  public WebViewAssetLoader assetLoader;
  /**
   * Null whenever the in-app browser is closed; every navigation helper and buildState checks it
   * before use.
   */
  public WebView currentWebView;
  public FrameLayout rootContainer;
  public FrameLayout pageContainer;
  public LinearLayout toolbar;
  public TextView loadingView;
  public ProgressBar progressBar;
  /**
   * Reported in state only while a browser is open, and reset to false by closeBrowser.
   */
  public boolean noCacheMode;
  public TextView statusView;
  public TextView errorView;
  public ProgressBar dialogProgressBar;
  public AlertDialog dialog;
  /**
   * Posted to the main WebView after each configuration change; it is removed first, so at most
   * one copy is queued.
   */
  public final ActivityTask reloadTask = new ActivityTask(this, 2);
  public BridgePayload pendingPayload = new BridgePayload();

  /**
   * Answered once for request code 1103 in onActivityResult, then cleared.
   */
  public ValueCallback fileChooserCallback;
  public final java.util.ArrayList<String> history = new java.util.ArrayList<>();
  public final PushTokenReceiver pushTokenReceiver = new PushTokenReceiver(this);
  /**
   * Written in loadFromIntent; volatile makes the newest value visible to other threads. It stays
   * empty when the loaded URL does not match the release path pattern.
   */
  public volatile String h5BasePath = "";

  /**
   * Returns false only for app URIs and about:blank, so the WebView loads those itself. Everything
   * else is blocked, including a null URI. URIs whose scheme is in allowedSchemes are handed to
   * ACTION_VIEW; a launch failure, such as no handling app, is swallowed and the page still does
   * not navigate.
   */
  public static boolean shouldOverrideUrl(MainActivity activity, Uri uri) {
    if (uri == null) return true;
    if (AppUrls.isAppUri(uri) || "about:blank".equalsIgnoreCase(String.valueOf(uri))) return false;
    // The scheme is lowercased with Locale.ROOT so the match does not depend on the device
    // language; a URI without a scheme is never launched.
    boolean external = uri.getScheme() != null && AppUrls.allowedSchemes.contains(uri.getScheme().toLowerCase(Locale.ROOT));
    if (external) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (Exception ignored) {}
    }
    return true;
  }

  /**
   * 1048576 bytes is one mebibyte. For example, 1536 gives "1.5 KB" and 3145728 gives "3.0 MB";
   * negative values fall into the KB branch. Locale.ROOT keeps a dot as the decimal separator.
   */
  public static String formatBytes(long bytes) {
    if (bytes < 1048576L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
    return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
  }

  /**
   * Does nothing to the page when no browser is open or there is no history to step through. The
   * state is built right after the call starts navigation, so url and title may still describe the
   * page being left.
   */
  public final BridgePayload goBack() {
    if (currentWebView != null && currentWebView.canGoBack()) {
      currentWebView.goBack();
    }
    return buildState();
  }

  public final BridgePayload goForward() {
    if (currentWebView != null && currentWebView.canGoForward()) {
      currentWebView.goForward();
    }
    return buildState();
  }

  public final BridgePayload reload() {
    if (currentWebView != null) currentWebView.reload();
    return buildState();
  }

  /**
   * Passing true also removes disk files. The WebView cache is shared by the whole app, so this
   * clears it for the main WebView too.
   */
  public final BridgePayload clearCache() {
    if (currentWebView != null) currentWebView.clearCache(true);
    return buildState();
  }

  /**
   * BridgePayload.put takes the value first and the key second, as in every call in this class.
   * With no browser open, every field takes its closed value; cookieIsolation is always false. Any
   * exception yields an empty payload instead of propagating.
   */
  public final BridgePayload buildState() {
    try {
      BridgePayload payload = new BridgePayload();
      payload.putBoolean("open", currentWebView != null);
      payload.put(currentWebView == null ? "" : currentWebView.getUrl(), "url");
      payload.put(currentWebView == null ? "" : currentWebView.getTitle(), "title");
      payload.putBoolean("canGoBack", currentWebView != null && currentWebView.canGoBack());
      payload.putBoolean("canGoForward", currentWebView != null && currentWebView.canGoForward());
      payload.putBoolean("noCacheMode", currentWebView != null && noCacheMode);
      payload.putBoolean("cookieIsolation", false);
      return payload;
    } catch (Exception ignored) {
      return new BridgePayload();
    }
  }

  /**
   * Can be called with nothing open: it then returns the closed state and emits no event.
   * browserClose is sent only when a browser existed. Teardown order is stop, clear history, clear
   * form data, then destroy, and the container is detached only while rootContainer still holds
   * it.
   */
  public final BridgePayload closeBrowser() {
    boolean wasOpen = currentWebView != null;
    if (currentWebView != null) {
      currentWebView.stopLoading();
      currentWebView.clearHistory();
      currentWebView.clearFormData();
      currentWebView.destroy();
    }
    if (pageContainer != null && pageContainer.getParent() == rootContainer) rootContainer.removeView(pageContainer);
    currentWebView = null;
    pageContainer = null;
    progressBar = null;
    noCacheMode = false;
    history.clear();
    BridgePayload state = buildState();
    if (wasOpen) dispatchEvent("browserClose", state);
    return state;
  }

  /**
   * Rounds to the nearest pixel; for example, 16 dp at density 2.625 gives 42.0, which becomes 42.
   */
  public final int dpToPx(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Events are dropped silently while no bridge exists.
   */
  public final void dispatchEvent(String name, BridgePayload payload) {
    if (bridge != null) bridge.emitEvent(name, payload);
  }

  /**
   * Any orientation other than landscape is reported as portrait. "requested" is the raw
   * ActivityInfo constant, so it can differ from the current orientation.
   */
  public final BridgePayload getOrientationInfo() {
    int orientation = getResources().getConfiguration().orientation;
    String mode = orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    BridgePayload payload = new BridgePayload();
    payload.put(mode, "orientation");
    payload.put(getRequestedOrientation(), "requested");
    return payload;
  }

  public final boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * hidden is true only when the input manager exists, a view has focus and the hide call
   * succeeds. Focus is cleared even when hiding fails.
   */
  public final BridgePayload hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    android.view.View focused = getCurrentFocus();
    boolean hidden = imm != null && focused != null && imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    if (focused != null) focused.clearFocus();
    BridgePayload payload = new BridgePayload();
    payload.putBoolean("hidden", hidden);
    return payload;
  }

  /**
   * Requires the activeVersion preference to resolve to an index.html through findIndexHtml;
   * otherwise it throws IllegalStateException, which aborts onCreate when called from there.
   */
  public final void loadFromIntent(Intent source) {
    boolean hasActive = bridge.findIndexHtml(bridge.h5Prefs().getString("activeVersion", "").trim()) != null;
    if (!hasActive) throw new IllegalStateException("No installed H5 release is available");
    String activeVersion = bridge.h5Prefs().getString("activeVersion", "");
    // Uri.encode makes the version a single path segment; for example, version v1 gives
    // /internal-h5/releases/v1/index.html, which the asset loader serves from files/h5.
    String url = "https://" + AppUrls.appHost + "/internal-h5/releases/" + android.net.Uri.encode(activeVersion) + "/index.html";
    Uri data = source == null ? null : source.getData();
    if (data != null) {
      // Query parameters are forwarded only from https links on lorsanex.app or from the lorsanex
      // scheme. Only s, at, campaign and channel are copied, trimmed, and blank values are
      // dropped.
      boolean trustedHttps = "https".equalsIgnoreCase(data.getScheme()) && "lorsanex.app".equalsIgnoreCase(data.getHost());
      boolean nativeScheme = "lorsanex".equalsIgnoreCase(data.getScheme());
      if (trustedHttps || nativeScheme) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String name : new String[]{"s", "at", "campaign", "channel"}) {
          String value = data.getQueryParameter(name);
          if (value != null && !value.trim().isEmpty()) builder.appendQueryParameter(name, value.trim());
        }
        url = builder.build().toString();
        // Receives the rebuilt release URL holding only the copied parameters, even when none were
        // copied.
        bridge.saveAttribution(builder.build());
      }
    }
    String basePath = "";
    if (url != null && !url.isEmpty()) {
      try {
        // Example: /internal-h5/releases/v1/index.html gives /internal-h5/releases/v1/. A parse
        // error leaves the base path empty.
        String path = new java.net.URI(url).getRawPath();
        // The base path keeps its trailing slash.
        if (path != null && path.startsWith("/internal-h5/releases/") && path.endsWith("/index.html")) basePath = path.substring(0, path.length() - "index.html".length());
      } catch (Exception ignored) {}
    }
    // Set before loadUrl, so it already holds the new value when the load starts.
    h5BasePath = basePath;
    mainWebView.loadUrl(url);
  }

  /**
   * Asks only for the permissions still missing. When none are missing, it answers the bridge with
   * true at once and shows no dialog; otherwise the answer comes from onRequestPermissionsResult
   * under code 1001.
   */
  public final void requestMediaPermissions(boolean audio, boolean video) {
    java.util.ArrayList<String> permissions = new java.util.ArrayList<>();
    if (audio && !hasPermission(Manifest.permission.RECORD_AUDIO)) permissions.add(Manifest.permission.RECORD_AUDIO);
    if (video && !hasPermission(Manifest.permission.CAMERA)) permissions.add(Manifest.permission.CAMERA);
    if (permissions.isEmpty()) {
      bridge.onPermissionResult(true);
      return;
    }
    requestPermissions(permissions.toArray(new String[0]), 1001);
  }

  /**
   * An unknown or null mode falls back to SCREEN_ORIENTATION_UNSPECIFIED and is reported as
   * "system"; for example, "upside" returns "system". The returned name is the normalized one, not
   * the input.
   */
  public final BridgePayload applyOrientation(String mode) {
    int orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    String normalized = "system";
    if ("portrait".equals(mode)) {
      orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      normalized = "portrait";
    } else if ("landscape".equals(mode)) {
      orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      normalized = "landscape";
    } else if ("locked".equals(mode)) {
      orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED;
      normalized = "locked";
    }
    setRequestedOrientation(orientation);
    BridgePayload payload = new BridgePayload();
    payload.put(normalized, "orientation");
    return payload;
  }

  /**
   * An unknown mode falls back to adjustResize, the same mode onCreate sets.
   */
  public final BridgePayload applySoftInputMode(String mode) {
    int inputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    String normalized = "adjustResize";
    if ("adjustPan".equals(mode)) {
      inputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
      normalized = "adjustPan";
    } else if ("adjustNothing".equals(mode)) {
      inputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
      normalized = "adjustNothing";
    }
    getWindow().setSoftInputMode(inputMode);
    BridgePayload payload = new BridgePayload();
    payload.put(normalized, "mode");
    return payload;
  }

  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Code 1103 is the WebView file chooser. Its callback is invoked once and cleared, and this
    // code never reaches the 1101/1102 handling below.
    if (requestCode == 1103) {
      if (fileChooserCallback != null) {
        android.net.Uri[] result = android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        fileChooserCallback.onReceiveValue(result);
        fileChooserCallback = null;
      }
      return;
    }
    if (requestCode != 1101 && requestCode != 1102) return;
    String requestId = bridge.pendingActivityRequestId;
    // Results for 1101 (picked files) and 1102 (camera capture) are dropped when the bridge has no
    // pending request id.
    if (requestId == null) return;
    try {
      if (resultCode != RESULT_OK) {
        bridge.sendResponse(requestId, false, null, "cancel");
      } else if (requestCode == 1101) {
        bridge.sendResponse(requestId, true, bridge.readPickedFiles(data), null);
      } else if (requestCode == 1102) {
        // Prefers a URI returned in the result intent and otherwise uses the URI the bridge
        // prepared for the camera; with neither, the thrown exception becomes an error response
        // carrying its message.
        Uri uri = bridge.cameraUri;
        if (data != null && data.getData() != null) uri = data.getData();
        if (uri == null) throw new IllegalStateException("No captured media");
        bridge.sendResponse(requestId, true, bridge.describePickedFile(uri, bridge.pendingCaptureMimeType, bridge.cameraFile), null);
      }
    } catch (Exception error) {
      bridge.sendResponse(requestId, false, null, error.getMessage());
    } finally {
      // Runs after success, cancellation or error, so the stored request is answered at most once
      // here.
      bridge.clearPendingActivity();
    }
  }

  /**
   * The in-app browser comes first: it steps back, or closes when it has no history. Only then is
   * the main WebView's history used, and after that the default back behavior.
   */
  @SuppressWarnings("deprecation") @Override public final void onBackPressed() {
    if (currentWebView != null) {
      if (currentWebView.canGoBack()) currentWebView.goBack();
      else closeBrowser();
      return;
    }
    if (mainWebView != null && mainWebView.canGoBack()) {
      mainWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mainWebView == null) return;
    mainWebView.requestLayout();
    if (mainWebView != null) {
      mainWebView.removeCallbacks(reloadTask);
      mainWebView.post(reloadTask);
    }
  }
  
  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NativeBridge.handleIncomingIntent(this, getIntent());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      LockScreenHelper.showWhenLocked(this);
      LockScreenHelper.turnScreenOn(this);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    bridge = new NativeBridge2(this);
    // RECEIVER_NOT_EXPORTED means other apps' broadcasts do not reach this receiver; it is
    // unregistered in onDestroy.
    ContextCompat.registerReceiver(this, pushTokenReceiver, new IntentFilter("com.lorsanex.app.PUSH_TOKEN_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    bridge.applyLanguage();
    // A failed install of the bundled release is fatal to startup.
    try {
      bridge.installBundledH5();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to install bundled H5 release", e);
    }
    // An activation left pending is rolled back; if that fails, the bundled release becomes active again.
    if (bridge.h5Prefs().getBoolean("pending", false)) {
      try {
        bridge.rollbackToPrevious();
      } catch (Exception rollbackError) {
        try {
          // Resets both activeVersion and previousVersion to the bundled version and clears the
          // flags. If even that fails, only the flags are cleared, so the next start does not try
          // the rollback again.
          String bundledVersion = NativeBridge2.validateH5Version("2608091010");
          bridge.h5Prefs().edit().putString("activeVersion", bundledVersion)
            .putString("previousVersion", bundledVersion).putBoolean("pending", false).putBoolean("attempted", false).apply();
          bridge.pruneReleases();
        } catch (Exception ignored) {
          bridge.h5Prefs().edit().putBoolean("pending", false).putBoolean("attempted", false).apply();
        }
      }
    }

    // Maps https requests for the app host under /internal-h5/ to files/h5 in internal storage,
    // which is where the release URL built in loadFromIntent resolves.
    assetLoader = new WebViewAssetLoader.Builder()
      .setDomain(AppUrls.appHost)
      .addPathHandler("/internal-h5/", new WebViewAssetLoader.InternalStoragePathHandler(this, new java.io.File(bridge.activity.getFilesDir(), "h5")))
      .build();

    mainWebView = new WebView(this);
    mainWebView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
      android.view.ViewGroup.LayoutParams.MATCH_PARENT,
      android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    rootContainer = new FrameLayout(this);
    rootContainer.setLayoutParams(new android.view.ViewGroup.LayoutParams(
      android.view.ViewGroup.LayoutParams.MATCH_PARENT,
      android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    rootContainer.addView(mainWebView);
    setContentView(rootContainer);
    bridge.webView = mainWebView;
    mainWebView.addOnLayoutChangeListener(new LayoutChangeListener(this));

    WebSettings settings = mainWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setSupportMultipleWindows(false);
    // This setting is static, so it disables debugging for every WebView in the process.
    WebView.setWebContentsDebuggingEnabled(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.enableSafeBrowsing(settings);

    mainWebView.setWebViewClient(new WebPageClient(this, 0));
    mainWebView.setWebChromeClient(new WebChromeHandler(this, 0));
    // Startup fails rather than running without a native message channel.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      throw new IllegalStateException("Secure WebView message listener is unavailable");
    }
    // Only frames from the app host's https origin get the channel objects injected.
    Set<String> webMessageOrigins = Collections.singleton("https://" + AppUrls.appHost);
    // Each of the three names gets its own handler instance; the same names are removed in
    // onDestroy, so both lists must change together.
    for (String channel : new String[]{"NativeBridgeChannel", "LeanLinkNativeChannel", "NativeBridgeChannelLegacy"}) {
      WebViewCompat.addWebMessageListener(mainWebView, channel, webMessageOrigins, new WebMessageHandler(9, this));
    }
    // Called after the listeners are registered, so they are injected into the first page load.
    loadFromIntent(getIntent());
    try {
      // Any failure is ignored and the app starts without a splash. A file that cannot be decoded
      // gives a null bitmap and is skipped; the duration defaults to 2500 ms.
      BridgePayload splash = bridge.loadSplashConfig();
      if (splash.optBoolean("available", false)) {
        String imagePath = splash.optString("imagePath", "");
        Bitmap bitmap = BitmapFactory.decodeFile(new File(imagePath).getAbsolutePath());
        if (bitmap != null) {
          String linkUrl = splash.optString("linkUrl", "");
          long durationMs = splash.optLong("durationMs", 2500L);
          if (rootContainer != null) {
            runOnUiThread(new SplashImageTask(this, bitmap, linkUrl, durationMs));
          }
        }
      }
    } catch (Exception ignored) {}
  }

  @Override public final void onDestroy() {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    dialog = null;
    try { unregisterReceiver(pushTokenReceiver); } catch (Exception ignored) {}
    // Runs before the bridge cleanup, so any browserClose event is emitted while the bridge still
    // exists.
    closeBrowser();
    if (bridge != null) {
      // Fail every pending request so no caller is left waiting.
      PendingCallbacks pendingRequests = bridge.pendingRequests;
      HashMap<String, String> pending;
      synchronized (pendingRequests) {
        // The map is copied and cleared inside the lock, and responses are sent outside it. Each
        // entry's value is used as the request id.
        pending = new HashMap<>(pendingRequests.requests);
        pendingRequests.requests.clear();
      }
      for (Map.Entry<String, String> entry : pending.entrySet()) {
        bridge.sendResponse(entry.getValue(), false, null, NativeBridge2.buildErrorPayload("HOST_DESTROYED", "HOST_DESTROYED", false));
      }
      bridge.pendingMediaRequestId = null;
      bridge.pendingNotificationRequestId = null;
      bridge.pendingPermissionRequestId = null;
      bridge.pendingPermissions = null;
      bridge.pendingCameraRequestId = null;
      bridge.pendingCameraRequest = null;
      // The fields are cleared before the recorder is touched. Stop, reset and release each have
      // their own try, so one failure does not skip the rest, and the partial audio file is
      // deleted.
      MediaRecorder orphanRecorder = bridge.audioRecorder;
      java.io.File orphanAudio = bridge.audioFile;
      bridge.audioRecorder = null;
      bridge.audioFile = null;
      bridge.audioStartedAt = 0L;
      if (orphanRecorder != null) {
        try { orphanRecorder.stop(); } catch (Exception ignored) {}
        try { orphanRecorder.reset(); } catch (Exception ignored) {}
        try { orphanRecorder.release(); } catch (Exception ignored) {}
      }
      if (orphanAudio != null) orphanAudio.delete();
      bridge.clearPendingActivity();
      bridge.webView = null;
    }
    if (mainWebView != null) {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        WebViewCompat.removeWebMessageListener(mainWebView, "NativeBridgeChannel");
        WebViewCompat.removeWebMessageListener(mainWebView, "LeanLinkNativeChannel");
        WebViewCompat.removeWebMessageListener(mainWebView, "NativeBridgeChannelLegacy");
      }
      mainWebView.stopLoading();
      mainWebView.destroy();
      mainWebView = null;
    }
    super.onDestroy();
  }

  /**
   * setIntent makes later getIntent calls return the newest intent. The page reloads only when the
   * data carries an at or s parameter; campaign or channel alone do not trigger a reload.
   * loadFromIntent can throw here as well.
   */
  @Override public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    NativeBridge.handleIncomingIntent(this, intent);
    Uri data = intent == null ? null : intent.getData();
    if (data != null && (data.getQueryParameter("at") != null || data.getQueryParameter("s") != null)) {
      loadFromIntent(intent);
    }
  }

  @Override public final void onPause() {
    // The WebView is paused before the activity's own pause handling.
    if (mainWebView != null) mainWebView.onPause();
    super.onPause();
  }

  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // An empty result array, as when the request is interrupted, counts as denied. For example,
    // [GRANTED, DENIED] gives false.
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) granted = granted && result == PackageManager.PERMISSION_GRANTED;
    if (requestCode == 1001) {
      bridge.onPermissionResult(granted);
    } else if (requestCode == 1002) {
      String state = granted ? "granted" : "denied";
      // Code 1002 answers with success true and a state of "granted" or "denied", so a denial is
      // not an error. Code 1104 calls finishPermissionRequest without passing the granted flag.
      bridge.pendingRequests.remove("notification-permission");
      String requestId = bridge.pendingNotificationRequestId;
      if (requestId != null) {
        bridge.sendResponse(requestId, true, state, null);
        bridge.pendingNotificationRequestId = null;
        bridge.pendingPermissionRequestId = null;
        bridge.pendingPermissions = null;
      }
    } else if (requestCode == 1104) {
      bridge.finishPermissionRequest();
    }
  }

  @Override public final void onResume() {
    super.onResume();
    if (mainWebView != null) mainWebView.onResume();
    if (bridge != null) {
      // Runs on every resume, including the first one after onCreate, followed by an update check
      // with false passed.
      bridge.emitEvent("appResume", new BridgePayload());
      bridge.autoCheckUpdate(false);
    }
  }

}
