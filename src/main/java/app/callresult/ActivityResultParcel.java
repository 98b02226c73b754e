/*
 * Holds an activity result (result code, request code and an Intent) as a safe parcel.
 * writeToParcel writes them as fields 1, 2 and 3 inside an object header, so the CREATOR must read
 * back the same ids.
 */
package app.callresult;

import A0.ParcelableFactory;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResultParcel extends AbstractSafeParcelable {
   public static final Parcelable.Creator<ActivityResultParcel> CREATOR = new ParcelableFactory(16);
   public final int requestCode;
   public final int resultCode;
   public final Intent data;

   /**
    * resultCode comes first, matching field id 1, so swapping the two int arguments would silently
    * swap the codes.
    */
   public ActivityResultParcel(int resultCode, int requestCode, Intent data) {
      this.resultCode = resultCode;
      this.requestCode = requestCode;
      this.data = data;
   }

   public void writeToParcel(Parcel out, int flags) {
      int start = SafeParcelWriter.beginObjectHeader(out);
      SafeParcelWriter.writeInt(out, 1, this.resultCode);
      SafeParcelWriter.writeInt(out, 2, this.requestCode);
      // Because writeNull is false, a null Intent is left out rather than written.
      SafeParcelWriter.writeParcelable(out, 3, this.data, flags, false);
      SafeParcelWriter.finishObjectHeader(out, start);
   }
}
