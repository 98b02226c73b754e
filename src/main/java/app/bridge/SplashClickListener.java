/*
 * Handles a tap on the splash image: it opens the configured link through an ACTION_VIEW intent
 * when one is set, then removes the splash view from the activity's root container.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lorsanex.app.MainActivity;

public final class SplashClickListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final String url;
    public final ImageView splashView;
    
    public SplashClickListener(final MainActivity activity, final String url, final ImageView splashView) {
        this.activity = activity;
        this.url = url;
        this.splashView = splashView;
    }
    
    @Override
    public final void onClick(final View view) {
        final MainActivity activity = this.activity;
        final String url = this.url;
        // A null or empty url skips the launch, and a parse failure or missing handler is ignored.
        if (url != null) {
            if (!url.isEmpty()) {
                try {
                    final Uri uri = AppUrls.parseExternalUri(url);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                catch (final Exception ignored) {}
            }
        }
        // Removal runs in every case, so any tap dismisses the splash.
        activity.rootContainer.removeView(this.splashView);
    }
}
