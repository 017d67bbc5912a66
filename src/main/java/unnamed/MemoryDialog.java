/*
 * Shows the main menu's memory use as a dialog. The constructor has DrawCore fill one
 * MemoryBudget, then builds a vertical list with one row per kind of use, each reading its numbers
 * from that budget. addRow turns each row into a header line over a detail text, hidden at first.
 * The list is placed in a StyledDialog with a close button, and only that dialog is kept.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

/**
 * The main menu's memory info: the budget DrawCore estimates, one row per kind of use. A tap on a
 * row shows or hides its details (RowToggleListener).
 */
public final class MemoryDialog {
    /**
     * The activity passed to the constructor. addRow builds every view with it, so it is set
     * before the first addRow call.
     */
    public final Context context2;
    public final Dialog dialog;

    public MemoryDialog(Activity activity, DrawCore core) {
        this.context2 = activity;
        MemoryBudget budget = new MemoryBudget();
        // Every row below reads this filled budget, so the estimate has to come first.
        core.estimateMemory(budget);

        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        // The free figure is clamped at 0, so an overspent budget shows 0 rather than a negative
        // size.
        addRow(rows, "Budget", budget.sumOtherUsage(), budget.limit,
                "Limit: " + Utils.formatSize(budget.limit)
                + "\nFree for drawing: " + Utils.formatSize(Math.max(0L, budget.getFreeBudget()))
                + "\nReserved: " + Utils.formatSize(budget.getReserved())
                + "\nJava heap: " + Utils.formatSize(budget.usedMemory) + " / " + Utils.formatSize(budget.maxMemory)
                + "\nSystem free: " + Utils.formatSize(budget.availMem) + (budget.lowMemory ? " (low)" : ""));
        addRow(rows, "Layers", budget.bitmapBytes, budget.limit,
                "Layer tiles: " + Utils.formatSize(budget.bitmapBytes));
        addRow(rows, "Undo history", budget.cacheBytes, budget.limit,
                "Undo steps: " + Utils.formatSize(budget.cacheBytes));
        // Some rows add several budget fields into one header figure, and their details list each
        // part on its own line.
        addRow(rows, "Buffers", budget.bufferBytes + budget.tempBytes, budget.limit,
                "Previews: " + Utils.formatSize(budget.bufferBytes)
                + "\nScratch: " + Utils.formatSize(budget.tempBytes));
        addRow(rows, "Other", budget.otherBytes + budget.textureBytes + budget.pinnedBytes, budget.limit,
                "Tool bitmaps: " + Utils.formatSize(budget.otherBytes)
                + "\nBrush textures: " + Utils.formatSize(budget.textureBytes)
                + "\nPinned: " + Utils.formatSize(budget.pinnedBytes));

        StyledDialog styledDialog = new StyledDialog(activity);
        styledDialog.setTitleRes(R.string.memory_title);
        styledDialog.setContent(rows);
        styledDialog.setNegativeButtonRes(R.string.memory_close, R.drawable.ic_cancel, null);
        this.dialog = styledDialog.dialog;
    }

    /**
     * A header (label, size, share of the limit, arrow) over a collapsed detail text.
     */
    public final void addRow(LinearLayout rows, String label, long bytes, long limit, String details) {
        LinearLayout headerRow = new LinearLayout(context2);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(0, Utils.dp(8), 0, Utils.dp(8));

        TextView labelView = new TextView(context2);
        labelView.setText(label);
        labelView.setTextColor(MainMenuDialog.textColor);
        labelView.setTextSize(MainMenuDialog.textSize);
        // Zero width with weight 1 lets the label take the space left over, which keeps the count
        // and arrow at the right edge.
        headerRow.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1));

        TextView countView = new TextView(context2);
        String count = Utils.formatSize(bytes);
        // The share is a whole percent, truncated by integer division; for example, 30 MB of a 120
        // MB limit shows "(25%)". A limit of zero or less skips the share, so there is no division
        // by zero.
        if (limit > 0L) {
            count += " (" + (bytes * 100L / limit) + "%)";
        }
        countView.setText(count);
        countView.setTextColor(MainMenuDialog.secondaryTextColor);
        countView.setTextSize(MainMenuDialog.textSize);
        headerRow.addView(countView);

        TextView arrowView = new TextView(context2);
        arrowView.setText("▾");
        arrowView.setTextColor(MainMenuDialog.secondaryTextColor);
        arrowView.setPadding(Utils.dp(10), 0, 0, 0);
        headerRow.addView(arrowView);

        TextView detailView = new TextView(context2);
        detailView.setText(details);
        detailView.setTextColor(MainMenuDialog.dimTextColor);
        detailView.setTextSize(MainMenuDialog.labelTextSize);
        detailView.setPadding(Utils.dp(10), 0, 0, Utils.dp(8));
        // Each row starts collapsed, and RowToggleListener shows or hides the detail.
        detailView.setVisibility(android.view.View.GONE);

        headerRow.setContentDescription(context2.getString(R.string.memory_row_collapsed, count, label));
        headerRow.setOnClickListener(new RowToggleListener(this, detailView, arrowView, headerRow, countView, label));
        // The header goes first and its detail right after it, so an opened detail appears under
        // its own header.
        rows.addView(headerRow);
        rows.addView(detailView);
    }
}
