/*
 * Parcelable snapshot of what the ad-free nudge needs: the product details, a next-nudge time and
 * whether a purchase exists. The fields are final and are set only by the two constructors.
 */
package travel.opas.client.ui.feature.ad_free;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.tellevik.framework.purchase.billing.GooglePlaySkuDetails;

public class AdFreeNudgeData implements Parcelable {
   public final ArrayList<GooglePlaySkuDetails> mProducts;
   public final long mNextNudgeTime;
   public final boolean mHasPurchase;

   public static final Parcelable.Creator<AdFreeNudgeData> CREATOR = new Parcelable.Creator<AdFreeNudgeData>() {
      public AdFreeNudgeData createFromParcel(Parcel in) {
         return new AdFreeNudgeData(in);
      }

      public AdFreeNudgeData[] newArray(int size) {
         return new AdFreeNudgeData[size];
      }
   };

   AdFreeNudgeData(@Nullable ArrayList<GooglePlaySkuDetails> products, long nextNudgeTime, boolean hasPurchase) {
      mProducts = products;
      mNextNudgeTime = nextNudgeTime;
      mHasPurchase = hasPurchase;
   }

   /**
    * Reads the fields in the same order that writeToParcel writes them; changing one side without
    * the other corrupts every later field.
    */
   private AdFreeNudgeData(Parcel in) {
      // A product list written as null is read back as null.
      mProducts = in.createTypedArrayList(GooglePlaySkuDetails.CREATOR);
      mNextNudgeTime = in.readLong();
      // The boolean travels as an int, 1 or 0, so any positive value reads as true.
      mHasPurchase = in.readInt() > 0;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeTypedList(mProducts);
      dest.writeLong(mNextNudgeTime);
      dest.writeInt(mHasPurchase ? 1 : 0);
   }
}
