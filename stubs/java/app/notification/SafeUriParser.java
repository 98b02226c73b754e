package app.notification;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the component container of Google's component runtime: the components it holds
 * by type key. setOf gives all held under a key, an empty set when there are none.
 */
public final class SafeUriParser {
  private final Map<i0.q_2, Set<?>> components;

  public SafeUriParser(Map<i0.q_2, Set<?>> components) {
    this.components = components;
  }

  public Set setOf(i0.q_2 type) {
    Set<?> held = components.get(type);
    return held == null ? Collections.emptySet() : Collections.unmodifiableSet(held);
  }
}
