package androidx.webkit;

import java.util.concurrent.Executor;

/**
 * Stand-in for a numbered executor of Google's messaging library, under the short name its code
 * uses. Kind 2, the one it uses, runs each command at once on the calling thread.
 */
public final class a implements Executor {
  public a(int kind) {
    if (kind != 2) {
      throw new IllegalArgumentException("Unknown executor kind " + kind);
    }
  }

  @Override
  public void execute(Runnable command) {
    command.run();
  }
}
