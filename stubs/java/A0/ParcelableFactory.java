package A0;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.callresult.ActivityResultParcel;
import app.callresult.ResultBundleParcel;
import app.callresult.StringListParcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import requests.RequestInfo;
import results.ResultPayload;

/**
 * Stand-in for the parcel creators of Google's play-services parcels: reads back, with
 * play-services' SafeParcelReader, the fields that each kind's writeToParcel writes by id. Fields
 * of an id the kind does not know are skipped; fields left out stay null (0 for ints).
 * Kinds: 16 ActivityResultParcel, 17 StringListParcel, 18 ResultBundleParcel.
 */
public final class ParcelableFactory implements Parcelable.Creator {
  private final int kind;

  public ParcelableFactory(int kind) {
    if (kind < 16 || kind > 18) {
      throw new IllegalArgumentException("Unknown parcel kind " + kind);
    }
    this.kind = kind;
  }

  @Override
  public Object createFromParcel(Parcel in) {
    int end = SafeParcelReader.validateObjectHeader(in);
    Object[] fields = new Object[4];
    while (in.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(in);
      int id = SafeParcelReader.getFieldId(header);
      if (id >= 1 && id <= (kind == 17 ? 2 : 3)) {
        fields[id] = readField(in, header, id);
      } else {
        SafeParcelReader.skipUnknownField(in, header);
      }
    }
    SafeParcelReader.ensureAtEnd(in, end);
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
  private Object readField(Parcel in, int header, int id) {
    switch (kind * 10 + id) {
      case 163:
        return SafeParcelReader.createParcelable(in, header, Intent.CREATOR);
      case 171:
        return SafeParcelReader.createStringList(in, header);
      case 172:
        return SafeParcelReader.createString(in, header);
      case 182:
        return SafeParcelReader.createParcelable(in, header, RequestInfo.CREATOR);
      case 183:
        return SafeParcelReader.createParcelable(in, header, ResultPayload.CREATOR);
      default:
        return SafeParcelReader.readInt(in, header);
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
