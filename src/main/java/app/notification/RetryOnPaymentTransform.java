package app.notification;

import android.content.Context;
import android.content.Intent;

public final class RetryOnPaymentTransform implements e0.a {
  public final Context context;

  public final Intent intent;

  public final boolean allowRetry;

  public RetryOnPaymentTransform(Context context, Intent intent, boolean allowRetry) {
    this.context = context;
    this.intent = intent;
    this.allowRetry = allowRetry;
  }

  @Override
  public final Object a(e0.n_2 status) {
    // Only status 402, while the S.b_2.b() check holds, restarts the intent service. Every other
    // status is returned unchanged.
    if (S.b_2.b() && (Integer) status.f() == 402) {
      return IntentServiceStarter.start(context, intent, allowRetry)
        .c(new androidx.webkit.a(2), new TransportComponentFactory(0));
    }
    return status;
  }
}
