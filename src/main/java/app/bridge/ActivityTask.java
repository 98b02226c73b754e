/*
 * Runs one of three activity jobs chosen by an action code when posted to the UI thread. Action 0
 * reloads content from the activity's current intent, action 1 dismisses the activity's dialog if
 * it is showing, and any other code builds a viewport-metrics payload and hands it to the bridge.
 * LayoutChangeListener posts the activity's reloadTask after size changes, and UpdateProgressTask
 * posts action 1 to close its dialog after finishing. The task reads and writes view fields owned
 * by the activity, so it runs on the thread that owns those views.
 */
package app.bridge;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.lorsanex.app.MainActivity;
import app.payload.BridgePayload;

public final class ActivityTask implements Runnable
{
    /**
     * Selects the job in run(); every code other than 0 and 1 falls to the metrics branch.
     */
    public final int action;
    public final MainActivity activity;
    
    public ActivityTask(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.loadFromIntent(activity.getIntent());
                return;
            case 1:
                final Dialog dialog = activity.dialog;
                // Checking for null and isShowing first leaves a missing or already dismissed
                // dialog alone, so the task can be posted more than once.
                if (dialog != null && dialog.isShowing()) {
                    activity.dialog.dismiss();
                    return;
                }
                return;
            default:
                // Publishes the current viewport metrics to the web bridge.
                if (activity.mainWebView != null && activity.bridge != null && activity.mainWebView.getWidth() > 0 && activity.mainWebView.getHeight() > 0) {
                    // Any failure while reading insets or sending is swallowed; a failure before
                    // the store below leaves the previous pendingPayload in place.
                    try {
                        // Density is clamped to at least 0.1, so a zero or negative value still
                        // gives a usable scale: 0 becomes 0.1, while 2.75 passes through.
                        final float value = Math.max(0.1f, activity.getResources().getDisplayMetrics().density);
                        Insets imeInsets = Insets.NONE;
                        Insets systemInsets;
                        final WindowInsets windowInsetsRaw = activity.mainWebView.getRootWindowInsets();
                        // Without root insets, both inset sets fall back to Insets.NONE.
                        if (windowInsetsRaw == null) {
                            systemInsets = imeInsets;
                        } else {
                            final WindowInsetsCompat windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsetsRaw, activity.mainWebView);
                            // Insets are read through the compat wrapper using the masks given
                            // here; the first result fills systemInsetsPx, and only the bottom
                            // edge of the second is sent, as imeInsetBottomPx.
                            systemInsets = windowInsetsCompat.getInsets(647);
                            imeInsets = windowInsetsCompat.getInsets(8);
                        }
                        final String orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
                        final Display primaryDisplay = activity.mainWebView.getDisplay();
                        // A view not attached to a display yields null here, which is treated as
                        // rotation 0.
                        final int displayRotation = primaryDisplay == null ? 0 : primaryDisplay.getRotation();
                        final BridgePayload viewportPayload = new BridgePayload();
                        viewportPayload.put("android-native", "source");
                        viewportPayload.put(orientation, "orientation");
                        // BridgePayload.put takes the value first and the key second. Rotation
                        // maps the Surface constant to degrees: ROTATION_270 gives 270, and
                        // anything unmatched, including ROTATION_0, gives 0.
                        viewportPayload.put(displayRotation == Surface.ROTATION_90 ? 90 : displayRotation == Surface.ROTATION_180 ? 180 : displayRotation == Surface.ROTATION_270 ? 270 : 0, "rotation");
                        viewportPayload.put(activity.mainWebView.getWidth(), "widthPx");
                        viewportPayload.put(activity.mainWebView.getHeight(), "heightPx");
                        viewportPayload.put((double) value, "density");
                        // These entries are fixed regardless of window state:
                        // contentFitsSystemWindows is always true and contentInsets is zero on all
                        // four edges.
                        viewportPayload.putBoolean("contentFitsSystemWindows", true);
                        viewportPayload.put(imeInsets.bottom, "imeInsetBottomPx");
                        final BridgePayload systemInsetsPayload = new BridgePayload();
                        systemInsetsPayload.put(systemInsets.top, "top");
                        systemInsetsPayload.put(systemInsets.right, "right");
                        systemInsetsPayload.put(systemInsets.bottom, "bottom");
                        systemInsetsPayload.put(systemInsets.left, "left");
                        viewportPayload.put(systemInsetsPayload, "systemInsetsPx");
                        final BridgePayload contentInsetsPayload = new BridgePayload();
                        contentInsetsPayload.put(0, "top");
                        contentInsetsPayload.put(0, "right");
                        contentInsetsPayload.put(0, "bottom");
                        contentInsetsPayload.put(0, "left");
                        viewportPayload.put(contentInsetsPayload, "contentInsets");
                        // The payload is stored on the activity before sending, so it stays
                        // recorded as the latest metrics even if sendViewportMetrics throws.
                        activity.pendingPayload = viewportPayload;
                        activity.bridge.sendViewportMetrics(viewportPayload);
                    }
                    catch (final Exception ignored) {}
                }
        }
    }
}
