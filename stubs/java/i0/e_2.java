package i0;

/** Stand-in for the component factory type of Google's component runtime. */
public interface e_2 {
  Object e(app.notification.SafeUriParser container);
}
