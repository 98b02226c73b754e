/*
 * Parcels only its name, as a bare string that CREATOR reads back.
 */
package requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** Stand-in for a request description of Google's play-services parcels: its name. */
public final class RequestInfo extends AbstractSafeParcelable {
  public static final Parcelable.Creator<RequestInfo> CREATOR = new Parcelable.Creator<>() {
    @Override
    public RequestInfo createFromParcel(Parcel in) {
      return new RequestInfo(in.readString());
    }

    @Override
    public RequestInfo[] newArray(int size) {
      return new RequestInfo[size];
    }
  };

  public final String name;

  public RequestInfo(String name) {
    this.name = name;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(name);
  }
}
