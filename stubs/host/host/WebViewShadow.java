package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView with three additions for the host: the WebView class loader is this one,
 * so androidx.webkit finds the provider stand-in (org.chromium.support_lib_glue), every script
 * the app runs in the page is kept in order, and the view keeps the frame that layout gives it.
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

    /** Sets the view's edges, as View.setFrame does; true when they changed. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Unlike View.setFrame, this only stores the four edges: a change in size calls no
        // onSizeChanged and invalidates nothing.
        boolean changed = realView.getLeft() != left || realView.getTop() != top || realView.getRight() != right || realView.getBottom() != bottom;
        ReflectionHelpers.setField(realView, "mLeft", left);
        ReflectionHelpers.setField(realView, "mTop", top);
        ReflectionHelpers.setField(realView, "mRight", right);
        ReflectionHelpers.setField(realView, "mBottom", bottom);
        return changed;
    }
}
