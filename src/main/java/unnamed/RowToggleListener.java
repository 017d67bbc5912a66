/*
 * Click handler for an expandable row. It toggles the detail view between visible and gone and
 * swaps the arrow glyph. It also sets the header's content description from a string resource
 * filled with the count text and the label.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

public final class RowToggleListener
implements View.OnClickListener {

    public final MemoryDialog owner;
    public final TextView detailView;
    public final TextView arrowView;
    public final LinearLayout headerRow;
    public final TextView countView;
    public final String label;


    public RowToggleListener(MemoryDialog owner, TextView detailView, TextView arrowView, LinearLayout headerRow, TextView countView, String label) {
        this.owner = owner;
        this.detailView = detailView;
        this.arrowView = arrowView;
        this.headerRow = headerRow;
        this.countView = countView;
        this.label = label;
    }


    @Override
    public void onClick(View v) {
        View detailView = this.detailView;
        // Any state other than VISIBLE, including INVISIBLE, counts as collapsed, so that click
        // expands the row.
        boolean expanding = detailView.getVisibility() != View.VISIBLE;
        detailView.setVisibility(expanding ? View.VISIBLE : View.GONE);

        String arrow = expanding ? "▴" : "▾";
        arrowView.setText(arrow);

        int stringId = expanding ? R.string.memory_row_expanded : R.string.memory_row_collapsed;
        // The chosen resource is formatted with the count view's current text and the label as its
        // two arguments.
        String state = owner.context2.getString(stringId, countView.getText(), label);
        headerRow.setContentDescription(state); //Announce state change
    }
}
