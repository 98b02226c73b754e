/*
 * Serves three callback interfaces from one class keyed by kind. apply lists every transport
 * context that has at least one stored event, rebuilding each from its backend name, priority and
 * Base64 extras. create returns a registrar component or an executor chosen by kind, and then
 * returns a fixed status code.
 */
package app.notification;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.Lazy;
import com.google.firebase.components.Qualified;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The kind selects the result of create and then. Method apply does not use it.
 */
public final class TransportComponentFactory implements Continuation, ComponentFactory, E.g_2 {
  public final int kind;

  public TransportComponentFactory(final int n) {
    this.kind = n;
  }

  @Override
  public Object apply(final Object database) {
    // Joining events on context_id drops contexts with no events, and DISTINCT keeps a context
    // with many events to a single row.
    final Cursor cursor = ((SQLiteDatabase) database).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
    try {
      final ArrayList list = new ArrayList();
      while (cursor.moveToNext()) {
        final TransportContext.Builder builder = TransportContext.builder();
        builder.setBackendName(cursor.getString(1));
        // Priority is stored as an int and mapped back to its enum value.
        builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)));
        final String extras = cursor.getString(3);
        byte[] bytes = null;
        if (extras != null) {
          // Malformed input throws IllegalArgumentException.
          bytes = Base64.decode(extras, Base64.DEFAULT);
        }
        // A null extras column stays null rather than becoming an empty array.
        builder.setExtras(bytes);
        list.add(builder.build());
      }
      return list;
    }
    finally {
      // Closing in finally releases the cursor even when decoding or building throws.
      cursor.close();
    }
  }

  @Override
  public Object create(ComponentContainer container) {
    // Kinds 4 and 11 to 17 have their own cases; any other kind, such as 0 or 5, falls to default
    // and returns the installations component.
    switch (kind) {
      case 15:
        return TransportRegistrar.c(container);
      case 16:
        return TransportRegistrar.b(container);
      case 17:
        return TransportRegistrar.a(container);
      case 14:
        // Reading the field makes sure ExecutorsRegistrar is initialized
        Lazy ignored = ExecutorsRegistrar.a;
        return j0.j_2.INSTANCE;
      case 12:
        // Cases 11, 12 and 13 each return the executor held by a different Lazy field of
        // ExecutorsRegistrar.
        return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
      case 13:
        return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
      case 11:
        return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
      default:
        return FirebaseInstallationsRegistrar.a(container);
      case 4:
        Set components = container.setOf(Qualified.unqualified(C0.a.class));
        C0.c_2 registrar = C0.c_2.d_3;
        // Checked once without the lock and again inside it, so two threads racing here still
        // install a single shared instance.
        if (registrar == null) {
          synchronized (C0.c_2.class) {
            registrar = C0.c_2.d_3;
            if (registrar == null) {
              registrar = new C0.c_2(0);
              C0.c_2.d_3 = registrar;
            }
          }
        }
        return new C0.b_2(components, registrar);
    }
  }

  @Override
  public Object then(Task task) {
    switch (kind) {
      case 0:
        // The task is ignored: kind 0 gives 403 and any other kind gives -1, both boxed as
        // Integer.
        return 403;
      default:
        return -1;
    }
  }
}
