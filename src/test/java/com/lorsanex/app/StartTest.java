/*
 * Starts MainActivity under Robolectric from an optional view link and checks the work done at
 * first start: the bundled release is installed and loaded, link parameters are filtered and
 * forwarded, an unconfirmed update is rolled back, and page messages on any of the listened
 * channels are answered. The start, page and call helpers here are shared by the other tests in
 * the package, which drive the bridge the same way and compare the page's script list before and
 * after each step.
 */
package com.lorsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import host.WebViewShadow;

import java.io.File;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The URL the main WebView loads for the bundled release; its version matches the
     * h5/releases/2608091010 folder installed under the files folder.
     */
    static final String RELEASE = "https://h5.example/internal-h5/releases/2608091010/index.html";

    /**
     * A null link gives a view intent without data; setup runs the activity through create, start
     * and resume before it is returned.
     */
    static MainActivity start(String link) {
        try {
            // Each test has its own data folder, and FileProvider keeps the paths it saw first.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The shadow records every script the app evaluated in the main WebView, in order, so callers
     * compare its size before and after a step.
     */
    static WebViewShadow page(MainActivity activity) {
        return Shadow.extract(activity.mainWebView);
    }

    /**
     * Posts {"method", "params", "callbackId"} as the page would, lets the UI thread run, and
     * returns every script the app ran in the page meanwhile, one a line.
     */
    static String call(MainActivity activity, String method, String params) throws Throwable {
        int before = page(activity).scripts.size();
        SupportLibReflectionUtil.postPageMessage(activity.mainWebView, "NativeBridgeChannel",
            "{\"method\":\"" + method + "\",\"params\":" + params + ",\"callbackId\":\"" + method + "\"}");
        // Replies posted to the main looper run here; work on other threads is not waited for, and
        // SplashAndFilesTest.call adds that wait.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", page(activity).scripts.subList(before, page(activity).scripts.size()));
    }

    @Test
    public void startInstallsTheBundledReleaseAndForwardsLinkParameters() {
        // at is trimmed to tok, while the empty campaign and the unknown other are dropped, so
        // only s, at and channel reach the loaded URL, in that order.
        MainActivity activity = start("lorsanex://open?s=abc&at=%20tok%20&campaign=&channel=ch&other=x");
        assertTrue(new File(activity.getFilesDir(), "h5/releases/2608091010/index.html").isFile());
        assertEquals("2608091010", activity.bridge.getActiveVersion());
        assertEquals(RELEASE + "?s=abc&at=tok&channel=ch", page(activity).getLastLoadedUrl());
    }

    @Test
    public void linksFromOtherHostsForwardNothing() {
        // A link to a different host starts the release with no query at all.
        assertEquals(RELEASE, page(start("https://elsewhere.example/open?s=abc")).getLastLoadedUrl());
    }

    @Test
    public void aPendingReleaseIsRolledBackAtStart() throws Exception {
        File releases = new File(RuntimeEnvironment.getApplication().getFilesDir(), "h5/releases");
        // This lays out an update that was never confirmed: a newer release is active and pending,
        // and the bundled one is recorded as previous.
        new File(releases, "2612010000").mkdirs();
        new File(releases, "2612010000/index.html").createNewFile();
        RuntimeEnvironment.getApplication().getSharedPreferences("lorsanex.h5", 0).edit()
            .putString("activeVersion", "2612010000").putString("previousVersion", "2608091010")
            .putBoolean("pending", true).commit();
        MainActivity activity = start(null);
        // At start, the app returns to previousVersion, clears pending and deletes the failed
        // release's folder.
        assertEquals("2608091010", activity.bridge.getActiveVersion());
        assertFalse(activity.bridge.h5Prefs().getBoolean("pending", true));
        assertFalse(new File(releases, "2612010000").exists());
        assertEquals(RELEASE, page(activity).getLastLoadedUrl());
    }

    @Test
    public void aPageMessageIsAnsweredThroughTheBridge() throws Throwable {
        MainActivity activity = start(null);
        // The callbackId echoes the method name because call uses the method as the callbackId.
        assertTrue(call(activity, "native_get_capabilities", "{}").contains(
            "{\"callbackId\":\"native_get_capabilities\",\"ok\":true,\"result\":{\"platform\":\"android\",\"nativeMethods\":[\"native_get_capabilities\""));
        // A second channel name also reaches the bridge; an unknown method is answered with ok
        // false and a message that names it.
        SupportLibReflectionUtil.postPageMessage(activity.mainWebView, "LeanLinkNativeChannel", "{\"method\":\"nope\",\"callbackId\":\"c2\"}");
        SupportLibReflectionUtil.postPageMessage(activity.mainWebView, "NativeBridgeChannelLegacy", "not json");
        String scripts = String.join("\n", page(activity).scripts);
        assertTrue(scripts, scripts.contains("{\"callbackId\":\"c2\",\"ok\":false,\"result\":null,\"error\":\"Unknown bridge method: nope\"}"));
        // Unparsable JSON yields no callbackId, so the reply carries an empty one.
        assertTrue(scripts, scripts.contains("{\"callbackId\":\"\",\"ok\":false,\"result\":null,\"error\":\"Invalid JSON payload\"}"));
    }
}
