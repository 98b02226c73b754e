/*
 * Binder proxy that only forwards the remote binder and descriptor to BinderProxyBase.
 */
package app.callresult;

import binders.BinderProxyBase;

import android.os.IBinder;

public final class CallBinderProxy extends BinderProxyBase {
   public CallBinderProxy(IBinder remote, String descriptor) {
      super(remote, descriptor);
   }
}
