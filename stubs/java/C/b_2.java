package C;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the event scheduler of Google's datatransport library, whose fields are private
 * there: the backends it knows, the guard its store runs under, and the events waiting to be sent,
 * by backend name.
 */
public final class b_2 {
  public static final Logger LOGGER = Logger.getLogger(b_2.class.getName());

  public final BackendRegistry backendRegistry;
  public final SynchronizationGuard guard;
  public final Map<String, List<EventInternal>> events = new HashMap<>();

  public b_2(BackendRegistry backendRegistry, SynchronizationGuard guard) {
    this.backendRegistry = backendRegistry;
    this.guard = guard;
  }
}
