package com.google.firebase.concurrent;

import java.util.concurrent.Executors;

/**
 * Stand-in for the shared executors of Google's firebase-common: three scheduled pools, each made
 * on first use, with daemon threads: a for background work, b for light work, c for blocking work.
 */
public final class ExecutorsRegistrar {
  public static final i0.m a = pool("background", Runtime.getRuntime().availableProcessors());
  public static final i0.m b = pool("lite", 1);
  public static final i0.m c = pool("blocking", 4);

  private ExecutorsRegistrar() {}

  private static i0.m pool(String name, int threads) {
    return new i0.m(() -> Executors.newScheduledThreadPool(threads, work -> {
      Thread thread = new Thread(work, name);
      thread.setDaemon(true);
      return thread;
    }));
  }
}
