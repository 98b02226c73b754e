package E;

/** Stand-in for the guard of Google's datatransport event store: runs one section at a time. */
public final class i_2 implements F.c_2 {
  private final Object lock = new Object();

  @Override
  public void f(Runnable section) {
    synchronized (lock) {
      section.run();
    }
  }
}
