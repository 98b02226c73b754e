package app.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the service starter of Google's messaging library: starts the intent's service and
 * gives a completed task holding the status: -1 started, 402 the system refused the start (the app
 * is in the background), 403 not permitted, 404 no such service. With allowRetry, a refused start
 * is tried once more as a foreground service start.
 */
public final class IntentServiceStarter {
  private IntentServiceStarter() {}

  public static Task<Integer> start(Context context, Intent intent, boolean allowRetry) {
    return Tasks.forResult(status(context, intent, allowRetry));
  }

  private static int status(Context context, Intent intent, boolean allowRetry) {
    try {
      ComponentName service;
      try {
        service = context.startService(intent);
      } catch (IllegalStateException refused) {
        if (!allowRetry) {
          throw refused;
        }
        service = context.startForegroundService(intent);
      }
      return service != null ? -1 : 404;
    } catch (IllegalStateException refused) {
      return 402;
    } catch (SecurityException denied) {
      return 403;
    }
  }
}
