package v;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a transport backend of Google's datatransport library: it decorates each event with
 * its own metadata before the event is stored.
 */
public final class d_2 implements y.f_2 {
  private final String name;
  private final Map<String, String> metadata;

  public d_2(String name, Map<String, String> metadata) {
    this.name = name;
    this.metadata = new HashMap<>(metadata);
  }

  @Override
  public String name() {
    return name;
  }

  /** The event with this backend's metadata added (replacing entries of the same key). */
  public x.h_2 a(x.h_2 event) {
    Map<String, String> decorated = new HashMap<>(event.metadata);
    decorated.putAll(metadata);
    return new x.h_2(event.payload, decorated);
  }
}
