package app.notification;

/**
 * Stand-in for the transport context builder of Google's datatransport library: a backend name
 * and a priority (both required) and optional extras, built into an x.i_2.
 */
public final class TransportContextBuilder {
  private String backendName;
  public H.a priority;
  public byte[] extras;

  public void setBackendName(String backendName) {
    this.backendName = backendName;
  }

  public x.i_2 build() {
    if (backendName == null || priority == null) {
      throw new IllegalStateException("A transport context needs a backend name and a priority");
    }
    return new x.i_2(backendName, priority, extras);
  }
}
