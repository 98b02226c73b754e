package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorsanex.app.MainActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;

/**
 * Host runner, a stand-in for the device: starts MainActivity in Robolectric with the link given
 * as -Dlink, then runs the steps of the file given as -Dmessages, one a line, and prints each URL
 * the app loaded and every response and event it sent to the page. A step is a page message (a
 * JSON line, posted on NativeBridgeChannel), "wait <ms>" (lets background work finish) or
 * "restart" (the app is closed and started again with the same link). Lines starting with # are
 * skipped.
 * "result <ok|cancel> [uri]" answers the activity the app started last (a camera gets a few bytes
 * written to its output first); "grant <permission…>" / "deny <permission…>" sets those
 * permissions and answers the app's last permission request. Started activities and permission
 * requests are printed ("started …", "asked …").
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    ActivityController<MainActivity> controller;
    WebViewShadow page;
    int printed;
    String loaded;
    final List<ShadowActivity.IntentForResult> waiting = new ArrayList<>();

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
            } else if (words[0].equals("result")) {
                answer(line.split("\\s+"));
            } else if (words[0].equals("grant") || words[0].equals("deny")) {
                permit(words[0].equals("grant"), words[1].split("\\s+"));
            } else if (words[0].equals("restart")) {
                controller.pause().stop().destroy();
                print();
                waiting.clear();
                start();
            } else {
                System.out.println("  (unknown step)");
            }
            print();
        }
    }

    static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS", NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The latest activity started for a result that is (or is not) a permission request, taken off the list. */
    ShadowActivity.IntentForResult take(boolean permissions) {
        int end = waiting.size();
        for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult()) != null; ) waiting.add(end, next);
        for (int i = waiting.size() - 1; i >= 0; i--) if (ASK.equals(waiting.get(i).intent.getAction()) == permissions) return waiting.remove(i);
        return null;
    }

    void answer(String[] words) throws Exception {
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult started = take(false);
        if (started == null) {
            System.out.println("  (no activity waits for a result)");
            return;
        }
        boolean ok = words[1].equals("ok");
        Uri output = started.intent.getParcelableExtra("output", Uri.class);
        if (ok && output != null) {
            try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
                stream.write("host camera capture".getBytes(StandardCharsets.UTF_8));
            }
        }
        Intent data = words.length > 2 ? new Intent().setData(Uri.parse(words[2])) : null;
        Shadows.shadowOf(activity).receiveResult(started.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Sets the permissions, then answers the last permission request as the system's dialog does. */
    void permit(boolean grant, String[] permissions) {
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult asked = take(true);
        if (asked == null) {
            System.out.println("  (no permission request)");
            return;
        }
        if (grant) Shadows.shadowOf(activity.getApplication()).grantPermissions(permissions);
        else Shadows.shadowOf(activity.getApplication()).denyPermissions(permissions);
        String[] names = asked.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        Shadows.shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
            new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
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
        for (Intent started; (started = Shadows.shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            System.out.println(ASK.equals(started.getAction()) ? "  asked " + String.join(" ", started.getStringArrayExtra(NAMES)) : "  started " + started);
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
