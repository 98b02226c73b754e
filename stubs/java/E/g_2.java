package E;

/**
 * Stand-in for the function type of Google's datatransport event store (here: on a database),
 * which is package-private there.
 */
public interface g_2 {
  Object apply(Object input);
}
