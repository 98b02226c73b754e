package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the WebView provider's support-library glue, which Robolectric lacks. androidx.webkit
 * loads it from the WebView class loader (host.WebViewShadow points that here). It reports the
 * WEB_MESSAGE_LISTENER feature, keeps the listeners that the app adds and removes on each WebView,
 * and lets the host post a page message to them as the page's JavaScript would.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, Object[]>> listeners = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    // Only this one feature is reported, and every other factory call throws,
                    // where the real provider glue reports many features.
                    return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView":
                    return webViewProvider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException("Not in the WebView stand-in: " + method.getName());
            }
        };
    }

    private static InvocationHandler webViewProvider(WebView view) {
        return (proxy, method, args) -> {
            synchronized (listeners) {
                Map<String, Object[]> byName = listeners.computeIfAbsent(view, key -> new HashMap<>());
                switch (method.getName()) {
                    case "addWebMessageListener":
                        // name, allowed origin rules, listener
                        byName.put((String) args[0], new Object[] {args[1], args[2]});
                        return null;
                    case "removeWebMessageListener":
                        byName.remove((String) args[0]);
                        return null;
                    default:
                        throw new UnsupportedOperationException("Not in the WebView stand-in: " + method.getName());
                }
            }
        };
    }

    /**
     * Posts data as the page at the WebView's current URL would on the named channel. Returns false
     * when no listener of that name is there or the page's origin is not one it allows.
     */
    public static boolean postPageMessage(WebView view, String channel, String data) throws Throwable {
        Object[] entry;
        synchronized (listeners) {
            entry = listeners.getOrDefault(view, new HashMap<>()).get(channel);
        }
        Uri page = Uri.parse(String.valueOf(view.getUrl()));
        // The origin here leaves out the port, so an allowed rule matches on scheme and host
        // alone, unlike a real WebView, whose origin rules also match the port and accept
        // wildcards such as "*".
        String origin = page.getScheme() + "://" + page.getHost();
        if (entry == null || !(((String[]) entry[0]).length == 0 || Set.of((String[]) entry[0]).contains(origin))) return false;
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return data;
                case "getPorts":
                    return new InvocationHandler[0];
                default:
                    throw new UnsupportedOperationException("Not in the WebView stand-in: " + method.getName());
            }
        };
        InvocationHandler replyProxy = (proxy, method, args) -> {
            if (method.getName().equals("getOrCreatePeer")) return ((java.util.concurrent.Callable<?>) args[0]).call();
            throw new UnsupportedOperationException("Not in the WebView stand-in: " + method.getName());
        };
        InvocationHandler listener = (InvocationHandler) entry[1];
        Method onPostMessage = Class.forName("org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface")
            .getMethod("onPostMessage", WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        // The listener always hears that the message came from the main frame and with no ports,
        // where a real WebView reports the frame and ports the page sent.
        listener.invoke(null, onPostMessage, new Object[] {view, message, Uri.parse(origin), true, replyProxy});
        return true;
    }
}
