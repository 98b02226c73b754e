package P;

import android.os.Parcelable;

/** Stand-in for the Parcelable base of Google's play-services parcels: no special contents. */
public abstract class a implements Parcelable {
  @Override
  public int describeContents() {
    return 0;
  }
}
