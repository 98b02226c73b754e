/*
 * Robolectric tests of the hot-update flow for the page bundle: a local HTTPS server serves a
 * release and its manifest, the bridge is pointed at it through BridgeConfig, and bridge calls
 * check, install, confirm and roll back. Work runs on the bridge executor and posts results to the
 * main looper, so settle flushes both before the collected page scripts are read. The manifest
 * system properties are cleared after each test because the startup check reads them.
 */
package com.lorsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.notification.BridgeConfig;

import host.LocalServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    static final String NEW = "https://h5.example/internal-h5/releases/2612010000/index.html";
    LocalServer server;
    File release;

    @After
    public void stop() {
        server.close();
        System.clearProperty("lorsanex.update.manifestUrl");
    }

    /** Serves release 2612010000 and starts the app pointed at it. */
    MainActivity serve() throws Exception {
        release = Files.createTempDirectory("release").toFile();
        Files.writeString(new File(release, "index.html").toPath(), "new");
        server = new LocalServer(release, release, "2612010000");
        MainActivity activity = StartTest.start(null);
        // Only localhost is allowed as an update host, which the HTTP rules test relies on when it
        // swaps in 127.0.0.1.
        activity.bridge.config = new BridgeConfig(server.base + "/manifest.json", "localhost");
        return activity;
    }

    /** Waits for background work and the UI thread; returns every page script. */
    static String settle(MainActivity activity) throws Exception {
        // This relies on the bridge executor running tasks in order, so waiting for an empty task
        // waits for work queued before it; idling the looper then delivers what that work posted.
        activity.bridge.executor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", StartTest.page(activity).scripts);
    }

    static void has(String scripts, String... parts) {
        for (String part : parts) assertTrue(scripts, scripts.contains(part));
    }

    static String call(MainActivity activity, String method, String params) throws Throwable {
        StartTest.call(activity, method, params);
        return settle(activity);
    }

    @Test
    public void installShowsProgressAndActivatesTheRelease() throws Throwable {
        MainActivity activity = serve();
        synchronized (this) { // holds the install until both calls are in
            // The queued task also locks this object, so the executor stays blocked and the first
            // install cannot begin before the second call arrives.
            activity.bridge.executor.execute(() -> { synchronized (this) { } });
            StartTest.call(activity, "install_h5_update", "{\"reload\":true}");
            // The second install is answered at once with an already-running message instead of
            // being queued.
            has(StartTest.call(activity, "install_h5_update", "{}"), "already running");
        }
        // Progress passes through downloading, installing and done, and reload true loads the new
        // index at once.
        has(settle(activity), "\"downloading\"", "\"installing\"", "\"done\"", "\"installed\":true,\"reloaded\":true");
        assertTrue(new File(activity.getFilesDir(), "h5/releases/2612010000/index.html").isFile());
        assertEquals(NEW, StartTest.page(activity).getLastLoadedUrl());
        // The progress dialog stays up right after success and is gone after 1.5 seconds of looper
        // time.
        assertTrue(activity.dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void statusConfirmAndRollbackFromThePage() throws Throwable {
        MainActivity activity = serve();
        // Installing without reload makes the new release active but pending, with the bundled one
        // kept as previous.
        call(activity, "install_h5_update", "{}");
        has(call(activity, "get_h5_update_status", "{}"),
            "{\"activeVersion\":\"2612010000\",\"previousVersion\":\"2608091010\",\"pending\":true,\"running\":false}");
        has(call(activity, "confirm_h5_update_ready", "{}"), "\"pending\":false");
        // A fresh activity starts on the confirmed release; rollback then restores the previous
        // one and deletes the new release's files.
        activity = StartTest.start(null);
        assertEquals(NEW, StartTest.page(activity).getLastLoadedUrl());
        has(call(activity, "rollback_h5_update", "{}"), "{\"activeVersion\":\"2608091010\"");
        assertFalse(new File(activity.getFilesDir(), "h5/releases/2612010000").exists());
    }

    @Test
    public void theCheckOnResumeInstallsWithoutReloading() throws Throwable {
        // serve also starts an activity; its manifest URL is reused as a system property so the
        // second activity's resume check finds the update without any bridge call.
        System.setProperty("lorsanex.update.manifestUrl", serve().bridge.config.manifestUrl);
        System.setProperty("lorsanex.update.allowedHosts", "localhost");
        MainActivity activity = StartTest.start(null);
        settle(activity);
        assertEquals("2612010000", activity.bridge.getActiveVersion());
        // The check installs the new version but the page stays on the bundled release, since
        // nothing reloads it.
        assertEquals(StartTest.RELEASE, StartTest.page(activity).getLastLoadedUrl());
    }

    @Test
    public void aCorruptDownloadIsRolledBackAndRetried() throws Throwable {
        MainActivity activity = serve();
        // A manifest for the same release whose checksum the served zip does not have makes the
        // install fail after the download.
        Files.writeString(new File(release, "bad.json").toPath(),
            "{\"version\":\"2612010000\",\"url\":\"" + server.base + "/release.zip\",\"sha256\":\"00\"}");
        check(activity, server.base + "/bad.json");
        has(call(activity, "install_h5_update", "{}"), "{\"status\":\"error\"", "\"error\":\"H5 update checksum does not match\"");
        // The failure leaves only the existing release and deletes the temporary zip from the
        // cache directory.
        assertEquals(1, new File(activity.getFilesDir(), "h5/releases").list().length);
        assertFalse(new File(activity.getCacheDir(), "h5-update.zip").exists());
        // Toolbar child 0 dismisses the error dialog; once the manifest is good again, child 1
        // retries the install and loads the new release.
        activity.toolbar.getChildAt(0).performClick();
        assertFalse(activity.dialog.isShowing());
        check(activity, server.base + "/manifest.json");
        activity.toolbar.getChildAt(1).performClick();
        settle(activity);
        assertEquals(NEW, StartTest.page(activity).getLastLoadedUrl());
    }

    @Test
    public void checkAndItsHttpRules() throws Throwable {
        MainActivity activity = serve();
        has(check(activity, server.base + "/redirect/3/manifest.json"), "\"available\":true");
        call(activity, "install_h5_update", "{}");
        // Once the version is installed the check reports nothing available, and install answers
        // installed false.
        has(call(activity, "check_h5_update", "{}"), "\"available\":false");
        has(call(activity, "install_h5_update", "{}"), "{\"installed\":false");
        // Three redirects were followed above, but a fourth gives back the 302 as an error.
        has(check(activity, server.base + "/redirect/4/manifest.json"), "Unexpected HTTP status: 302");
        // The host must be on the allowed list, so the loopback address is refused though it
        // reaches the same server, and plain http is refused too.
        has(check(activity, server.base.replace("localhost", "127.0.0.1")), "H5 update host is not allowed: 127.0.0.1");
        has(check(activity, server.base.replace("https", "http")), "H5 update URL must use HTTPS");
    }

    /**
     * Each check builds a fresh BridgeConfig, so the allowed host is back to localhost and the
     * manifest URL is the argument.
     */
    String check(MainActivity activity, String manifestUrl) throws Throwable {
        activity.bridge.config = new BridgeConfig(manifestUrl, "localhost");
        return call(activity, "check_h5_update", "{}");
    }
}
