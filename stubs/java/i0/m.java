package i0;

import java.util.function.Supplier;

/** Stand-in for the lazy provider of Google's component runtime: makes its value once, on first get(). */
public final class m {
  private final Supplier<?> maker;
  private volatile Object value;

  public m(Supplier<?> maker) {
    this.maker = maker;
  }

  public Object get() {
    Object result = value;
    if (result == null) {
      synchronized (this) {
        result = value;
        if (result == null) {
          result = maker.get();
          value = result;
        }
      }
    }
    return result;
  }
}
