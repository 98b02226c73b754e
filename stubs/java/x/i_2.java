package x;

import app.notification.TransportContextBuilder;

/**
 * Stand-in for the transport context of Google's datatransport library: which backend (a) an event
 * goes to, at which priority, with which extras (null for none).
 */
public final class i_2 {
  public final String a;
  public final H.a priority;
  public final byte[] extras;

  public i_2(String backendName, H.a priority, byte[] extras) {
    this.a = backendName;
    this.priority = priority;
    this.extras = extras;
  }

  public static TransportContextBuilder a() {
    return new TransportContextBuilder();
  }
}
