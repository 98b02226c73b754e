package C;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.ArrayList;

/**
 * Stand-in for the critical section that Google's datatransport scheduler runs in its guard.
 * Action 0, the one its scheduler uses, stores the event for the context's backend.
 */
public final class a implements SynchronizationGuard.CriticalSection<Object> {
  private final b_2 scheduler;
  private final TransportContext context;
  private final EventInternal event;

  public a(b_2 scheduler, TransportContext context, EventInternal event, int action) {
    if (action != 0) {
      throw new IllegalArgumentException("Unknown action " + action);
    }
    this.scheduler = scheduler;
    this.context = context;
    this.event = event;
  }

  @Override
  public Object execute() {
    // Kept until the backend's next upload.
    scheduler.events.computeIfAbsent(context.getBackendName(), name -> new ArrayList<>()).add(event);
    return null;
  }
}
