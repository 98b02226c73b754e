package C0;

/** Stand-in for the library version of Google's firebase-common: a library's name and version. */
public final class a {
  public final String name;
  public final String version;

  public a(String name, String version) {
    this.name = name;
    this.version = version;
  }
}
