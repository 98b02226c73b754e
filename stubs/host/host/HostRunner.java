package host;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorsanex.app.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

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
 * "restart" (the app is closed and started again with the same link). Lines starting with # are
 * skipped. -Drelease=<folder> -Dversion=<v> serves that folder as release v from LocalServer and
 * points the app's update settings at it before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    ActivityController<MainActivity> controller;
    WebViewShadow page;
    int printed;
    String loaded;

    @Test
    public void run() throws Throwable {
        String release = System.getProperty("release", "");
        if (!release.isEmpty()) {
            LocalServer server = new LocalServer(null, new File(release), System.getProperty("version", ""));
            System.setProperty("lorsanex.update.manifestUrl", server.base + "/manifest.json");
            System.setProperty("lorsanex.update.allowedHosts", "localhost");
        }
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

    void print() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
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
