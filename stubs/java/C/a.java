package C;

import java.util.ArrayList;

/**
 * Stand-in for the critical section that Google's datatransport scheduler runs in its guard.
 * Action 0, the one its scheduler uses, stores the event for the context's backend.
 */
public final class a implements Runnable {
  private final b_2 scheduler;
  private final x.i_2 context;
  private final x.h_2 event;

  public a(b_2 scheduler, x.i_2 context, x.h_2 event, int action) {
    if (action != 0) {
      throw new IllegalArgumentException("Unknown action " + action);
    }
    this.scheduler = scheduler;
    this.context = context;
    this.event = event;
  }

  @Override
  public void run() {
    // Kept until the backend's next upload.
    scheduler.d.computeIfAbsent(context.a, name -> new ArrayList<>()).add(event);
  }
}
