/*
 * Pairs a key with a list of strings as a safe parcel. The list is field 1 and the key is field 2,
 * the reverse of the constructor's argument order.
 */
package app.callresult;

import A0.ParcelableFactory;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class StringListParcel extends AbstractSafeParcelable {
   public static final Parcelable.Creator<StringListParcel> CREATOR = new ParcelableFactory(17);
   public final ArrayList strings;
   public final String key;

   public StringListParcel(String key, ArrayList strings) {
      this.strings = strings;
      this.key = key;
   }

   public void writeToParcel(Parcel out, int flags) {
      int start = SafeParcelWriter.beginObjectHeader(out);
      // writeNull is false for both fields, so a null list or key is left out of the parcel
      // instead of being written.
      SafeParcelWriter.writeStringList(out, 1, this.strings, false);

      SafeParcelWriter.writeString(out, 2, this.key, false);
      SafeParcelWriter.finishObjectHeader(out, start);
   }
}
