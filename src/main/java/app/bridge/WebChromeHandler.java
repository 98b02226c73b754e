/*
 * Handles WebView chrome callbacks for two WebViews, picked by mode. Mode 0 launches the system
 * file chooser and hands permission requests to a task on the UI thread. Mode 1 drives the
 * activity's progress bar and reports "browserProgress" events. Any callback a mode does not
 * handle falls through to the WebChromeClient defaults.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.notification.DelayedTask;
import app.payload.BridgePayload;

import com.lorsanex.app.MainActivity;

public final class WebChromeHandler extends WebChromeClient {
    public final int mode;
    public final MainActivity activity;

    public WebChromeHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // A previous pending callback is completed with null first, so its file input is
                // not left waiting.
                if (activity.fileChooserCallback != null) {
                    activity.fileChooserCallback.onReceiveValue(null);
                }
                activity.fileChooserCallback = callback;
                try {
                    Intent intent = params.createIntent();
                    // The picked files come back to the activity under request code 1103, where
                    // fileChooserCallback must be completed.
                    activity.startActivityForResult(intent, 1103);
                    return true;
                } catch (Exception ex) {
                    // Returning false tells WebView that no chooser was shown, so the stored
                    // callback is dropped.
                    activity.fileChooserCallback = null;
                    return false;
                }
            }
            case 1: {
                return super.onShowFileChooser(webView, callback, params);
            }
        }
        return super.onShowFileChooser(webView, callback, params);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // The request is passed to a task that runs on the UI thread instead of being
                // answered here.
                activity.runOnUiThread(new DelayedTask(4, this, request));
                break;
            }
            default: {
                super.onPermissionRequest(request);
                break;
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        MainActivity activity = this.activity;
        switch (mode) {
            default: {
                super.onProgressChanged(view, newProgress);
                break;
            }
            case 1: {
                ProgressBar progressBar = activity.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // The bar hides once loading reaches 100 and shows again for any lower value.
                    activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
                try {
                    BridgePayload payload = activity.buildState();
                    payload.put(newProgress, "progress");
                    // Dispatch errors are swallowed, so a failed event does not affect page
                    // loading.
                    activity.dispatchEvent("browserProgress", payload);
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
}
