/*
 * Runs WebView work that must happen on the UI thread, chosen by mode. Mode 0 treats the
 * callbackId field as JavaScript source and evaluates it without reading the result. Any other
 * mode captures the visible WebView as a PNG and replies with it as a base64 data URL, plus its
 * size and dimensions.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;

import app.payload.BridgePayload;

import java.io.ByteArrayOutputStream;

public final class WebViewTask implements Runnable {
    public final int mode;
    public final NativeBridge2 bridge;
    public final String callbackId;

    public WebViewTask(NativeBridge2 bridge, String callbackId, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                bridge.webView.evaluateJavascript(callbackId, null);
                break;
            }
            default: {
                String callbackId = this.callbackId;
                NativeBridge2 bridge = this.bridge;
                try {
                    // A WebView that has not been laid out yet has width or height 0, which makes
                    // createBitmap throw. The catch turns that into an error reply.
                    Bitmap bitmap = Bitmap.createBitmap(bridge.webView.getWidth(), bridge.webView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    bridge.webView.draw(canvas);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    byte[] imageBytes = output.toByteArray();
                    BridgePayload result = new BridgePayload();
                    // NO_WRAP keeps the base64 text on one line, as a data URL needs. The size
                    // field is the PNG byte count, not the length of the base64 text.
                    result.put("data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.NO_WRAP), "dataUrl");
                    result.put("image/png", "mimeType");
                    result.put("screenshot-" + System.currentTimeMillis() + ".png", "fileName");
                    result.put(imageBytes.length, "size");
                    result.put(bitmap.getWidth(), "width");
                    result.put(bitmap.getHeight(), "height");
                    bridge.sendResponse(callbackId, true, result, null);
                } catch (Exception ex) {
                    bridge.sendResponse(callbackId, false, null, ex.getMessage());
                }
                break;
            }
        }
    }
}
