package A0;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.callresult.ActivityResultParcel;
import app.callresult.ResultBundleParcel;
import app.callresult.StringListParcel;

import requests.RequestInfo;
import results.ResultPayload;

/**
 * Stand-in for the parcel creators of Google's play-services parcels. Reads back the format of
 * writers.ParcelWriter: the object header (id 20293), then its fields by id until the object's
 * end. Fields of an id the kind does not know are skipped; fields left out stay null (0 for ints).
 * Kinds: 16 ActivityResultParcel, 17 StringListParcel, 18 ResultBundleParcel.
 */
public final class ParcelableFactory implements Parcelable.Creator {
  private static final int OBJECT = 20293;

  private final int kind;

  public ParcelableFactory(int kind) {
    if (kind < 16 || kind > 18) {
      throw new IllegalArgumentException("Unknown parcel kind " + kind);
    }
    this.kind = kind;
  }

  @Override
  public Object createFromParcel(Parcel in) {
    if (in.readInt() != OBJECT) {
      throw new IllegalArgumentException("Not the start of a parcel object");
    }
    int size = in.readInt();
    int end = in.dataPosition() + size;
    Object[] fields = new Object[4];
    while (in.dataPosition() < end) {
      int id = in.readInt();
      int fieldSize = in.readInt();
      int next = in.dataPosition() + fieldSize;
      if (id >= 1 && id <= (kind == 17 ? 2 : 3)) {
        fields[id] = readField(in, id);
      }
      in.setDataPosition(next);
    }
    in.setDataPosition(end);
    switch (kind) {
      case 16:
        return new ActivityResultParcel(number(fields[1]), number(fields[2]), (Intent) fields[3]);
      case 17:
        return new StringListParcel((String) fields[2], (java.util.ArrayList) fields[1]);
      default:
        return new ResultBundleParcel(
            number(fields[1]), (RequestInfo) fields[2], (ResultPayload) fields[3]);
    }
  }

  /** Reads field id of this kind; 163 is kind 16's field 3. The int fields are the default. */
  private Object readField(Parcel in, int id) {
    switch (kind * 10 + id) {
      case 163:
        return Intent.CREATOR.createFromParcel(in);
      case 171:
        return in.createStringArrayList();
      case 172:
        return in.readString();
      case 182:
        return RequestInfo.CREATOR.createFromParcel(in);
      case 183:
        return ResultPayload.CREATOR.createFromParcel(in);
      default:
        return in.readInt();
    }
  }

  private static int number(Object field) {
    return field == null ? 0 : (Integer) field;
  }

  @Override
  public Object[] newArray(int size) {
    switch (kind) {
      case 16:
        return new ActivityResultParcel[size];
      case 17:
        return new StringListParcel[size];
      default:
        return new ResultBundleParcel[size];
    }
  }
}
