package C0;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the global library version registrar of Google's firebase-common: versions added
 * at run time. d_3 is the one instance, made by its first user (volatile, for its double-checked
 * creation); the int is the initial capacity of the set.
 */
public final class c_2 {
  public static volatile c_2 d_3;

  public final Set<a> versions;

  public c_2(int capacity) {
    versions = new HashSet<>(capacity);
  }
}
