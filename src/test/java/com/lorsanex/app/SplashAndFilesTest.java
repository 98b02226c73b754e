/*
 * Sends file, download, folder and splash-ad bridge calls as page messages, then checks the
 * scripts sent back to the page and the files, intents and overlay views that result. Each call
 * waits on the bridge's executor and then idles the main looper, so replies produced by background
 * work are captured as well. An installed splash ad is kept by the app and appears when a fresh
 * activity starts, so each splash check starts a new activity.
 */
package com.lorsanex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import host.LocalServer;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SplashAndFilesTest {
    /**
     * A valid image data URL, used as the splash ad's payload wherever a test needs an image that
     * the app accepts.
     */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==";

    /**
     * Extends StartTest.call by blocking on an empty task sent to the bridge's executor and then
     * idling the main looper again, so replies from work the call handed to that executor reach
     * the page before the new scripts are read.
     */
    static String call(MainActivity activity, String method, String params) throws Throwable {
        int before = StartTest.page(activity).scripts.size();
        StartTest.call(activity, method, params);
        activity.bridge.executor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = StartTest.page(activity).scripts;
        return String.join("\n", scripts.subList(before, scripts.size())).replace("\\/", "/");
    }

    /**
     * params is spliced in after the dataUrl member, so it must be bare JSON members with no
     * braces, for example "durationMs":300.
     */
    static String install(MainActivity activity, String params) throws Throwable {
        return call(activity, "native_install_splash_ad", "{\"dataUrl\":\"" + PNG + "\"," + params + "}");
    }

    /**
     * The overlay is child 1 of the root container; getChildAt gives null when the container has
     * only its first child, and the checks read that as no splash.
     */
    static View splash(MainActivity activity) {
        return activity.rootContainer.getChildAt(1);
    }

    @Test
    public void aSplashAdShowsAtStartOpensItsLinkAndClears() throws Throwable {
        MainActivity activity = StartTest.start(null);
        assertTrue(install(activity, "\"linkUrl\":\"https://a.example\",\"durationMs\":1000").contains("\"available\":true"));
        assertTrue(call(activity, "native_get_splash_ad_state", "{}").contains("https://a.example"));
        // A new activity reads the stored ad at start and shows it as an overlay.
        MainActivity next = StartTest.start(null);
        assertNotNull(splash(next));
        // Advancing the looper clock by the installed durationMs of 1000 lets the overlay's timer
        // remove it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(splash(next));
        next = StartTest.start(null);
        // A click on the overlay removes it and starts an activity that views linkUrl.
        splash(next).performClick();
        assertNull(splash(next));
        assertEquals("https://a.example", shadowOf(next).getNextStartedActivity().getDataString());
        // The path is read before clearing, so the final check can show that clearing also deletes
        // the stored image file.
        File image = new File(next.bridge.getSplashAdState().optString("imagePath", ""));
        assertTrue(call(next, "native_clear_splash_ad", "{}").contains("\"available\":false"));
        assertFalse(image.exists());
    }

    @Test
    public void splashAdRules() throws Throwable {
        MainActivity activity = StartTest.start(null);
        // Data whose type is not an image is refused with an error rather than installed.
        assertTrue(call(activity, "native_install_splash_ad", "{\"dataUrl\":\"data:text/plain,hi\"}").contains("Splash ad must be an image"));
        assertTrue(install(activity, "\"linkUrl\":\"javascript:alert(1)\"").contains("scheme is not allowed"));
        // Durations are clamped and the reply echoes the result: 300 is raised to 800, and 60000
        // is lowered to 15000.
        assertTrue(install(activity, "\"durationMs\":300").contains("\"durationMs\":800"));
        assertTrue(install(activity, "\"durationMs\":60000").contains("\"durationMs\":15000"));
        // An ad installed with expiresAt 1 is not shown on the next start.
        install(activity, "\"expiresAt\":1");
        assertNull(splash(StartTest.start(null)));
    }

    @Test
    public void downloadsAndSavesLandInDownloads() throws Throwable {
        // The app's own drawable folder is served over local HTTP, giving a real file whose length
        // the download must match.
        File drawable = new File("src/main/res/drawable");
        MainActivity activity = StartTest.start(null);
        File downloads = activity.bridge.downloadsDir();
        try (LocalServer server = new LocalServer(drawable, null, null)) {
            String scripts = call(activity, "native_download_file", "{\"url\":\"" + server.base + "/ic_call.png\"}");
            // The download reports downloadProgress events that run from 0 to 100.
            assertTrue(scripts.contains("\"downloadProgress\", {\"progress\":0,") && scripts.contains("{\"progress\":100,"));
            assertEquals(new File(drawable, "ic_call.png").length(), new File(downloads, "ic_call.png").length());
            // A path the server doesn't have ends in the DOWNLOAD_FAILED error code.
            assertTrue(call(activity, "native_download_file", "{\"url\":\"" + server.base + "/none\"}").contains("\"code\":\"DOWNLOAD_FAILED\""));
            // A splash ad can also be installed from an imageUrl, which the app fetches itself.
            assertTrue(call(activity, "native_install_splash_ad", "{\"imageUrl\":\"" + server.base + "/ic_call.png\"}").contains("\"available\":true"));
        }
        // data:,x decodes to one byte and the text yz to two, so the file lengths show that each
        // was written in full under the given name in the downloads folder.
        call(activity, "native_save_file", "{\"dataUrl\":\"data:,x\",\"fileName\":\"b\"}");
        call(activity, "native_save_text_file", "{\"text\":\"yz\",\"fileName\":\"c\"}");
        assertEquals(1, new File(downloads, "b").length());
        assertEquals(2, new File(downloads, "c").length());
    }

    @Test
    public void foldersInsideTheAppsFoldersOnly() throws Throwable {
        MainActivity activity = StartTest.start(null);
        String files = activity.getFilesDir().getPath();
        assertTrue(call(activity, "native_get_storage_config", "{}").contains("\"downloadsDir\":\"" + activity.bridge.downloadsDir()));
        assertTrue(call(activity, "native_get_system_directories", "{}").contains(files));
        // Relative paths resolve under the files folder, which is why the zip can be written
        // straight to files/box.
        call(activity, "native_ensure_directory", "{\"path\":\"box\"}");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(files + "/box/a.zip"))) {
            output.putNextEntry(new ZipEntry("d/e.txt"));
            output.write('z');
        }
        // Unzipping keeps the entry's folder d inside the target folder.
        call(activity, "native_unzip_file", "{\"path\":\"box/a.zip\",\"target\":\"box/out\"}");
        assertTrue(new File(files, "box/out/d/e.txt").isFile());
        call(activity, "native_open_path", "{\"path\":\"box/out/d/e.txt\"}");
        // Opening a file hands the other app a FileProvider content URI instead of the file path.
        assertEquals("content://com.lorsanex.app.fileprovider/files/box/out/d/e.txt", shadowOf(activity).getNextStartedActivity().getDataString());
        call(activity, "native_clear_directory", "{\"path\":\"box\"}");
        // Clearing empties the folder but keeps it, so list() gives an empty array, not null.
        assertEquals(0, new File(files, "box").list().length);
        // Registers 2 blocks in total, 1 free and 1 available; with Robolectric's 4096-byte blocks
        // this makes 4096 bytes free of 8192.
        ShadowStatFs.registerStats(files, 2, 1, 1);
        assertTrue(call(activity, "native_get_storage_space", "{}").contains("\"freeBytes\":4096,\"totalBytes\":8192"));
        // Both a .. path and an absolute path outside the app's folders are refused.
        assertTrue(call(activity, "native_clear_directory", "{\"path\":\"../shared_prefs\"}").contains("outside the app's folders"));
        assertTrue(call(activity, "native_unzip_file", "{\"path\":\"/etc/passwd\",\"target\":\"box\"}").contains("outside the app's folders"));
    }
}
