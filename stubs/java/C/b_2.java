package C;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the event scheduler of Google's datatransport library: the backends it knows (c),
 * the guard its stores run under (e), and the events waiting to be sent, by backend name (d).
 */
public final class b_2 {
  public static final Logger f = Logger.getLogger(b_2.class.getName());

  public final Backends c;
  public final F.c_2 e;
  public final Map<String, List<x.h_2>> d = new HashMap<>();

  public b_2(Backends c, F.c_2 e) {
    this.c = c;
    this.e = e;
  }

  /** The backend registry: each backend under its name; a(name) is null for an unknown name. */
  public static final class Backends extends HashMap<String, y.f_2> {
    public Backends(Collection<?> backends) {
      for (Object backend : backends) {
        put(((y.f_2) backend).name(), (y.f_2) backend);
      }
    }

    public y.f_2 a(String name) {
      return get(name);
    }
  }
}
