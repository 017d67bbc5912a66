/*
 * Click listener for the brush tool button. Action 0 makes the brush the active instrument, or
 * binds its options to the view if it is already active. Every other action opens a preset popup
 * for the brush.
 */
package unnamed;

import android.view.View;

public final class ToolClickListener3 implements View.OnClickListener {
    public final int action;
    public final BrushTool brushPanel;

    public ToolClickListener3(BrushTool brush, int action) {
        this.action = action;
        this.brushPanel = brush;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                BrushTool brush = this.brushPanel;
                try {
                    DrawCore core = brush.editor;
                    // A missing DrawCore makes the click a no-op here, but the popup branch
                    // requires editor to be set.
                    if (core != null) {
                        // A first tap switches the editor to the brush by name; a tap while the
                        // brush is already active binds the brush to the clicked view instead.
                        if (core.activeInstrument == brush) {
                            brush.bindView(view, core);
                        } else {
                            core.setInstrumentByName("brush");
                        }
                    }
                    return;
                } catch (Exception e) {
                    Logger.error(e);
                    return;
                }
            // Any action other than 0 opens the preset popup anchored to the clicked view, using
            // the editor activity's tips state.
            default:
                BrushTool brush2 = this.brushPanel;
                new ToolPopup(brush2.editor, new ToolPresetMenu(brush2, brush2.editor, brush2.editor.activity.tipsState, view, false, true, 0)).show();
                return;
        }
    }
}
