package y;

/** Stand-in for the transport backend type of Google's datatransport library. */
public interface f_2 {
  /** The name a transport context names it by. */
  String name();
}
