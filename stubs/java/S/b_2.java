package S;

/**
 * Stand-in for a platform check of Google's messaging library: whether an intent service whose
 * start was refused may be started again. Every platform this app runs on allows it.
 */
public final class b_2 {
  private b_2() {}

  public static boolean b() {
    return true;
  }
}
