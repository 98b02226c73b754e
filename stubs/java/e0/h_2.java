package e0;

/** Stand-in for the task completion of Google's play-services-tasks: a(result) completes it. */
public final class h_2 extends n_2 {
  public void a(Object result) {
    complete(result, null);
  }
}
