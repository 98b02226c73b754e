/*
 * Robolectric tests that drive MainActivity through its page bridge, using the start, call and
 * page helpers of StartTest, to check the in-app browser overlay, request interception on the main
 * view, and viewport, orientation and keyboard settings. The open helper starts a browser with two
 * result URLs and returns the shadow of the WebView the activity now holds as current, so tests
 * can fire its client callbacks by hand.
 */
package com.lorsanex.app;

import static com.lorsanex.app.StartTest.call;
import static com.lorsanex.app.StartTest.page;
import static com.lorsanex.app.StartTest.start;
import static host.HostRunner.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import host.WebViewShadow;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class BrowserAndViewportTest {
    static WebViewShadow open(MainActivity activity) throws Throwable {
        // The first result URL is an exact page and the second ends in a slash, which the result
        // test uses to check exact and prefix matching.
        call(activity, "native_open_in_app_browser", "{\"url\":\"https://x.example/a\",\"noCache\":true,\"resultUrls\":[\"https://x.example/done\",\"https://x.example/cb/\"]}");
        return Shadow.extract(activity.currentWebView);
    }

    @Test
    public void browserOpensReportsAndCloses() throws Throwable {
        MainActivity activity = start(null);
        WebViewShadow browser = open(activity);
        // While the browser is open, the page container sits directly in the root container.
        assertEquals(activity.rootContainer, activity.pageContainer.getParent());
        // Progress and page finish are fired by hand on the clients; the events string checked
        // below shows them reaching the page.
        browser.getWebChromeClient().onProgressChanged(activity.currentWebView, 40);
        browser.getWebViewClient().onPageFinished(activity.currentWebView, "https://x.example/a");
        call(activity, "native_clear_in_app_browser_cache", "{}");
        assertTrue(browser.wasClearCacheCalled());
        browser.setCanGoBack(true);
        // Back goes back inside the browser while it can, and closes the browser only once it
        // cannot.
        activity.onBackPressed();
        assertEquals(1, browser.getGoBackInvocations());
        browser.setCanGoBack(false);
        activity.onBackPressed();
        open(activity);
        // Clicking the page container's third child closes the reopened browser, leaving the root
        // container with one child.
        activity.pageContainer.getChildAt(2).performClick();
        assertEquals(1, activity.rootContainer.getChildCount());
        String events = page(activity).scripts.toString();
        assertTrue(events, events.contains("\"noCacheMode\":true,\"cookieIsolation\":false,\"progress\":40") && events.contains("\"browserLoad\""));
        // Splitting into three pieces means exactly two browserClose events: one from back and one
        // from the click.
        assertEquals(3, events.split("\"browserClose\"").length);
    }

    @Test
    public void resultUrlsAndOtherSchemes() throws Throwable {
        MainActivity activity = start(null);
        // The exact URL, the same with a query or a fragment, and a path under the slash-ended URL
        // each count as a result, close the browser and clear currentWebView.
        for (String url : new String[]{"done", "done?c=1", "done#c", "cb/x"}) {
            assertTrue(open(activity).getWebViewClient().shouldOverrideUrlLoading(activity.currentWebView, request("https://x.example/" + url))
                && activity.currentWebView == null);
        }
        var client = open(activity).getWebViewClient();
        WebView view = activity.currentWebView;
        // A longer path than the exact result URL is not a result, so it loads normally.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://x.example/done2")));
        // A tel link is handed to an outside activity while the browser stays open.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:123")));
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.currentWebView != null && page(activity).scripts.toString().contains("\"browserResult\""));
    }

    static String serve(MainActivity activity, String path) throws Exception {
        // Asks the main view's client to intercept a request for the path on the main host; a null
        // response means the request goes to the network.
        var response = page(activity).getWebViewClient().shouldInterceptRequest(activity.mainWebView, request("https://h5.example" + path));
        return response == null ? "network" : new String(response.getData().readAllBytes());
    }

    @Test
    public void mainViewServesTheRelease() throws Throwable {
        MainActivity activity = start(null);
        // The release directory holds app.js and an asset but no index.html.
        File release = new File(activity.getFilesDir(), "h5/releases/2608091010");
        new File(release, "assets").mkdirs();
        Files.writeString(new File(release, "app.js").toPath(), "app");
        Files.writeString(new File(release, "assets/a.js").toPath(), "asset");
        // Files present in the release are served from it, an app route and an unknown script path
        // get the same index, and API paths and other hosts go to the network.
        String index = serve(activity, "/orders/7");
        assertTrue(index.contains("Bundled release"));
        assertEquals(index, serve(activity, "/a/b.js"));
        assertEquals("app", serve(activity, "/app.js"));
        assertEquals("asset", serve(activity, "/assets/a.js"));
        assertEquals("network", serve(activity, "/api/orders"));
        // Appending to the host name makes a different host, which is not intercepted.
        assertEquals("network", serve(activity, ".other.example/"));
        assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(activity.mainWebView, request("mailto:a@b")));
        assertEquals("mailto:a@b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void viewportAndScreenModes() throws Throwable {
        MainActivity activity = start(null);
        WebView view = activity.mainWebView;
        // An EXACTLY spec of 320 fixes the view at 320 by 320 pixels, so the layout pass makes the
        // activity send viewportMetrics.
        int size = View.MeasureSpec.EXACTLY | 320;
        view.measure(size, size);
        view.layout(0, 0, 320, 320);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity).scripts.toString().contains("\"viewportMetrics\""));
        assertTrue(call(activity, "native_get_viewport_metrics", "{}").contains("\"widthPx\":320,\"heightPx\":320"));
        // Clearing pendingPayload shows that a configuration change sets it again once the main
        // looper runs.
        activity.pendingPayload = null;
        activity.onConfigurationChanged(new Configuration());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.pendingPayload != null);
        call(activity, "native_set_screen_orientation", "{\"orientation\":\"landscape\"}");
        // Landscape is stored as requested orientation 0, and an unknown orientation falls back to
        // the system setting.
        assertTrue(call(activity, "native_get_screen_orientation", "{}").contains("\"requested\":0"));
        assertTrue(call(activity, "native_set_screen_orientation", "{\"orientation\":\"sideways\"}").contains("\"system\""));
        call(activity, "native_set_keyboard_mode", "{\"mode\":\"adjustPan\"}");
        // adjustPan sets softInputMode 32, and an unknown keyboard mode answers adjustResize.
        assertEquals(32, activity.getWindow().getAttributes().softInputMode);
        assertTrue(call(activity, "native_set_keyboard_mode", "{\"mode\":\"float\"}").contains("\"adjustResize\""));
    }
}
