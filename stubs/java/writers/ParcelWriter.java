package writers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the field writer of Google's play-services parcels. Each field is a header of two
 * ints, its id and the byte size of its data, then the data. A whole object is such a field too
 * (id 20293 for the outer one): beginHeader writes a header whose size finishHeader fills in once
 * the data is written. A null string or parcelable is left out; the reader keeps it null.
 * A0.ParcelableFactory reads this format back.
 */
public final class ParcelWriter {
  private ParcelWriter() {}

  /** Writes a header of unknown size; returns where its data starts, for finishHeader. */
  public static int beginHeader(Parcel out, int id) {
    out.writeInt(id);
    out.writeInt(0);
    return out.dataPosition();
  }

  public static void writeSizedHeader(Parcel out, int id, int size) {
    out.writeInt(id);
    out.writeInt(size);
  }

  /** Sets the size of the header whose data started at start to what has been written since. */
  public static void finishHeader(Parcel out, int start) {
    int end = out.dataPosition();
    out.setDataPosition(start - 4);
    out.writeInt(end - start);
    out.setDataPosition(end);
  }

  public static void writeParcelable(Parcel out, int id, Parcelable value, int flags) {
    if (value != null) {
      int start = beginHeader(out, id);
      value.writeToParcel(out, flags);
      finishHeader(out, start);
    }
  }

  public static void writeString(Parcel out, int id, String value) {
    if (value != null) {
      int start = beginHeader(out, id);
      out.writeString(value);
      finishHeader(out, start);
    }
  }
}
