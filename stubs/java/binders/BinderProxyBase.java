package binders;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the binder proxy base of Google's play-services: holds the remote binder and the
 * interface descriptor that calls through it name.
 */
public class BinderProxyBase implements IInterface {
  protected final IBinder remote;
  protected final String descriptor;

  public BinderProxyBase(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }
}
