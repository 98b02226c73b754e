/*
 * Parcels only its byte array, which CREATOR reads back; null survives as null.
 */
package results;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** Stand-in for a result payload of Google's play-services parcels: its bytes (null for none). */
public final class ResultPayload extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ResultPayload> CREATOR = new Parcelable.Creator<>() {
    @Override
    public ResultPayload createFromParcel(Parcel in) {
      return new ResultPayload(in.createByteArray());
    }

    @Override
    public ResultPayload[] newArray(int size) {
      return new ResultPayload[size];
    }
  };

  public final byte[] data;

  public ResultPayload(byte[] data) {
    this.data = data;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeByteArray(data);
  }
}
