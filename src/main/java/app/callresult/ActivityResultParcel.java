package app.callresult;

import A0.ParcelableFactory;

import writers.ParcelWriter;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResultParcel extends P.a {
   public static final Parcelable.Creator<ActivityResultParcel> CREATOR = new ParcelableFactory(16);
   public final int requestCode;
   public final int resultCode;
   public final Intent data;

   /**
    * Arguments come result code first, then request code; swapping them at a call site still
    * compiles.
    */
   public ActivityResultParcel(int resultCode, int requestCode, Intent data) {
      this.resultCode = resultCode;
      this.requestCode = requestCode;
      this.data = data;
   }

   public void writeToParcel(Parcel out, int flags) {
      // Field ids 1 to 3 and their order here must match what the creator reads back.
      int start = ParcelWriter.beginHeader(out, 20293);
      ParcelWriter.writeSizedHeader(out, 1, 4);
      out.writeInt(this.resultCode);
      ParcelWriter.writeSizedHeader(out, 2, 4);
      out.writeInt(this.requestCode);
      ParcelWriter.writeParcelable(out, 3, this.data, flags);
      ParcelWriter.finishHeader(out, start);
   }
}
