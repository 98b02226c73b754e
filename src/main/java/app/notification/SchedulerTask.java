/*
 * Runs, as a Runnable, one of four jobs picked by mode, and casts the three Object fields to
 * whatever that job needs. Mode 0 hands an Intent to a Firebase EnhancedIntentService and then
 * completes a TaskCompletionSource. Mode 1 decorates a transport event through its backend and
 * schedules it inside a synchronization guard. Mode 2 recolours the activity's status bar, and the
 * remaining modes start up the WebView.
 */
package app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpConfig;

import app.bridge.NativeBridge2;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.logging.Logger;

public final class SchedulerTask implements Runnable {
  /**
   * The meaning of target, data and callback depends on mode, and a wrong type for that mode fails
   * with ClassCastException when run casts it.
   */
  public final int mode;
  public final Object target;
  public final Object data;
  public final Object callback;

  public SchedulerTask(
      C.b_2 scheduler, TransportContext context, TransportComponentFactory factory, EventInternal event) {
    // Fixes mode 1, so target, data and callback hold the scheduler, context and event that the
    // transport branch casts back.
    mode = 1;
    target = scheduler;
    data = context;
    callback = event;
  }

  @Override
  public final void run() {
    // Every mode other than 0, 1 and 2 runs the WebView startup
    if (mode < 0 || mode > 2) {
      WebViewCompat.startUpWebView((Context) callback, (WebViewStartUpConfig) target, (WebViewCompat.WebViewStartUpCallback) data);
    } else if (mode == 2) {
      Activity activity = ((NativeBridge2) target).activity;
      // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException for
      // one it cannot parse.
      activity.getWindow().setStatusBarColor(Color.parseColor((String) data));
      int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
      // When callback is "dark", the light-status-bar flag is added so the icons draw dark; any
      // other value, null included, clears it.
      flags = ("dark".equals(callback)) ? flags | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    } else if (mode == 1) {
      TransportContext context = (TransportContext) data;
      String backendName = context.getBackendName();
      EventInternal event = (EventInternal) callback;
      C.b_2 scheduler = (C.b_2) target;
      Logger logger = C.b_2.LOGGER;
      try {
        TransportBackend backend = scheduler.backendRegistry.get(backendName);
        if (backend == null) {
          String message = "Transport backend '" + backendName + "' is not registered";
          logger.warning(message);
          new IllegalArgumentException(message);
        } else {
          EventInternal decorated = backend.decorate(event);
          SynchronizationGuard guard = scheduler.guard;
          C.a section = new C.a(scheduler, context, decorated, 0);
          guard.runCriticalSection(section);
        }
      }
      catch (Exception exception) {
        // Failures in the backend lookup, decoration or critical section are logged and swallowed,
        // so run returns normally.
        logger.warning("Error scheduling event " + exception.getMessage());
      }
    } else {
      Intent intent = (Intent) data;
      TaskCompletionSource completion = (TaskCompletionSource) callback;
      com.google.firebase.messaging.EnhancedIntentService client = (com.google.firebase.messaging.EnhancedIntentService) target;
      try {
        client.handleIntent(intent);
      } finally {
        // Runs even if handleIntent throws, so whoever waits on the task is released while the
        // exception still propagates.
        completion.setResult(null);
      }
    }
  }

  public SchedulerTask(Object target, Object data, Object callback, int mode) {
    this.mode = mode;
    this.target = target;
    this.data = data;
    this.callback = callback;
  }
}
