/*
 * Runs one of the controller's command lists to turn hovering off or on, and logs whether the
 * commands succeeded.
 */
package unnamed;

/* This class is executed when hovering needs to be disabled or enabled. */

public final class HoveringToggleTask implements Runnable {

    public final HoverProvider controller;
    public final int mode;

    public HoveringToggleTask(final HoverProvider controller, final int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    public void run() {
        int mode = this.mode;
        final HoverProvider controller = this.controller;
        // Mode 0 disables and leaves controller.enabled unchanged; any other mode enables and
        // stores the command result in enabled, so a failed enable leaves it false.
        switch( mode ) {
            case 0:
                Logger.log("TSP Hovering. Trying to disable...");
                if ( HoverProvider.runCommands( controller.disableCommands ) ) {
                    Logger.log("TSP Hovering disabled successfully.");
                } else {
                    Logger.log("TSP Hovering is NOT disabled due to ERROR.");
                }
                return;
            default:
                Logger.log("TSP Hovering enabling...");
                controller.enabled = HoverProvider.runCommands(
                    controller.enableCommands
                );
                if ( controller.enabled ) {
                    Logger.log("TSP Hovering enabled successfully.");
                } else {
                    Logger.log("TSP Hovering is NOT enabled due to ERROR.");
                }
        }
    }
}
