/*
 * A parcelable snapshot of a ProjectListFragment's saved fields. One constructor copies the fields
 * from a live fragment and leaves caches null. The other rebuilds the snapshot from a Parcel,
 * reading fields in the exact order writeToParcel writes them. The layer field is neither written
 * nor read by the parcel.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableState implements Parcelable {

    /**
     * The creator is a shared ParcelCreator built with argument 2.
     */
    public static final Parcelable.Creator<ParcelableState> CREATOR =
            new ParcelCreator(2);

    public final String name;
    public final boolean locked;
    public final int position;
    public final int id;
    public final int offset;
    public final boolean checked;
    public final boolean selected;
    public final String label;
    public final Bundle extras;
    public Bundle caches;
    public ProjectListFragment layer;

    //without caches
    public ParcelableState(ProjectListFragment state) {
        name = state.getClass().getName();
        position = state.fragmentIndex;
        locked = state.isInflated;
        id = state.fragmentId;
        offset = state.containerViewId;
        label = state.tagName;
        checked = state.isDetached;
        selected = state.isHidden;
        extras = state.arguments;
    }

    /**
     * The read order must match writeToParcel: string, int, a boolean as int, int, int, string,
     * two booleans as ints, then two bundles. Any value other than 0 reads as true.
     */
    public ParcelableState(Parcel source) {
        name = source.readString();
        position = source.readInt();
        locked = source.readInt() != 0;
        id = source.readInt();
        offset = source.readInt();
        label = source.readString();
        checked = source.readInt() != 0;
        selected = source.readInt() != 0;
        extras = source.readBundle();
        caches = source.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel outState, int flags) {
        outState.writeString(name);
        outState.writeInt(position);
        // Booleans are stored as 1 or 0, because only ints are written.
        outState.writeInt(locked ? 1 : 0);
        outState.writeInt(id);
        outState.writeInt(offset);
        outState.writeString(label);
        outState.writeInt(checked ? 1 : 0);
        outState.writeInt(selected ? 1 : 0);
        outState.writeBundle(extras);
        // caches is null when the snapshot was built from a fragment; writeBundle and readBundle
        // carry the null through.
        outState.writeBundle(caches);
    }
}
