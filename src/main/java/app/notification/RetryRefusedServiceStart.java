/*
 * A Task continuation that reads the integer result of an earlier service-start task and, on a
 * refused start, starts the same intent again through IntentServiceStarter with the same
 * allowRetry flag.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class RetryRefusedServiceStart implements Continuation {
  public final Context context;

  public final Intent intent;

  public final boolean allowRetry;

  public RetryRefusedServiceStart(Context context, Intent intent, boolean allowRetry) {
    this.context = context;
    this.intent = intent;
    this.allowRetry = allowRetry;
  }

  @Override
  public final Object then(Task status) {
    // Only status 402, from Android O on, restarts the intent service. Every other
    // status is returned unchanged.
    if (PlatformVersion.isAtLeastO() && (Integer) status.getResult() == 402) {
      // The second start's task is mapped by TransportComponentFactory(0), which the tests show
      // answers 403, so a restarted start ends as 403 and is not retried again.
      return IntentServiceStarter.start(context, intent, allowRetry)
        .continueWith(Runnable::run, new TransportComponentFactory(0));
    }
    return status;
  }
}
