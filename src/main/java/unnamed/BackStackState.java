/*
 * Flattens a BackStackRecord's linked chain of nodes into one int array, plus its title, name,
 * transition and flag fields, so the state can cross a Parcel and be rebuilt. The record
 * constructor fills the array and writeToParcel writes every field. The Parcel constructor reads
 * the fields back in exactly the order they were written, so the two field sequences must change
 * together.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class BackStackState implements Parcelable {
    public final int[] ops;
    public final int transition;
    public final int transitionStyle;
    public final String name;
    public final int breadCrumbTitleRes;
    public final int breadCrumbShortTitleRes;
    public final CharSequence breadCrumbTitleText;
    public final int flags;
    public final CharSequence breadCrumbShortTitleText;

    /**
     * Makes two passes over the chain, following each node's left link. The first pass sums all
     * child counts to size the array, and the second fills it. Each node takes seven slots
     * followed by one slot per child. For two nodes, the first with two children and the second
     * with none, and numOp of 2, the array has 7*2+2 = 16 slots: the first node fills 0..6, its
     * children 7 and 8, and the second node 9..15.
     */
    public BackStackState(BackStackRecord backStackRecord) {
        int n = 0;
        TreeNode treeNode = backStackRecord.head;
        while (true) {
            if (treeNode != null) {
                if (treeNode.children != null) {
                    n += treeNode.children.size();
                }
                treeNode = treeNode.left;
                continue;
            }
            this.ops = new int[7 * backStackRecord.numOp + n];
            // Only a committed record may be saved; otherwise the constructor throws before any
            // slot is written.
            if (!backStackRecord.committed) {
                throw new IllegalStateException("Not on back stack");
            }
            break;
        }
        int n2 = 0;
        TreeNode treeNode2 = backStackRecord.head;
        while (true) {
            if (treeNode2 == null) {
                this.transition = backStackRecord.transition;
                this.transitionStyle = backStackRecord.transitionStyle;
                this.name = backStackRecord.name;
                this.breadCrumbTitleRes = backStackRecord.breadCrumbTitleRes;
                this.breadCrumbShortTitleRes = backStackRecord.breadCrumbShortTitleRes;
                this.breadCrumbTitleText = backStackRecord.breadCrumbTitleText;
                this.flags = backStackRecord.flags;
                this.breadCrumbShortTitleText = backStackRecord.breadCrumbShortTitleText;
                return;
            }
            this.ops[n2] = treeNode2.depth;
            // A node without data is stored as -1 in the fragment slot.
            this.ops[n2 + 1] = ((treeNode2.data != null) ? treeNode2.data.fragmentIndex : -1);
            this.ops[n2 + 2] = treeNode2.start;
            this.ops[n2 + 3] = treeNode2.end;
            this.ops[n2 + 4] = treeNode2.minValue;
            this.ops[n2 + 5] = treeNode2.maxValue;
            if (treeNode2.children != null) {
                int size = treeNode2.children.size();
                // The seventh slot tells how many of the following slots hold this node's child
                // fragment indexes.
                this.ops[n2 + 6] = size;
                int n3 = 0;
                int n4 = n2 + 7;
                // On exit n2 points just past the last child slot, which is where the next node's
                // seven slots begin.
                while (true) {
                    n2 = n4;
                    if (n3 >= size) {
                        break;
                    }
                    this.ops[n2] = ((ProjectListFragment) treeNode2.children.get(n3)).fragmentIndex;
                    ++n3;
                    n4 = n2 + 1;
                }
            } else {
                // A missing child list is written as a count of zero, the same as an empty one.
                this.ops[n2 + 6] = 0;
                n2 += 7;
            }
            treeNode2 = treeNode2.left;
        }
    }

    public BackStackState(Parcel parcel) {
        this.ops = parcel.createIntArray();
        this.transition = parcel.readInt();
        this.transitionStyle = parcel.readInt();
        this.name = parcel.readString();
        this.breadCrumbTitleRes = parcel.readInt();
        this.breadCrumbShortTitleRes = parcel.readInt();
        this.breadCrumbTitleText = (CharSequence) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        this.flags = parcel.readInt();
        this.breadCrumbShortTitleText = (CharSequence) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    public static final Parcelable.Creator<BackStackState> CREATOR = new ParcelCreator(0);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        parcel.writeIntArray(this.ops);
        parcel.writeInt(this.transition);
        parcel.writeInt(this.transitionStyle);
        parcel.writeString(this.name);
        parcel.writeInt(this.breadCrumbTitleRes);
        parcel.writeInt(this.breadCrumbShortTitleRes);
        TextUtils.writeToParcel(this.breadCrumbTitleText, parcel, 0);
        parcel.writeInt(this.flags);
        TextUtils.writeToParcel(this.breadCrumbShortTitleText, parcel, 0);
    }
}
