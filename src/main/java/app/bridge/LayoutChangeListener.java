/*
 * Reposts the activity's reloadTask whenever the watched view changes size.
 */
package app.bridge;

import android.view.View;

import com.lorsanex.app.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener
{
    public final MainActivity activity;
    
    public LayoutChangeListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        final MainActivity activity = this.activity;
        // Only width or height changes count: a view moved from left 0, right 100 to left 10,
        // right 110 keeps width 100 and is ignored.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            if (activity.mainWebView != null) {
                final ActivityTask layoutRefresh = activity.reloadTask;
                // Removing pending callbacks first means a burst of layout passes leaves a single
                // queued run of the task.
                activity.mainWebView.removeCallbacks(layoutRefresh);
                activity.mainWebView.post(layoutRefresh);
            }
        }
    }
}
