/*
 * Wraps a deferred UI action in a Runnable whose mode decides how target and data are cast when it
 * runs. Mode 3 must be paired with a MainActivity and an ImageView, and any other mode with a
 * WebChromeHandler and a PermissionRequest, or run throws ClassCastException.
 */
package app.notification;

import android.Manifest;
import android.webkit.PermissionRequest;
import android.widget.ImageView;

import app.bridge.WebChromeHandler;

import com.lorsanex.app.MainActivity;

import java.util.ArrayList;

/**
 * Mode 3 removes the splash overlay (MainActivity, ImageView). Mode 4 decides the page's camera or
 * microphone request (WebChromeHandler, PermissionRequest): it grants the resources whose runtime
 * permission the activity holds and denies the request when it holds none of them.
 */
public final class DelayedTask implements Runnable {
  public final int mode;
  public final Object target;
  public final Object data;

  public DelayedTask(int mode, Object target, Object data) {
    this.mode = mode;
    this.target = target;
    this.data = data;
  }

  @Override
  public final void run() {
    if (mode == 3) {
      ((MainActivity) target).rootContainer.removeView((ImageView) data);
      return;
    }
    // Any mode other than 3 reaches this branch.
    MainActivity activity = ((WebChromeHandler) target).activity;
    PermissionRequest request = (PermissionRequest) data;
    ArrayList<String> granted = new ArrayList<>();
    for (String resource : request.getResources()) {
      // Each resource is checked on its own, and other resource kinds are never granted; for
      // example, audio plus video with only CAMERA held grants video alone.
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && activity.hasPermission(Manifest.permission.RECORD_AUDIO)
          || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && activity.hasPermission(Manifest.permission.CAMERA)) {
        granted.add(resource);
      }
    }
    // The request is always answered exactly once, with a denial when nothing matched.
    if (granted.isEmpty()) request.deny();
    else request.grant(granted.toArray(new String[0]));
  }
}
