package x;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the event of Google's datatransport library: a payload and its metadata. */
public final class h_2 {
  public final byte[] payload;
  public final Map<String, String> metadata;

  public h_2(byte[] payload, Map<String, String> metadata) {
    this.payload = payload;
    this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
  }
}
