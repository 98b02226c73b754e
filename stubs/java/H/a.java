package H;

/**
 * Stand-in for the event priorities of Google's datatransport library, stored by their number,
 * and b(number), which maps a stored number back.
 */
public enum a {
  DEFAULT, VERY_LOW, HIGHEST;

  public static a b(int value) {
    if (value < 0 || value >= values().length) {
      throw new IllegalArgumentException("Unknown priority " + value);
    }
    return values()[value];
  }
}
