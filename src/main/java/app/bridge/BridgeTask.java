/*
 * Runs one of three background bridge jobs chosen by mode, and each ends by answering callbackId
 * through sendResponse. Mode 0 stores a splash-ad image and its settings in native preferences.
 * Mode 1 saves a file while emitting start and end downloadProgress events. Any other mode checks
 * for an H5 hot update and installs it.
 */
package app.bridge;

import app.payload.BridgePayload;

import java.io.File;
import java.io.FileOutputStream;

public final class BridgeTask implements Runnable {
    public final int mode;
    public final NativeBridge2 bridge;
    public final BridgePayload payload;
    public final String callbackId;

    /**
     * mode selects the job: 0 is the splash ad, 1 is the file download, and any other value is the
     * hot update.
     */
    public BridgeTask(NativeBridge2 bridge, BridgePayload payload, String callbackId, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.payload = payload;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                NativeBridge2 bridge = this.bridge;
                BridgePayload payload = this.payload;
                String callbackId = this.callbackId;
                try {
                    if (payload == null) {
                        throw new IllegalArgumentException("Missing splash ad request");
                    }
                    // Each field has a fallback: imageUrl falls back to url and linkUrl to
                    // targetUrl. A missing version becomes the current time in milliseconds, so
                    // each unversioned save gets a new file name.
                    String imageUrl = payload.getString("imageUrl", payload.getString("url", ""));
                    String dataUrl = payload.getString("dataUrl", "");
                    String version = payload.getString("version", String.valueOf(System.currentTimeMillis()));
                    String linkUrl = payload.getString("linkUrl", payload.getString("targetUrl", "")).trim();
                    if (!linkUrl.isEmpty()) {
                        // A link whose scheme is outside AppUrls.allowedSchemes throws
                        // SecurityException, and the whole save fails with that message.
                        linkUrl = AppUrls.parseExternalUri(linkUrl).toString();
                    }
                    // Clamps the display time to 800–15000 ms: 300 becomes 800, 20000 becomes
                    // 15000, and a missing value gives 2500.
                    long durationMs = Math.max(800L, Math.min(15000L, payload.getLong("durationMs", 2500L)));
                    long expiresAt = payload.getLong("expiresAt", 0L);
                    String mimeType = payload.getString("mimeType", "");

                    byte[] bytes;
                    // An inline data URL takes priority over imageUrl, and an explicit mimeType
                    // takes priority over the one detected from the data.
                    if (!dataUrl.isEmpty()) {
                        DecodedData data = NativeBridge2.parseDataUrl(dataUrl);
                        bytes = data.bytes;
                        if (mimeType.isEmpty()) {
                            mimeType = data.mimeType;
                        }
                    } else if (!imageUrl.isEmpty()) {
                        DecodedData data = bridge.fetchRemoteMedia(imageUrl);
                        bytes = data.bytes;
                        if (mimeType.isEmpty()) {
                            mimeType = data.mimeType;
                        }
                    } else {
                        throw new IllegalArgumentException("Missing imageUrl or dataUrl");
                    }

                    // Rejects anything not declared as an image, for example mimeType "text/html",
                    // before anything is written to disk.
                    if (!mimeType.startsWith("image/")) {
                        throw new IllegalArgumentException("Splash ad must be an image");
                    }

                    File target = new File(bridge.activity.getFilesDir(), "splash-ad");
                    if (!target.exists() && !target.mkdirs()) {
                        throw new IllegalStateException("Cannot create splash ad directory");
                    }
                    // Characters other than letters, digits, dot, underscore and hyphen become
                    // underscores. So version "1/2 beta" gives "splash-ad-1_2_beta", and the name
                    // cannot leave the splash-ad directory.
                    File file = new File(target, "splash-ad-" + version.replaceAll("[^A-Za-z0-9._-]", "_"));
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(bytes);
                    }

                    // apply() commits the preferences asynchronously. The stored path points at
                    // the file just written, so the file must be written before this step.
                    bridge.nativePrefs().edit()
                        .putString("splashAdVersion", version)
                        .putString("splashAdImagePath", file.getAbsolutePath())
                        .putString("splashAdLinkUrl", linkUrl)
                        .putLong("splashAdDurationMs", durationMs)
                        .putLong("splashAdExpiresAt", expiresAt)
                        .apply();
                    // The success reply carries the bridge's current splash state, not the
                    // request.
                    bridge.sendResponse(callbackId, true, bridge.getSplashAdState(), null);
                } catch (Exception ex) {
                    bridge.sendResponse(callbackId, false, null, ex.getMessage());
                }
                break;
            }
            case 1: {
                BridgePayload payload = this.payload;
                String callbackId = this.callbackId;
                NativeBridge2 bridge = this.bridge;
                try {
                    // BridgePayload.put takes the value first and the key second. The start event
                    // reports progress 0 together with the source url.
                    BridgePayload startEvent = new BridgePayload();
                    startEvent.put(0, "progress");
                    startEvent.put(payload.getString("url", ""), "url");
                    bridge.emitEvent("downloadProgress", startEvent);
                    // No intermediate progress is sent: the save runs in one call, and the end
                    // event reports 100 with its result.
                    BridgePayload result = bridge.saveFileRequest(payload);
                    BridgePayload endEvent = new BridgePayload();
                    endEvent.put(100, "progress");
                    endEvent.put(result, "result");
                    bridge.emitEvent("downloadProgress", endEvent);
                    bridge.sendResponse(callbackId, true, result, null);
                } catch (Exception ex) {
                    // Failures are wrapped in an error payload with code DOWNLOAD_FAILED instead
                    // of the plain message.
                    bridge.sendResponse(callbackId, false, null, NativeBridge2.buildErrorPayload("DOWNLOAD_FAILED", ex.getMessage(), true));
                }
                break;
            }
            default: {
                String callbackId = this.callbackId;
                NativeBridge2 bridge = this.bridge;
                // install records that downloading has begun. Only a failure after that point
                // triggers the rollback and the error status.
                boolean install = false;
                try {
                    BridgePayload manifest = bridge.fetchHotUpdateManifest();
                    if (!manifest.getBoolean("available", false)) {
                        BridgePayload result = new BridgePayload();
                        result.putBoolean("installed", false);
                        result.putBoolean("reloaded", false);
                        result.put(bridge.getActiveVersion(), "currentVersion");
                        result.put("当前已是最新版本", "message");
                        // When no update is available the call still succeeds, returning the
                        // current version with installed and reloaded set to false. The return
                        // still runs the finally block.
                        bridge.sendResponse(callbackId, true, result, null);
                        return;
                    }
                    install = true;
                    BridgePayload payload = this.payload;
                    // The bridge reloads only when the request asks for it; a null payload means
                    // no reload.
                    boolean reload = payload != null && payload.getBoolean("reload", false);
                    BridgePayload result = bridge.downloadAndInstall(manifest, reload);
                    bridge.sendResponse(callbackId, true, result, null);
                } catch (Exception ex) {
                    if (install) {
                        bridge.rollbackFailedUpdate();
                        bridge.reportStatus("error", 0, NativeBridge2.errorMessage(ex));
                    }
                    bridge.sendResponse(callbackId, false, null, NativeBridge2.errorMessage(ex));
                } finally {
                    // Clears the running flag on every outcome, including the early return, so a
                    // later update request is not blocked.
                    bridge.h5UpdateRunning.set(false);
                }
                break;
            }
        }
    }
}
