/*
 * Creates one of four parcelable types chosen by kind: kinds 0 to 2 map to explicit types, and any
 * other kind falls back to ParcelableSavedState. createFromParcel and newArray use the same
 * switch, so the arrays always match the type created.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator {
   public final int kind;

   public ParcelCreator(EdgeEffectHelper helper) {
      // The helper argument is not read; kind 3 falls to the default branch, so this creator
      // yields ParcelableSavedState.
      this.kind = 3;
   }

   @Override
   public final Object createFromParcel(Parcel parcel) {
      switch (this.kind) {
      case 0:
         return new BackStackState(parcel);
      case 1:
         return new ParcelableEntry(parcel);
      case 2:
         return new ParcelableState(parcel);
      default:
         return new ParcelableSavedState(parcel, null);
      }
   }

   @Override
   public final Object[] newArray(int size) {
      switch (this.kind) {
      case 0:
         return new BackStackState[size];
      case 1:
         return new ParcelableEntry[size];
      case 2:
         return new ParcelableState[size];
      default:
         return new ParcelableSavedState[size];
      }
   }

   public ParcelCreator(int kind) {
      this.kind = kind;
   }
}
