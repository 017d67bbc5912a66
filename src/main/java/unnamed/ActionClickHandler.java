/*
 * Handles clicks on the eraser's controls, with kind picking the action. Kind 0 works on the
 * eraser's host: it rebinds an eraser that is already active, or selects it by name. Any other
 * kind opens the eraser's preset menu in a popup.
 */
package unnamed;

import android.view.View;

public final class ActionClickHandler implements View.OnClickListener {
    public final int kind;
    public final EraserTool tool;

    public ActionClickHandler(EraserTool eraserTool, int i) {
        this.kind = i;
        this.tool = eraserTool;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                EraserTool current = this.tool;
                // Exceptions from the host are logged rather than rethrown, so a failed switch
                // leaves the click without effect. A null host also makes kind 0 do nothing.
                try {
                    DrawCore host = current.host;
                    if (host != null) {
                        // Clicking the active eraser again binds it to the clicked view and does
                        // not reselect it.
                        if (host.activeInstrument == current) {
                            current.bindView(view, host);
                        } else {
                            host.setInstrumentByName("eraser");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                return;
            default:
                EraserTool eraserTool = this.tool;
                DrawCore eraserHost = eraserTool.host;
                new ToolPopup(eraserHost, new ToolPresetMenu(eraserTool, eraserHost, eraserHost.activity.tipsState, view, false, true, 2)).show();
                return;
        }
    }
}
