package app.callresult;

import A0.ParcelableFactory;

import writers.ParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class StringListParcel extends P.a {
   public static final Parcelable.Creator<StringListParcel> CREATOR = new ParcelableFactory(17);
   public final ArrayList strings;
   public final String key;

   /**
    * Key comes first in the constructor but is written as field 2, after the list.
    */
   public StringListParcel(String key, ArrayList strings) {
      this.strings = strings;
      this.key = key;
   }

   public void writeToParcel(Parcel out, int flags) {
      int start = ParcelWriter.beginHeader(out, 20293);
      ArrayList values = this.strings;
      // A null list omits field 1 entirely rather than writing it as an empty list.
      if (values != null) {
         int list = ParcelWriter.beginHeader(out, 1);
         out.writeStringList(values);
         ParcelWriter.finishHeader(out, list);
      }

      ParcelWriter.writeString(out, 2, this.key);
      ParcelWriter.finishHeader(out, start);
   }
}
