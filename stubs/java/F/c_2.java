package F;

/** Stand-in for the synchronization guard type of Google's datatransport library. */
public interface c_2 {
  /** Runs the section with no other section of this guard running at the same time. */
  void f(Runnable section);
}
