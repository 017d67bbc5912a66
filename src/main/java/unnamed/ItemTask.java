/*
 * Runs one edit on a tool preset from a ToolPopup: kind 0 deletes the preset, kind 1 shifts it by
 * −1, and any other kind shifts it by +1. Any exception is logged and not passed on, so the caller
 * never sees a failed edit.
 */
package unnamed;

public final class ItemTask implements Runnable {

    public final int kind;
    public final BrushTip target;
    public final ToolPopup data;

    public ItemTask(final ToolPresetMenu toolPresetMenu, final BrushTip brushPreset, final ToolPopup list, final int kind) {
        this.kind = kind;
        this.target = brushPreset;
        this.data = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
            try {
                ToolPresetMenu.deletePreset(this.target, this.data);
            }
            catch (Exception ex) {
                Logger.error(ex);
            }
            break;
        }
        case 1: {
            try {
                ToolPresetMenu.shiftPreset(this.target, -1, this.data);
            }
            catch (Exception ex2) {
                Logger.error(ex2);
            }
            break;
        }
        default: {
            try {
                ToolPresetMenu.shiftPreset(this.target, 1, this.data);
            }
            catch (Exception ex3) {
                Logger.error(ex3);
            }
            break;
        }
        }
    }
}
