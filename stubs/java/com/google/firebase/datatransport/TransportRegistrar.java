package com.google.firebase.datatransport;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.firebase.components.ComponentContainer;

/**
 * Stand-in for the component factories of Google's datatransport registrar. Each of the three
 * (one per key the transport is registered under) builds an event scheduler with its own guard
 * for the backend registry that the container holds.
 */
public final class TransportRegistrar {
  private TransportRegistrar() {}

  public static Object a(ComponentContainer container) {
    return scheduler(container);
  }

  public static Object b(ComponentContainer container) {
    return scheduler(container);
  }

  public static Object c(ComponentContainer container) {
    return scheduler(container);
  }

  private static C.b_2 scheduler(ComponentContainer container) {
    return new C.b_2(container.get(BackendRegistry.class), new SynchronizationGuard() {
      @Override
      public synchronized <T> T runCriticalSection(CriticalSection<T> section) {
        return section.execute();
      }
    });
  }
}
