/*
 * Handles button clicks, with the behaviour picked by an action code: 0 dismisses the activity's
 * dialog when it is showing, 1 hides the toolbar row and calls the bridge's retryUpdate with true,
 * and any other code calls the activity's closeBrowser. The update dialog wires its two buttons to
 * codes 0 and 1.
 */
package app.bridge;

import android.app.Dialog;
import android.view.View;

import com.lorsanex.app.MainActivity;

public final class DialogClickListener implements View.OnClickListener
{
    public final int action;
    public final MainActivity activity;
    
    public DialogClickListener(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        final MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                final Dialog dialog = activity.dialog;
                if (dialog != null && dialog.isShowing()) {
                    activity.dialog.dismiss();
                    return;
                }
                return;
            case 1:
                activity.toolbar.setVisibility(View.GONE);
                activity.bridge.retryUpdate(true);
                return;
            default:
                activity.closeBrowser();
        }
    }
}
