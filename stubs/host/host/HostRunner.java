package host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.payload.BridgePayload;

import com.google.firebase.messaging.RemoteMessage;
import com.lorsanex.app.FirebaseIncomingCallService;
import com.lorsanex.app.IncomingCallReceiver;
import com.lorsanex.app.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host runner, a stand-in for the device: starts MainActivity in Robolectric with the link given
 * as -Dlink, then runs the steps of the file given as -Dmessages, one a line, and prints each URL
 * the app loaded and every response and event it sent to the page. A step is a page message (a
 * JSON line, posted on NativeBridgeChannel), "wait <ms>" (lets background work finish) or
 * "restart" (the app is closed and started again with the same link), "result <ok|cancel> [uri]"
 * (answers the activity the app started last; a camera gets a few bytes written to its output
 * first), "grant <permission…>" / "deny <permission…>" (sets those permissions and answers the
 * app's last permission request), "dialog positive" / "dialog negative" / "dialog cancel" (a tap on a button of the last alert dialog, or
 * a back press), "push {data}" (a push message with that data map, to
 * FirebaseIncomingCallService.onMessageReceived), "token <value>" (onNewToken) or "broadcast
 * <action> {payload}" (to IncomingCallReceiver through the manifest, as the notification's intents
 * send it). Lines starting with # are skipped. It also prints the stored call when it changes,
 * each notification posted or cancelled, each activity the app starts (one of MainActivity goes to
 * the running MainActivity's onNewIntent, singleTask) (permission requests as "asked …") and the splash ad's overlay when it shows and
 * goes. -Dserve=<folder> serves the folder with LocalServer; ${server} in a step is its base URL.
 * -Drelease=<folder> -Dversion=<v> serves that folder as release v from the same server and points
 * the app's update settings at it before the start. "navigate <url>": the in-app browser's page
 * goes to the URL (its client decides); each URL the browser loads is reported to it as a finished
 * load. "request <url>": the page asks the main WebView's client for the URL; prints status, type
 * and first bytes, or "network". What a device user does: "link <url>" (a link opened while the
 * app runs), "back" (a back press), "tap <text|splash|close>" (the shown button with that text,
 * the splash ad, the browser's close control), "rotate <portrait|landscape>". What the page does
 * on the main WebView: "page open <url>" (follows a link), "page file" (a file input; "result"
 * answers it), "page media <video|audio…>" (asks for capture). "fail <url>": the browser's load of
 * the URL fails. Each URL either WebView loads enters its history and finishes loading. It also
 * prints the texts of the shown dialogs when they change, and an intent to MainActivity with
 * FLAG_ACTIVITY_CLEAR_TASK restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    ActivityController<MainActivity> controller;
    WebViewShadow page;
    int printed;
    String loaded;
    boolean splash;
    String storedCall = "";
    Map<String, Notification> notifications = new HashMap<>();
    WebView browser;
    String browserLoaded;
    final List<ShadowActivity.IntentForResult> waiting = new ArrayList<>();
    String dialogs = "";

    @Test
    public void run() throws Throwable {
        String serve = System.getProperty("serve", "");
        String release = System.getProperty("release", "");
        String server = serve.isEmpty() && release.isEmpty() ? "" : new LocalServer(serve.isEmpty() ? null : new File(serve),
            release.isEmpty() ? null : new File(release), System.getProperty("version", "")).base;
        if (!server.isEmpty()) System.out.println("serving at " + server);
        if (!release.isEmpty()) {
            System.setProperty("lorsanex.update.manifestUrl", server + "/manifest.json");
            System.setProperty("lorsanex.update.allowedHosts", "localhost");
        }
        start(link());
        String messages = System.getProperty("messages", "");
        for (String line : messages.isEmpty() ? new String[0] : Files.readAllLines(Paths.get(messages)).toArray(new String[0])) {
            line = line.trim().replace("${server}", server);
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            if (line.startsWith("{")) {
                if (!SupportLibReflectionUtil.postPageMessage(controller.get().mainWebView, "NativeBridgeChannel", line)) {
                    System.out.println("  (no listener took the message)");
                }
            } else if (words[0].equals("wait")) {
                // Unlike a device, time passes in two ways here: the thread sleeps in real time so
                // that background threads can work, and the main looper's clock moves ahead by the
                // same 20 ms steps so that timers posted there fire in step.
                for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                }
            } else if (words[0].equals("push")) {
                Bundle data = new Bundle();
                BridgePayload map = new BridgePayload(words[1]);
                for (Iterator<String> keys = map.json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.putString(key, map.optString(key, ""));
                }
                Robolectric.setupService(FirebaseIncomingCallService.class).onMessageReceived(new RemoteMessage(data));
            } else if (words[0].equals("token")) {
                Robolectric.setupService(FirebaseIncomingCallService.class).onNewToken(words[1]);
            } else if (words[0].equals("broadcast")) {
                String[] parts = words[1].split("\\s+", 2);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(parts[0])
                    .setClass(RuntimeEnvironment.getApplication(), IncomingCallReceiver.class)
                    .putExtra("lorsanex_incoming_call_payload", parts.length > 1 ? parts[1] : ""));
            } else if (words[0].equals("result")) {
                answer(line.split("\\s+"));
            } else if (words[0].equals("grant") || words[0].equals("deny")) {
                permit(words[0].equals("grant"), words[1].split("\\s+"));
            } else if (words[0].equals("restart")) {
                restart(link());
            } else if (words[0].equals("dialog")) {
                answerDialog(line);
            } else if (words[0].equals("navigate") || words[0].equals("fail")) {
                WebView view = controller.get().currentWebView;
                if (view == null) System.out.println("  (no browser open)");
                else if (words[0].equals("fail")) Shadow.<WebViewShadow>extract(view).getWebViewClient().onReceivedError(view, request(words[1]), new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
                else if (!Shadow.<WebViewShadow>extract(view).getWebViewClient().shouldOverrideUrlLoading(view, request(words[1]))) view.loadUrl(words[1]);
            } else if (words[0].equals("link")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
            } else if (words[0].equals("back")) {
                controller.get().onBackPressed();
            } else if (words[0].equals("tap")) {
                tap(words[1]);
            } else if (words[0].equals("rotate")) {
                RuntimeEnvironment.setQualifiers(words[1].equals("landscape") ? "+land" : "+port");
                controller.configurationChange();
            } else if (words[0].equals("page")) {
                pageAction(words[1].split("\\s+"));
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

    /** The first shown view under the view that passes the test. */
    static View find(View view, Predicate<View> test) {
        if (view == null || !view.isShown()) return null;
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The windows of the dialogs that show, the newest first. */
    static List<View> dialogWindows() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) windows.add(0, dialog.getWindow().getDecorView());
        return windows;
    }

    /** The splash ad's overlay: an image on top of the root container, or null. */
    View splashView() {
        android.widget.FrameLayout root = controller.get().rootContainer;
        View top = root == null ? null : root.getChildAt(root.getChildCount() - 1);
        return top instanceof ImageView ? top : null;
    }

    /** Taps the splash ad, the browser's close control, or the shown button with the text (dialogs first). */
    void tap(String what) {
        MainActivity activity = controller.get();
        View target = null;
        if (what.equals("splash")) target = splashView();
        else if (what.equals("close")) target = find(activity.pageContainer, view -> view instanceof ImageButton);
        else {
            List<View> windows = dialogWindows();
            windows.add(activity.getWindow().getDecorView());
            for (int i = 0; target == null && i < windows.size(); i++) {
                target = find(windows.get(i), view -> view instanceof TextView && what.contentEquals(((TextView) view).getText()));
            }
        }
        if (target == null) System.out.println("  (nothing shown to tap)");
        else target.performClick();
    }

    /** The page's own actions on the main WebView: follows a link, opens a file input, asks for capture. */
    void pageAction(String[] words) {
        WebView view = controller.get().mainWebView;
        WebViewShadow shadow = Shadow.extract(view);
        if (words[0].equals("open")) {
            if (!shadow.getWebViewClient().shouldOverrideUrlLoading(view, request(words[1]))) view.loadUrl(words[1]);
        } else if (words[0].equals("file")) {
            if (!shadow.getWebChromeClient().onShowFileChooser(view, uris -> System.out.println("  page received " + java.util.Arrays.toString(uris)), fileInput())) {
                System.out.println("  (no file chooser)");
            }
        } else if (words[0].equals("media")) {
            String[] resources = new String[words.length - 1];
            for (int i = 0; i < resources.length; i++) resources[i] = "android.webkit.resource." + words[i + 1].toUpperCase(Locale.ROOT) + "_CAPTURE";
            shadow.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                // The origin is fixed, unlike a real WebView's PermissionRequest, which gives the
                // origin of the page that asks.
                public Uri getOrigin() { return Uri.parse("https://h5.example"); }
                public String[] getResources() { return resources; }
                public void grant(String[] granted) { System.out.println("  page granted " + String.join(" ", granted)); }
                public void deny() { System.out.println("  page denied"); }
            });
        } else {
            System.out.println("  (unknown page action)");
        }
    }

    void answerDialog(String line) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) System.out.println("  (no dialog)");
        else if (line.endsWith("cancel")) dialog.cancel();
        else dialog.getButton(line.endsWith("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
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
                // A real camera app writes an image to the output URI; this writes a short text
                // instead, so the captured file is not an image.
                stream.write("host camera capture".getBytes(StandardCharsets.UTF_8));
            }
        }
        Intent data = words.length > 2 ? new Intent().setData(Uri.parse(words[2])) : null;
        Shadows.shadowOf(activity).receiveResult(started.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Sets the permissions, then answers the last permission request as the system's dialog does. */
    void permit(boolean grant, String[] permissions) {
        MainActivity activity = controller.get();
        if (grant) Shadows.shadowOf(activity.getApplication()).grantPermissions(permissions);
        else Shadows.shadowOf(activity.getApplication()).denyPermissions(permissions);
        ShadowActivity.IntentForResult asked = take(true);
        if (asked == null) {
            System.out.println("  (no permission request)");
            return;
        }
        String[] names = asked.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        // No dialog is shown as on a device: each requested name is answered with whatever
        // checkSelfPermission reports after the grant or deny above, so names the step didn't list
        // keep their current state.
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        Shadows.shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
            new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    static Intent link() {
        String link = System.getProperty("link", "");
        return new Intent(Intent.ACTION_VIEW, link.isEmpty() ? null : Uri.parse(link));
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        print();
    }

    /** Closes the app and starts it again with the intent. */
    void restart(Intent intent) {
        controller.pause().stop().destroy();
        print();
        waiting.clear();
        start(intent);
    }

    /** A plain file input of the page (any type, one file), as the page's WebView describes it. */
    public static WebChromeClient.FileChooserParams fileInput() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /** A main-frame GET of the URL, as the page's WebView would ask. */
    public static WebResourceRequest request(String url) {
        // Unlike a WebView's request, this one has no headers and no gesture, and it is always a
        // main-frame GET that is not a redirect, whatever the step.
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
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (ASK.equals(started.getAction())) System.out.println("  asked " + String.join(" ", started.getStringArrayExtra(NAMES)));
            else System.out.println("started " + started + (started.getExtras() == null ? "" : " " + started.getExtras()));
            if (MainActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
                // A device would clear the task and start MainActivity fresh; here the running
                // activity is destroyed and a new one is built with the intent.
                if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) restart(started);
                else controller.newIntent(started);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        }
        String call = RuntimeEnvironment.getApplication().getSharedPreferences("lorsanex.incoming.call", 0).getString("pending", "");
        if (!call.isEmpty() && !call.equals(storedCall)) System.out.println("stored call " + call);
        storedCall = call;
        Map<String, Notification> active = new HashMap<>();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            String key = posted.getTag() + " " + posted.getId();
            active.put(key, posted.getNotification());
            if (notifications.get(key) != posted.getNotification()) {
                System.out.println("notification " + key + ": " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (String key : notifications.keySet()) if (!active.containsKey(key)) System.out.println("notification " + key + " cancelled");
        notifications = active;
        WebView view = controller.get().currentWebView;
        WebViewShadow shadow = view == null ? null : Shadow.extract(view);
        // Where a real WebView loads over the network and may finish late or fail, each new URL
        // here counts as loaded at once: it enters the history, progress jumps to 100, and
        // onPageFinished runs before the next step.
        if (shadow != null && (view != browser || !shadow.getLastLoadedUrl().equals(browserLoaded))) {
            browser = view;
            browserLoaded = shadow.getLastLoadedUrl();
            System.out.println("browser loaded " + browserLoaded);
            shadow.pushEntryToHistory(browserLoaded);
            shadow.getWebChromeClient().onProgressChanged(view, 100);
            shadow.getWebViewClient().onPageFinished(view, browserLoaded);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        WebViewShadow current = controller.get().mainWebView == null ? page : Shadow.extract(controller.get().mainWebView);
        if (current != page) {
            page = current;
            printed = 0;
            loaded = null;
            splash = false;
        }
        // The main page's load also finishes at once, with onPageFinished but without any
        // onProgressChanged call.
        if (page.getLastLoadedUrl() != null && !page.getLastLoadedUrl().equals(loaded)) {
            loaded = page.getLastLoadedUrl();
            System.out.println("loaded " + loaded);
            page.pushEntryToHistory(loaded);
            page.getWebViewClient().onPageFinished(controller.get().mainWebView, loaded);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        boolean shown = splashView() != null;
        if (shown != splash) System.out.println(shown ? "splash ad shown" : "splash ad removed");
        splash = shown;
        List<String> texts = new ArrayList<>();
        for (View window : dialogWindows()) {
            find(window, shownView -> {
                CharSequence text = shownView instanceof TextView ? ((TextView) shownView).getText() : "";
                if (text.length() > 0) texts.add(shownView instanceof Button ? "[" + text + "]" : text.toString().replace('\n', ' '));
                return false;
            });
        }
        String now = String.join(" | ", texts);
        if (!now.equals(dialogs)) System.out.println(now.isEmpty() ? "dialog closed" : "dialog " + now);
        dialogs = now;
        for (; printed < page.scripts.size(); printed++) {
            System.out.println("  " + page.scripts.get(printed)
                .replaceFirst("^window\\.__nativeBridge(Response|Event) && window\\.__nativeBridge\\w+\\((.*)\\)$", "$1 $2"));
        }
    }
}
