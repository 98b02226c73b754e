package com.google.firebase.datatransport;

import app.notification.SafeUriParser;

/**
 * Stand-in for the component factories of Google's datatransport registrar. Each of the three
 * (one per key the transport is registered under) builds an event scheduler with its own guard
 * for the backends (y.f_2) that the container holds.
 */
public final class TransportRegistrar {
  private TransportRegistrar() {}

  public static Object a(SafeUriParser container) {
    return scheduler(container);
  }

  public static Object b(SafeUriParser container) {
    return scheduler(container);
  }

  public static Object c(SafeUriParser container) {
    return scheduler(container);
  }

  private static C.b_2 scheduler(SafeUriParser container) {
    C.b_2.Backends backends = new C.b_2.Backends(container.setOf(i0.q_2.a(y.f_2.class)));
    return new C.b_2(backends, new E.i_2());
  }
}
