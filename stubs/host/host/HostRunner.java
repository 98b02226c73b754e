package host;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorsanex.app.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Host runner, a stand-in for the device: starts MainActivity in Robolectric with the link given
 * as -Dlink, then runs the steps of the file given as -Dmessages, one a line, and prints each URL
 * the app loaded and every response and event it sent to the page. A step is a page message (a
 * JSON line, posted on NativeBridgeChannel), "wait <ms>" (lets background work finish) or
 * "restart" (the app is closed and started again with the same link), "navigate <url>" (the
 * in-app browser's page goes to the URL: its client decides) or "request <url>" (the page asks the
 * main WebView's client for the URL: prints status, type and first bytes, or "network"). Each URL
 * the browser loads is reported to it as a finished load. Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    ActivityController<MainActivity> controller;
    WebViewShadow page;
    int printed;
    String loaded;
    WebView browser;
    String browserLoaded;

    @Test
    public void run() throws Throwable {
        start();
        String messages = System.getProperty("messages", "");
        for (String line : messages.isEmpty() ? new String[0] : Files.readAllLines(Paths.get(messages)).toArray(new String[0])) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            if (line.startsWith("{")) {
                if (!SupportLibReflectionUtil.postPageMessage(controller.get().mainWebView, "NativeBridgeChannel", line)) {
                    System.out.println("  (no listener took the message)");
                }
            } else if (words[0].equals("wait")) {
                for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (words[0].equals("restart")) {
                controller.pause().stop().destroy();
                start();
            } else if (words[0].equals("navigate")) {
                WebView view = controller.get().currentWebView;
                if (view == null) System.out.println("  (no browser open)");
                else if (!Shadow.<WebViewShadow>extract(view).getWebViewClient().shouldOverrideUrlLoading(view, request(words[1]))) view.loadUrl(words[1]);
            } else if (words[0].equals("request")) {
                WebView view = controller.get().mainWebView;
                WebResourceResponse response = Shadow.<WebViewShadow>extract(view).getWebViewClient().shouldInterceptRequest(view, request(words[1]));
                System.out.println(response == null ? "  network" : "  " + response.getStatusCode() + " " + response.getMimeType() + " "
                    + (response.getData() == null ? "" : new String(response.getData().readNBytes(60))).replaceAll("\\s+", " "));
            } else {
                System.out.println("  (unknown step)");
            }
            print();
        }
    }

    void start() {
        String link = System.getProperty("link", "");
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link.isEmpty() ? null : Uri.parse(link))).setup();
        print();
    }

    /** A main-frame GET of the URL, as the page's WebView would ask. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    void print() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        WebView view = controller.get().currentWebView;
        WebViewShadow shadow = view == null ? null : Shadow.extract(view);
        if (shadow != null && (view != browser || !shadow.getLastLoadedUrl().equals(browserLoaded))) {
            browser = view;
            browserLoaded = shadow.getLastLoadedUrl();
            System.out.println("browser loaded " + browserLoaded);
            shadow.getWebChromeClient().onProgressChanged(view, 100);
            shadow.getWebViewClient().onPageFinished(view, browserLoaded);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        WebViewShadow current = controller.get().mainWebView == null ? page : Shadow.extract(controller.get().mainWebView);
        if (current != page) {
            page = current;
            printed = 0;
            loaded = null;
        }
        if (page.getLastLoadedUrl() != null && !page.getLastLoadedUrl().equals(loaded)) {
            loaded = page.getLastLoadedUrl();
            System.out.println("loaded " + loaded);
        }
        for (; printed < page.scripts.size(); printed++) {
            System.out.println("  " + page.scripts.get(printed)
                .replaceFirst("^window\\.__nativeBridge(Response|Event) && window\\.__nativeBridge\\w+\\((.*)\\)$", "$1 $2"));
        }
    }
}
