package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's parsing of a file chooser's result, which Robolectric lacks:
 * a cancelled result or one without data gives null, else the picked URIs (clip data first).
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserParamsShadow {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        if (data.getClipData() == null) return data.getData() == null ? null : new Uri[] {data.getData()};
        Uri[] uris = new Uri[data.getClipData().getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
        return uris;
    }
}
