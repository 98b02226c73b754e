/*
 * Drives navigation and loading for two WebViews, picked by mode. Mode 0 serves the app's own
 * HTTPS host from local assets. It routes page paths to index.html and asset paths to files under
 * the H5 base path, and it refreshes the layout after each page load. Mode 1 acts as an in-app
 * browser: it reports load, result and error events to the page layer, closes when a registered
 * URL is reached, and passes non-web schemes to other apps. Other modes and unhandled callbacks
 * use the WebViewClient defaults.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.payload.BridgePayload;

import com.lorsanex.app.MainActivity;

import java.util.Locale;

public final class WebPageClient extends WebViewClient {
    public final int mode;
    public final MainActivity activity;

    public WebPageClient(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                super.onPageFinished(view, url);
                View mainWebView = activity.mainWebView;
                if (mainWebView != null) {
                    // Removing the pending task before posting keeps at most one layout refresh
                    // queued when pages finish in quick succession.
                    ActivityTask layoutRefresh = activity.reloadTask;
                    mainWebView.removeCallbacks(layoutRefresh);
                    activity.mainWebView.post(layoutRefresh);
                }
                break;
            }
            default: {
                // Every mode other than 0 reports "browserLoad" with the activity state and does
                // not call the superclass.
                activity.dispatchEvent("browserLoad", activity.buildState());
                break;
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (mode) {
            case 0: {
                return MainActivity.shouldOverrideUrl(activity, Uri.parse(url));
            }
            case 1: {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Only main-frame navigations can be overridden; iframes always load inside the
                // WebView.
                return request.isForMainFrame() && MainActivity.shouldOverrideUrl(activity, request.getUrl());
            }
            default: {
                Uri uri = request.getUrl();
                String urlStr = uri.toString();
                // Reaching one of the registered URLs ends the browser and reports the URL to JS.
                for (String h : activity.history) {
                    // A registered URL matches exactly, or with a query or a fragment appended. A
                    // registered URL ending in "/" matches any longer URL under it. For h = "P",
                    // both "P?code=1" and "P#x" match, but "P2" does not.
                    if (urlStr.equals(h) || urlStr.startsWith(h + "?")
                            || urlStr.startsWith(h + "#")
                            || (h.endsWith("/") && urlStr.startsWith(h))) {
                        try {
                            BridgePayload payload = activity.buildState();
                            payload.put(urlStr, "url");
                            activity.dispatchEvent("browserResult", payload);
                        } catch (Exception ignored) {
                        }
                        activity.closeBrowser();
                        // Returning true stops the WebView from loading the matched URL.
                        return true;
                    }
                }
                String scheme = uri.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    // Non-web schemes are handed to other apps.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception ignored) {
                    }
                    // true is returned even when no app can open the URI, so the WebView never
                    // tries to load it itself.
                    return true;
                }
                // http and https URLs load normally in the WebView.
                return false;
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                Uri url = request.getUrl();
                // Requests to other hosts or schemes return null, so they load normally instead of
                // from assets.
                if (!AppUrls.isAppUri(url)) {
                    return null;
                }
                String pathValue = url.getEncodedPath();
                // Release files are served by the asset loader as they stand, with no path
                // rewriting.
                if (pathValue != null && pathValue.startsWith("/internal-h5/releases/")) {
                    return activity.assetLoader.shouldInterceptRequest(url);
                }
                if (request.isForMainFrame()) {
                    // Page routes of the web app are answered with its index.html.
                    boolean serveIndex = false;
                    if (pathValue != null) {
                        // Main-frame examples: "/", "/square/list" and "/docs/" get index.html,
                        // while "/logo.png" matches the file pattern and does not. "/profile" gets
                        // index.html unless it starts with one of NativeBridge.routePrefixes. The
                        // file pattern covers only a single path segment, so "/a/b.js" is not
                        // treated as a file here.
                        if ("/".equals(pathValue)) {
                            serveIndex = true;
                        } else if (!pathValue.startsWith("/internal-h5/releases/")) {
                            if (pathValue.startsWith("/square") || pathValue.endsWith("/")) {
                                serveIndex = true;
                            } else if (!NativeBridge.startsWithAny(pathValue, NativeBridge.routePrefixes)
                                    && !pathValue.toLowerCase(Locale.ROOT)
                                        .matches("/[^/]+\\.(html|js|css|json|png|webp|svg|jpg|jpeg|gif|ico|woff2|woff|ttf|txt|map)$")) {
                                serveIndex = pathValue.startsWith("/");
                            }
                        }
                    }
                    if (serveIndex) {
                        String basePath = activity.h5BasePath;
                        // basePath is concatenated as it is, so it must end in "/" to form a
                        // proper index path. With no base path the request loads normally.
                        String indexPath = basePath != null && !basePath.isEmpty() ? basePath.concat("index.html") : "";
                        if (indexPath.isEmpty()) {
                            return null;
                        }
                        Uri target = url.buildUpon()
                            .encodedPath(indexPath)
                            .build();
                        return activity.assetLoader.shouldInterceptRequest(target);
                    }
                }
                // This step is reached by subresources and by main-frame paths that were not
                // routed to index.html.
                if (NativeBridge.isStaticAsset(pathValue)) {
                    String basePath = activity.h5BasePath;
                    // substring(1) drops the leading slash, so "/app.js" under base path B becomes
                    // "Bapp.js", which again relies on B ending in "/". With no base path the
                    // original path is kept.
                    String assetPath = NativeBridge.isStaticAsset(pathValue) && basePath != null && !basePath.isEmpty()
                            ? basePath + pathValue.substring(1)
                            : pathValue;
                    Uri target = url.buildUpon().encodedPath(assetPath).build();
                    return activity.assetLoader.shouldInterceptRequest(target);
                }
                return null;
            }
            case 1: {
                return super.shouldInterceptRequest(view, request);
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        MainActivity activity = this.activity;
        switch (mode) {
            default: {
                super.onReceivedError(view, request, error);
                break;
            }
            case 1: {
                // Errors in subresources are ignored. Only main-frame failures reach the page
                // layer, as "browserError" with WebView's error code and description.
                if (request.isForMainFrame()) {
                    try {
                        BridgePayload payload = activity.buildState();
                        payload.put(error.getErrorCode(), "code");
                        payload.put(String.valueOf(error.getDescription()), "description");
                        activity.dispatchEvent("browserError", payload);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
        }
    }
}
