package e0;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for the task of Google's play-services-tasks: a result that arrives once (h_2 sets
 * it). f() reads it; c(executor, continuation) gives the next task, which the executor completes
 * with the continuation's answer for this one once this one is done.
 */
public class n_2 {
  private final List<Runnable> waiting = new ArrayList<>();
  private boolean done;
  private Object result;
  private RuntimeException failure;

  public synchronized Object f() {
    if (!done) {
      throw new IllegalStateException("The task is not complete");
    }
    if (failure != null) {
      throw failure;
    }
    return result;
  }

  public n_2 c(Executor executor, a continuation) {
    n_2 next = new n_2();
    whenDone(() -> executor.execute(() -> {
      Object answer;
      try {
        answer = continuation.a(this);
      } catch (RuntimeException e) {
        next.complete(null, e);
        return;
      }
      next.complete(answer, null);
    }));
    return next;
  }

  void complete(Object value, RuntimeException error) {
    List<Runnable> run;
    synchronized (this) {
      if (done) {
        throw new IllegalStateException("The task is already complete");
      }
      done = true;
      result = value;
      failure = error;
      run = new ArrayList<>(waiting);
      waiting.clear();
    }
    run.forEach(Runnable::run);
  }

  private void whenDone(Runnable action) {
    synchronized (this) {
      if (!done) {
        waiting.add(action);
        return;
      }
    }
    action.run();
  }
}
