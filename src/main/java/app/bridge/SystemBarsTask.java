/*
 * Recolors the status and navigation bars for dark or light mode and flips the light-bar flags so
 * the icons stay readable. It changes the window, so it must run on the UI thread.
 */
package app.bridge;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

public final class SystemBarsTask implements Runnable {
    public final NativeBridge2 bridge;
    public final boolean darkMode;

    public SystemBarsTask(NativeBridge2 bridge, boolean darkMode) {
        this.bridge = bridge;
        this.darkMode = darkMode;
    }

    @Override
    public final void run() {
        Activity activity = bridge.activity;
        activity.getWindow().setStatusBarColor(Color.parseColor(darkMode ? "#0F172A" : "#F8FAFC"));
        activity.getWindow().setNavigationBarColor(Color.parseColor(darkMode ? "#0F172A" : "#FFFFFF"));
        int systemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        // In dark mode the light-status flag is cleared, which gives light icons on the dark bar.
        // In light mode the flag is set, which gives dark icons.
        systemUi = darkMode
                ? systemUi & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                : systemUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, so older devices keep their
        // default navigation icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemUi = darkMode
                ? systemUi & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                : systemUi | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUi);
    }
}
