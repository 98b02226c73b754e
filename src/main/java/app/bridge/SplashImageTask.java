/*
 * Adds a full-screen splash image on top of the activity's root container, sends its taps to
 * SplashClickListener and schedules a DelayedTask with action 3 on the image.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.notification.DelayedTask;
import com.lorsanex.app.MainActivity;

public final class SplashImageTask implements Runnable
{
    public final MainActivity activity;
    public final Bitmap bitmap;
    public final long delayMs;
    public final String url;
    
    public SplashImageTask(final MainActivity activity, final Bitmap bitmap, final String url, final long delayMs) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.url = url;
        this.delayMs = delayMs;
    }
    
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(this.bitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.BLACK);
        // Being clickable, the image consumes taps instead of letting them reach the views
        // beneath.
        imageView.setClickable(true);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        activity.rootContainer.addView(imageView, layoutParams);
        imageView.setOnClickListener(new SplashClickListener(activity, this.url, imageView));
        // The delay is at least 800 ms: a delayMs of 300 waits 800, while 2000 waits 2000.
        imageView.postDelayed(new DelayedTask(3, activity, imageView), Math.max(800L, this.delayMs));
    }
}
