/*
 * Robolectric tests of small library-level pieces, each driven directly rather than through the
 * activity: the kinds of TransportComponentFactory, the constructor modes of SchedulerTask,
 * RetryRefusedServiceStart, the Parcelable result types and BufferKey equality. Collaborators are
 * supplied as lambdas, anonymous subclasses and an in-memory SQLite database. The container helper
 * plays the Firebase component runtime by handing out fixed objects by type.
 */
package app.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.*;
import androidx.webkit.*;
import app.callresult.*;
import cache.key.BufferKey;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.*;
import com.google.android.datatransport.runtime.backends.*;
import com.google.android.gms.tasks.*;
import com.google.firebase.components.*;
import com.google.firebase.inject.*;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.EnhancedIntentService;
import com.lorsanex.app.FirebaseIncomingCallService;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.function.IntFunction;
import java.util.logging.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
  @Test
  public void contextsWithEventsAreReadOnce() {
    // SQLiteDatabase.create(null) opens an in-memory database, so every run starts with empty
    // tables.
    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE transport_contexts (_id, backend_name, priority, extras)");
    db.execSQL("CREATE TABLE events (context_id INTEGER)");
    // Context 3 has no events and context 1 has two, so the expected list checks both that
    // contexts without events are left out and that a context with several events is read only
    // once.
    db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 2, 'AQI='), (2, 'fl', 0, NULL), (3, 'idle', 1, NULL)");
    db.execSQL("INSERT INTO events VALUES (1), (1), (2)");
    List<String> read = new ArrayList<>();
    for (Object row : (List<?>) new TransportComponentFactory(0).apply(db)) {
      TransportContext context = (TransportContext) row;
      read.add(context.getBackendName() + " " + context.getPriority() + " " + Arrays.toString(context.getExtras()));
    }
    // The test does not rely on the factory's row order, so the lines are sorted before comparing.
    Collections.sort(read);
    // Priority 2 reads back as HIGHEST and 0 as DEFAULT, and a NULL extras column stays null.
    assertEquals(List.of("cct HIGHEST [1, 2]", "fl DEFAULT null"), read);
  }

  @Test
  public void componentsComeByKind() {
    // A registry that finds no backend is enough here, because kinds 15 to 17 are only checked for
    // keeping the registry they were built with.
    BackendRegistry backends = name -> null;
    C0.a version = new C0.a("fcm", "24.1.0");
    ComponentContainer container = container(Map.of(
      Qualified.unqualified(BackendRegistry.class), backends, Qualified.unqualified(C0.a.class), Set.of(version)));
    IntFunction<Object> e = kind -> new TransportComponentFactory(kind).create(container);
    // Clearing C0.c_2.d_3 first lets the next lines show that kind 4 fills that static and that a
    // second build reuses the same registrar.
    C0.c_2.d_3 = null;
    C0.b_2 first = (C0.b_2) e.apply(4);
    assertEquals(Set.of(version), first.versions);
    assertSame(C0.c_2.d_3, first.registrar);
    assertSame(first.registrar, ((C0.b_2) e.apply(4)).registrar);
    // Kinds 15, 16 and 17 all build a C.b_2 around the container's BackendRegistry.
    for (int kind = 15; kind <= 17; kind++) assertSame(backends, ((C.b_2) e.apply(kind)).backendRegistry);
    // Kinds 11, 12 and 13 return the values held by ExecutorsRegistrar.a, .c and .b, in that order
    // rather than a, b, c.
    assertSame(ExecutorsRegistrar.a.get(), e.apply(11));
    assertSame(ExecutorsRegistrar.c.get(), e.apply(12));
    assertSame(ExecutorsRegistrar.b.get(), e.apply(13));
    assertSame(j0.j_2.INSTANCE, e.apply(14));
    assertSame(FirebaseInstallationsRegistrar.a(container), e.apply(0));
    // Passing null shows that these continuations do not read their task: kind 0 answers 403 and
    // kind 5 answers -1.
    assertEquals(403, new TransportComponentFactory(0).then(null));
    assertEquals(-1, new TransportComponentFactory(5).then(null));
  }

  /** The components that the Firebase component runtime hands to a factory, by type. */
  @SuppressWarnings("unchecked")
  static ComponentContainer container(Map<Qualified<?>, Object> held) {
    // Only provider lookups are supported; plain and set lookups read the same map, so a set is
    // stored under its element type, and a type that is absent gives a provider of null.
    return new ComponentContainer() {
      @Override public <T> Provider<T> getProvider(Qualified<T> type) { return () -> (T) held.get(type); }
      @Override public <T> Provider<Set<T>> setOfProvider(Qualified<T> type) { return () -> (Set<T>) held.get(type); }
      @Override public <T> Deferred<T> getDeferred(Qualified<T> type) { throw new UnsupportedOperationException(); }
    };
  }

  @Test
  public void anIntentIsHandledThenCompletedEvenWhenHandlingThrows() {
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    List<Intent> handled = new ArrayList<>();
    TaskCompletionSource<Void> done = new TaskCompletionSource<>();
    EnhancedIntentService service = new EnhancedIntentService() {
      @Override public void handleIntent(Intent received) {
        handled.add(received);
        done.getTask().getResult(); // not complete yet, so this throws
      }
    };
    // Mode 0 runs handleIntent and then completes the source with null even though handling threw;
    // the exception still reaches the caller of run.
    assertThrows(IllegalStateException.class, new SchedulerTask(service, intent, done, 0)::run);
    assertEquals(List.of(intent), handled);
    assertTrue(done.getTask().isSuccessful());
    assertNull(done.getTask().getResult());
  }

  @Test
  public void anEventIsStoredDecoratedOrItsUnknownBackendLogged() {
    TransportBackend cct = new TransportBackend() {
      @Override public EventInternal decorate(EventInternal event) { return event.toBuilder().addMetadata("sdk", "35").build(); }
      @Override public BackendResponse send(BackendRequest request) { return BackendResponse.ok(0); }
    };
    // Only "cct" resolves, so the second run below takes the path for a backend that is not
    // registered.
    BackendRegistry backends = name -> "cct".equals(name) ? cct : null;
    C.b_2 scheduler = (C.b_2) new TransportComponentFactory(15).create(
      container(Map.of(Qualified.unqualified(BackendRegistry.class), backends)));
    EventInternal event = EventInternal.builder().setTransportName("call").setEventMillis(1).setUptimeMillis(1)
      .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[] {7})).addMetadata("id", "1").build();
    List<String> logged = new ArrayList<>();
    StreamHandler log = new StreamHandler() {
      @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
    };
    // The handler is attached to the static logger only around the two runs, so log output from
    // other code is not collected.
    C.b_2.LOGGER.addHandler(log);
    // With an event argument, SchedulerTask has the context's backend decorate the event and
    // stores the result under the backend name.
    new SchedulerTask(scheduler, TransportContext.builder().setBackendName("cct").setPriority(Priority.DEFAULT).build(), null, event).run();
    new SchedulerTask(scheduler, TransportContext.builder().setBackendName("none").setPriority(Priority.DEFAULT).build(), null, event).run();
    C.b_2.LOGGER.removeHandler(log);
    // The unknown backend is logged exactly once and nothing is stored for it.
    assertEquals(List.of("Transport backend 'none' is not registered"), logged);
    assertEquals(Set.of("cct"), scheduler.events.keySet());
    // The stored event carries the metadata the backend added alongside the original entry.
    assertEquals(Map.of("id", "1", "sdk", "35"), scheduler.events.get("cct").get(0).getMetadata());
  }

  @Test
  public void modesPastTwoStartWebViewUp() {
    List<WebViewStartUpResult> results = new ArrayList<>();
    WebViewCompat.WebViewStartUpCallback callback = results::add;
    // Mode 3, given a start-up config, callback and context, starts WebView up; idling the main
    // looper then delivers exactly one result to the callback.
    new SchedulerTask(new WebViewStartUpConfig.Builder(Runnable::run).build(), callback,
      RuntimeEnvironment.getApplication(), 3).run();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, results.size());
  }

  @Test
  public void aRefusedStartIsRestartedOtherStatusesComeBack() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, FirebaseIncomingCallService.class);
    // A result of 402 is the one RetryRefusedServiceStart restarts on; -1 is a status it passes
    // through.
    Task<Integer> refused = Tasks.forResult(402), started = Tasks.forResult(-1);
    // The refused start gives back a new task whose result is 403, and the intent is started
    // again, as the next line checks.
    assertEquals(403, ((Task<?>) new RetryRefusedServiceStart(app, intent, true).then(refused)).getResult());
    assertTrue(intent.filterEquals(shadowOf(app).getNextStartedService()));
    // Any other status comes back as the very same task object and starts nothing.
    assertSame(started, new RetryRefusedServiceStart(app, intent, true).then(started));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void parcelsReadBackWhatTheyWrite() {
    ActivityResultParcel result = back(new ActivityResultParcel(-1, 7, new Intent("pick")), ActivityResultParcel.CREATOR);
    assertEquals("-1 7 pick", result.resultCode + " " + result.requestCode + " " + result.data.getAction());
    StringListParcel list = back(new StringListParcel("key", new ArrayList<>(List.of("a", "b"))), StringListParcel.CREATOR);
    assertEquals("[a, b] key", list.strings + " " + list.key);
    // A parcel written with a null key and a null list must still read back, with the list staying
    // null rather than becoming empty.
    Parcel empty = write(new StringListParcel(null, null));
    assertEquals(8, empty.dataSize()); // the object header only
    assertNull(StringListParcel.CREATOR.createFromParcel(empty).strings);
    ResultBundleParcel bundle = back(new ResultBundleParcel(5, new requests.RequestInfo("call"),
      new results.ResultPayload(new byte[] {1, 2})), ResultBundleParcel.CREATOR);
    assertEquals("5 call [1, 2]", bundle.code + " " + bundle.info.name + " " + Arrays.toString(bundle.extra.data));
  }

  /**
   * Rewinds to position 0 after writing; without it createFromParcel would begin reading at the
   * end of the data.
   */
  static Parcel write(Parcelable value) {
    Parcel parcel = Parcel.obtain();
    value.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    return parcel;
  }

  /**
   * A round trip: the creator reads what writeToParcel wrote, so any mismatch in field order
   * between the two shows up as wrong values.
   */
  static <T> T back(Parcelable value, Parcelable.Creator<T> creator) {
    return creator.createFromParcel(write(value));
  }

  @Test
  public void keysAreEqualOnlyWhenBufferAndSequenceAre() {
    // Keys built from separate buffers with equal bytes must be equal and hash alike, so equality
    // goes by buffer content, not identity; one differing byte or another sequence number breaks
    // it.
    BufferKey key = new BufferKey(ByteBuffer.wrap(new byte[] {1, 2}), 1L);
    BufferKey same = new BufferKey(ByteBuffer.wrap(new byte[] {1, 2}), 1L);
    assertEquals(key, same);
    assertEquals(key.hashCode(), same.hashCode());
    assertNotEquals(key, new BufferKey(ByteBuffer.wrap(new byte[] {1, 3}), 1L));
    assertNotEquals(key, new BufferKey(ByteBuffer.wrap(new byte[] {1, 2}), 2L));
  }
}
