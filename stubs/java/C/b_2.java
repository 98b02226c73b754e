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
 * there: the backends it knows (c), the guard its store runs under (e), and the events waiting to
 * be sent, by backend name (d).
 */
public final class b_2 {
  public static final Logger f = Logger.getLogger(b_2.class.getName());

  public final BackendRegistry c;
  public final SynchronizationGuard e;
  public final Map<String, List<EventInternal>> d = new HashMap<>();

  public b_2(BackendRegistry c, SynchronizationGuard e) {
    this.c = c;
    this.e = e;
  }
}
