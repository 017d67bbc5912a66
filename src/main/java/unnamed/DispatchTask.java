/*
 * Runs one of several refresh steps for a LayerMenuPopup and then completes the given JobDialog.
 * Cases 0, 2 and the default complete it in a finally block, so the dialog completes even when the
 * refresh throws. Case 1 clears the core's drawingThread, completes the dialog, then invalidates
 * the view. Case 2 and the default both notify the layer list adapter before refreshing the UI.
 */
package unnamed;

public final class DispatchTask implements Runnable {
    public final int action;
    public final LayerMenuPopup owner;
    public final JobDialog release;

    public DispatchTask(LayerMenuPopup owner, JobDialog release, int action) {
        this.action = action;
        this.owner = owner;
        this.release = release;
    }

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                try {
                    this.owner.core.refreshUi();
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    this.release.complete();
                }
                return;
            case 1:
                // Clearing drawingThread before completing lets the redraw that follows see no
                // worker running.
                this.owner.core.drawingThread = null;
                this.release.complete();
                this.owner.core.invalidateView();
                return;
            case 2:
                try {
                    ((LayerListAdapter) this.owner.items).notifyDataSetChanged();
                    this.owner.core.refreshUi();
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    this.release.complete();
                }
                return;
            default:
                try {
                    ((LayerListAdapter) this.owner.items).notifyDataSetChanged();
                    this.owner.core.refreshUi();
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    this.release.complete();
                }
                return;
        }
    }
}
