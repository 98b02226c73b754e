package j0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Stand-in for the main-thread executor of Google's firebase-common: posts to the main looper. */
public enum j_2 implements Executor {
  INSTANCE;

  @Override
  public void execute(Runnable command) {
    new Handler(Looper.getMainLooper()).post(command);
  }
}
