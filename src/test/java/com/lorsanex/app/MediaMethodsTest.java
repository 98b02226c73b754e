/*
 * Robolectric tests of the bridge's picker, camera, permission, audio and capture calls, and of
 * the main view's own permission and file chooser callbacks. Most calls start an activity for
 * result; answer replays the system's reply through the activity shadow and returns only the
 * scripts the page got for it, while permit builds the reply a permission dialog would give from
 * the granted set. Page JSON is rewritten with single quotes and plain slashes so expectations fit
 * inline, and pendingRequests is checked empty at the end to show every waiting request was
 * answered.
 */
package com.lorsanex.app;

import static android.app.Activity.RESULT_OK;
import static com.lorsanex.app.StartTest.call;
import static com.lorsanex.app.StartTest.page;
import static com.lorsanex.app.StartTest.start;
import static host.HostRunner.fileInput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaMethodsTest {
    static final String CAMERA = "android.permission.CAMERA", NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    // Answers the activity started last (a permission request too); returns what the page got.
    static String answer(MainActivity activity, int resultCode, Intent data) {
        List<String> scripts = page(activity).scripts;
        int before = scripts.size();
        // getNextStartedActivityForResult consumes the started intent, so each answer replies to a
        // different request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        // Only scripts added after the reply are returned, with escaped slashes and double quotes
        // rewritten for single-quoted expectations.
        return String.join("\n", scripts.subList(before, scripts.size())).replace("\\/", "/").replace('"', '\'');
    }

    // Grants these permissions and answers the app's permission request as the system does.
    static String permit(MainActivity activity, String... granted) {
        shadowOf(activity.getApplication()).grantPermissions(granted);
        // peek leaves the request in place for answer to consume.
        String[] names = shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        // Each result is the current check for its name, so the reply reflects exactly what was
        // granted just before.
        for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        return answer(activity, RESULT_OK, new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    static String send(MainActivity activity, String method, String params) throws Throwable {
        // Params are written with single quotes and turned into JSON double quotes before sending.
        return call(activity, method, params.replace('\'', '"')).replace("\\/", "/").replace('"', '\'');
    }

    @Test
    public void pickersAnswerFilesAndFailOnCancelOrNoData() throws Throwable {
        MainActivity activity = start(null);
        send(activity, "native_pick_files", "{}");
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        // Picked files arrive as clip data, and each is reported with the last path segment of its
        // uri as its name.
        data.setClipData(ClipData.newRawUri("", Uri.parse("content://d/a")));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://d/b")));
        assertTrue(answer(activity, RESULT_OK, data).contains("{'files':[{'uri':'content://d/a','name':'a'"));
        send(activity, "native_pick_image", "{}");
        // A cancel answers ok false with error cancel, and RESULT_OK without data fails as well.
        assertTrue(answer(activity, 0, null).contains("'ok':false,'result':null,'error':'cancel'"));
        send(activity, "native_pick_media", "{}");
        assertTrue(answer(activity, RESULT_OK, null).contains("'error':'No file was picked'"));
        assertTrue(activity.bridge.pendingRequests.requests.isEmpty());
    }

    @Test
    public void cameraAsksFirstAndAnswersTheCapture() throws Throwable {
        MainActivity activity = start(null);
        send(activity, "native_take_camera_photo", "{}");
        // Without camera permission the photo call first starts a permission request and ends in
        // PERMISSION_DENIED once that is answered.
        assertTrue(permit(activity).contains("'error':{'code':'PERMISSION_DENIED'"));
        send(activity, "native_take_camera_video", "{}");
        // While camera permission is being asked, the video call waits under the camera-permission
        // kind.
        assertEquals("{camera-permission=native_take_camera_video}", activity.bridge.pendingRequests.requests.toString());
        permit(activity, CAMERA);
        // The capture intent carries the output uri the app chose; the answer reports that uri, a
        // capture file ending .mp4 and video/mp4, though the result intent is null.
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra("output", Uri.class);
        String video = answer(activity, RESULT_OK, null);
        assertTrue(video, video.contains(output + "','name':'capture-") && video.contains(".mp4','mimeType':'video/mp4'"));
        assertTrue(activity.bridge.pendingRequests.requests.isEmpty());
    }

    @Test
    public void permissionsAskOnlyWhatIsMissing() throws Throwable {
        MainActivity activity = start(null);
        // Camera is already granted, so only audio should be asked for.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        String both = "{'permissions':['" + CAMERA + "','android.permission.RECORD_AUDIO']}";
        send(activity, "native_request_permissions", both);
        assertEquals("{permissions=native_request_permissions}", activity.bridge.pendingRequests.requests.toString());
        String states = "{'" + CAMERA + "':'granted','android.permission.RECORD_AUDIO':'denied'}";
        // The merged answer reports the already granted camera alongside the asked and denied
        // audio.
        assertTrue(permit(activity).contains(states));
        assertTrue(send(activity, "native_check_permissions", both).contains(states));
        send(activity, "native_request_media_permission", "{}");
        assertTrue(permit(activity).contains("{'granted':false}"));
        // When everything asked for is already granted, the answer comes straight back from the
        // call with no dialog.
        assertTrue(send(activity, "native_request_permissions", "{'permissions':['" + CAMERA + "']}").contains("{'" + CAMERA + "':'granted'}"));
        // By default the media permission needs audio as well; with audio false camera alone
        // suffices and no dialog starts.
        assertTrue(send(activity, "native_request_media_permission", "{'audio':false}").contains("{'granted':true}"));
        assertTrue(activity.bridge.pendingRequests.requests.isEmpty());
    }

    @Test
    public void audioAndMedia() throws Throwable {
        MainActivity activity = start(null);
        var audio = activity.getSystemService(AudioManager.class);
        // The earpiece is the only communication device and the only output, so the list shows
        // type 1 and choosing earpiece selects it.
        var earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece));
        shadowOf(audio).setOutputDevices(List.of(earpiece));
        assertTrue(send(activity, "native_list_media_devices", "{}").contains("'type':1,"));
        send(activity, "native_set_audio_output", "{'output':'earpiece'}");
        assertEquals(earpiece, audio.getCommunicationDevice());
        send(activity, "native_start_audio_recording", "{}");
        // Stopping answers an m4a recording with its duration; a second stop fails because none is
        // running.
        String stop = send(activity, "native_stop_audio_recording", "{}");
        assertTrue(stop, stop.contains(".m4a','mimeType':'audio/mp4'") && stop.contains("'durationMs':"));
        assertTrue(send(activity, "native_stop_audio_recording", "{}").contains("No audio recording is running"));
        send(activity, "native_save_media_to_gallery", "{'dataUrl':'data:image/png;base64,AAEC'}");
        // The gallery save runs on the bridge executor, and waiting for an empty task there lets
        // it finish before the screenshot.
        activity.bridge.executor.submit(() -> {}).get();
        // Setting the right and bottom edges gives the view a 4 by 3 size, so the screenshot has
        // pixels to capture.
        ReflectionHelpers.setField(activity.mainWebView, "mRight", 4);
        ReflectionHelpers.setField(activity.mainWebView, "mBottom", 3);
        String saved = send(activity, "native_capture_screenshot", "{}");
        assertTrue(saved, saved.contains("'uri':'content://media/external/images/media/1'") && saved.contains("'dataUrl':'data:image/png;base64,"));
    }

    @Test
    public void thePagesOwnCameraRequestAndFileChooser() {
        MainActivity activity = start(null);
        WebChromeClient chrome = shadowOf(activity.mainWebView).getWebChromeClient();
        String[] decided = new String[1];
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://h5.example"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { decided[0] = String.join(",", resources); }
            public void deny() { decided[0] = "denied"; }
        };
        // Without camera permission the page's video and audio request is denied.
        chrome.onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", decided[0]);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // With camera granted but not audio, only the video resource is granted.
        chrome.onPermissionRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, decided[0]);
        // chosen[0] starts non-null so the test can see it set to null.
        Uri[][] chosen = {new Uri[0], null};
        WebChromeClient.FileChooserParams params = fileInput();
        assertTrue(chrome.onShowFileChooser(activity.mainWebView, uris -> chosen[0] = uris, params));
        // A second chooser while one is open cancels the first with null, and the activity result
        // then goes to the second.
        assertTrue(chrome.onShowFileChooser(activity.mainWebView, uris -> chosen[1] = uris, params));
        assertEquals(null, chosen[0]);
        answer(activity, RESULT_OK, new Intent().setData(Uri.parse("content://d/c")));
        assertEquals(Uri.parse("content://d/c"), chosen[1][0]);
    }
}
