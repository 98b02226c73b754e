/*
 * Shows or refreshes the update-progress dialog on the UI thread. The first run builds the layout
 * and stores its title, detail, progress bar, percentage and button-row views in activity fields;
 * later runs only update them, so the activity's dialog and those fields must stay paired. The
 * status string picks the state: "error" shows the retry row and allows cancelling, "done"
 * schedules ActivityTask action 1 to dismiss after 1.5 s, and any other status just shows
 * progress. The two buttons use DialogClickListener codes 0 and 1.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsanex.app.MainActivity;

public final class UpdateProgressTask implements Runnable
{
    public final MainActivity activity;
    public final String detail;
    /**
     * Bytes received so far, paired with total; a byte line is shown only when it is above zero.
     */
    public final long downloaded;
    public final int progress;
    public final String status;
    public final long total;
    
    public UpdateProgressTask(final MainActivity activity, final String status, final int progress, final String detail, final long downloaded, final long total) {
        this.activity = activity;
        this.status = status;
        this.progress = progress;
        this.detail = detail;
        this.downloaded = downloaded;
        this.total = total;
    }
    
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // Skips a finishing or destroyed activity, because showing a dialog on it fails with a
        // window error.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The views are created only in this branch together with the dialog, and the setters
        // below rely on that.
        if (activity.dialog == null) {
            final int pad = activity.dpToPx(24);
            final LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(pad, pad, pad, activity.dpToPx(18));
            final GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.rgb(31, 23, 41));
            drawable.setCornerRadius(activity.dpToPx(24));
            drawable.setStroke(activity.dpToPx(1), Color.rgb(93, 65, 128));
            layout.setBackground(drawable);
            // errorView holds the title line, whose text is chosen by status.
            activity.errorView = new TextView(activity);
            activity.errorView.setTextColor(Color.rgb(248, 242, 255));
            activity.errorView.setTextSize(18.0f);
            activity.errorView.setGravity(Gravity.CENTER);
            activity.errorView.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(activity.errorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            activity.loadingView = new TextView(activity);
            activity.loadingView.setTextColor(Color.rgb(202, 189, 217));
            activity.loadingView.setTextSize(13.0f);
            activity.loadingView.setGravity(Gravity.CENTER);
            final LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            loadingParams.topMargin = activity.dpToPx(10);
            layout.addView(activity.loadingView, loadingParams);
            activity.dialogProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            activity.dialogProgressBar.setMax(100);
            activity.dialogProgressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(167, 112, 255)));
            activity.dialogProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(66, 52, 82)));
            final LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(8));
            barParams.topMargin = activity.dpToPx(20);
            layout.addView(activity.dialogProgressBar, barParams);
            activity.statusView = new TextView(activity);
            activity.statusView.setTextColor(Color.rgb(197, 168, 255));
            activity.statusView.setTextSize(13.0f);
            activity.statusView.setGravity(Gravity.END);
            final LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            statusParams.topMargin = activity.dpToPx(6);
            layout.addView(activity.statusView, statusParams);
            activity.toolbar = new LinearLayout(activity);
            activity.toolbar.setOrientation(LinearLayout.HORIZONTAL);
            activity.toolbar.setGravity(Gravity.END);
            // The button row starts hidden and is shown only for the error status.
            activity.toolbar.setVisibility(View.GONE);
            final LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            toolbarParams.topMargin = activity.dpToPx(12);
            final Button laterButton = new Button(activity);
            laterButton.setText("\u7a0d\u540e\u518d\u8bd5");
            laterButton.setTextColor(Color.rgb(202, 189, 217));
            // Code 0 dismisses the dialog, and code 1 hides this row and retries the update.
            laterButton.setOnClickListener(new DialogClickListener(activity, 0));
            activity.toolbar.addView(laterButton);
            final Button retryButton = new Button(activity);
            retryButton.setText("\u91cd\u65b0\u66f4\u65b0");
            retryButton.setTextColor(Color.rgb(167, 112, 255));
            retryButton.setOnClickListener(new DialogClickListener(activity, 1));
            activity.toolbar.addView(retryButton);
            layout.addView(activity.toolbar, toolbarParams);
            activity.dialog = new AlertDialog.Builder(activity).setView(layout).create();
        }
        final boolean error = "error".equals(this.status);
        final boolean done = "done".equals(this.status);
        // Progress is clamped to 0..100: 140 shows 100% and -5 shows 0%.
        final int safeProgress = Math.max(0, Math.min(100, this.progress));
        activity.errorView.setText(error ? "\u66f4\u65b0\u5931\u8d25" : done ? "\u66f4\u65b0\u5b8c\u6210" : "\u6b63\u5728\u66f4\u65b0\u9875\u9762");
        activity.dialogProgressBar.setProgress(safeProgress);
        activity.statusView.setText(safeProgress + "%");
        // Detail is trimmed, and when downloaded is positive a line of formatBytes(downloaded) + "
        // / " + formatBytes(total) is appended.
        String detailText = this.detail == null ? "" : this.detail.trim();
        if (this.downloaded > 0L) {
            detailText = detailText + "\n" + MainActivity.formatBytes(this.downloaded) + " / " + MainActivity.formatBytes(this.total);
        }
        activity.loadingView.setText(detailText);
        activity.toolbar.setVisibility(error ? View.VISIBLE : View.GONE);
        // Only the error state can be cancelled with back; an outside touch never cancels.
        activity.dialog.setCancelable(error);
        activity.dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown once, and later runs update it in place.
        if (!activity.dialog.isShowing()) {
            activity.dialog.show();
            if (activity.dialog.getWindow() != null) {
                // A transparent window background lets the rounded drawable's corners show instead
                // of the default dialog frame.
                activity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (done) {
            // Dismissal waits 1.5 s so the done state stays visible, and posting on loadingView
            // keeps it on the UI thread.
            activity.loadingView.postDelayed(new ActivityTask(activity, 1), 1500L);
        }
    }
}
