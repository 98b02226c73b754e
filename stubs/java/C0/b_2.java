package C0;

import java.util.Set;

/**
 * Stand-in for the user agent publisher of Google's firebase-common: the library versions from
 * the container beside the registrar of those added at run time.
 */
public final class b_2 {
  public final Set<?> versions;
  public final c_2 registrar;

  public b_2(Set<?> versions, c_2 registrar) {
    this.versions = versions;
    this.registrar = registrar;
  }
}
