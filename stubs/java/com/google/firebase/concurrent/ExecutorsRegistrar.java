package com.google.firebase.concurrent;

import com.google.firebase.components.Lazy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in for the shared executors of Google's firebase-common: three scheduled pools, each made
 * on first use, with daemon threads: a for background work, b for light work, c for blocking work.
 */
public final class ExecutorsRegistrar {
  public static final Lazy<ScheduledExecutorService> a = pool("background", Runtime.getRuntime().availableProcessors());
  public static final Lazy<ScheduledExecutorService> b = pool("lite", 1);
  public static final Lazy<ScheduledExecutorService> c = pool("blocking", 4);

  private ExecutorsRegistrar() {}

  private static Lazy<ScheduledExecutorService> pool(String name, int threads) {
    return new Lazy<>(() -> Executors.newScheduledThreadPool(threads, work -> {
      Thread thread = new Thread(work, name);
      thread.setDaemon(true);
      return thread;
    }));
  }
}
