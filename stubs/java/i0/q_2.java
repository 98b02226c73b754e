package i0;

/** Stand-in for the qualified type of Google's component runtime: the key components are held by. */
public final class q_2 {
  private final Class<?> type;

  private q_2(Class<?> type) {
    this.type = type;
  }

  public static q_2 a(Class<?> type) {
    return new q_2(type);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof q_2 && ((q_2) other).type == type;
  }

  @Override
  public int hashCode() {
    return type.hashCode();
  }
}
