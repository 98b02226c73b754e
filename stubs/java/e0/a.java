package e0;

/** Stand-in for the continuation type of Google's play-services-tasks: an answer for a task. */
public interface a {
  Object a(n_2 task);
}
