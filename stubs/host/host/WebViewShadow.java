package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView with two additions for the host: the WebView class loader is this one,
 * so androidx.webkit finds the provider stand-in (org.chromium.support_lib_glue), and every script
 * the app runs in the page is kept in order.
 */
@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return WebViewShadow.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
