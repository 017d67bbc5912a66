/*
 * Forwards a click to the owner's showImportDialog, passing the stored dialog, label, index and
 * ImportClickListener along with the checkbox state.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

public final class ToolOptionClickListener implements View.OnClickListener {
    public final TipsTransfer owner;
    public final StyledDialog dispatcher;
    public final TextView label;
    public final CheckableRowView checkable;
    public final int index;
    public final ImportClickListener importClick;

    public ToolOptionClickListener(TipsTransfer owner, StyledDialog dialog, TextView textView, CheckableRowView checkableRowView, int i, ImportClickListener importClickListener) {
        this.owner = owner;
        this.dispatcher = dialog;
        this.label = textView;
        this.checkable = checkableRowView;
        this.index = i;
        this.importClick = importClickListener;
    }

    @Override
    public final void onClick(View view) {
        final ImportClickListener importClick = this.importClick;
        // The checkbox state is read at click time, not at construction, so the forwarded flag is
        // whatever the row shows when clicked.
        boolean b = this.checkable.getChecked();
        this.owner.showImportDialog(this.dispatcher, this.label, b, this.index, importClick);
    }
}
