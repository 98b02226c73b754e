/*
 * Carries a status code with a RequestInfo and a ResultPayload as a safe parcel. They are written
 * as fields 1, 2 and 3 inside an object header, and the CREATOR must read back the same ids.
 */
package app.callresult;

import A0.ParcelableFactory;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import requests.RequestInfo;

import results.ResultPayload;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResultBundleParcel extends AbstractSafeParcelable {
   public static final Parcelable.Creator<ResultBundleParcel> CREATOR = new ParcelableFactory(18);
   public final RequestInfo info;
   public final int code;
   public final ResultPayload extra;

   public ResultBundleParcel(int code, RequestInfo info, ResultPayload extra) {
      this.code = code;
      this.info = info;
      this.extra = extra;
   }

   public void writeToParcel(Parcel out, int flags) {
      int start = SafeParcelWriter.beginObjectHeader(out);
      SafeParcelWriter.writeInt(out, 1, this.code);
      // With writeNull false, a null info or extra is omitted from the parcel, so a reader finds
      // that field absent rather than null-marked.
      SafeParcelWriter.writeParcelable(out, 2, this.info, flags, false);
      SafeParcelWriter.writeParcelable(out, 3, this.extra, flags, false);
      SafeParcelWriter.finishObjectHeader(out, start);
   }
}
