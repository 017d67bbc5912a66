/*
 * Runs one of two ToolPresetMenu operations on a BrushTip with a ToolPopup callback, chosen by
 * mode: 0 binds the item and any other value duplicates it. An Exception from either call is
 * logged and not rethrown, so run() never passes an Exception to its caller.
 */
package unnamed;

public final class ActionRunnable2 implements Runnable {

    public final ToolPresetMenu owner;
    public final BrushTip item;
    public final ToolPopup callback;
    public final int mode;

    public ActionRunnable2(ToolPresetMenu owner, BrushTip item, ToolPopup callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only mode 0 is special. For example, modes 1, 2 or -1 all take the duplicate branch.
        switch (mode) {
            case 0:
                try {
                    owner.bindItem(item, callback);
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            default:
                try {
                    owner.duplicateItem(item, callback);
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
        }
    }
}
