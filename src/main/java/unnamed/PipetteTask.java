/*
 * Runs one deferred action for the line tool, chosen by switchId. The actions are a long-press
 * check that switches to the pipette, setting the line tool's mode to one of four values, and
 * toggling its length display. Every mode change and the toggle invalidate the editor's view so
 * the change is drawn. The long-press check sleeps, and it only acts when it runs on the thread
 * stored in lineTool.longPressThread.
 */
package unnamed;

import android.graphics.Point;
import android.view.MotionEvent;

public final class PipetteTask implements Runnable {
    public final int switchId;
    public final LineTool touchHandler;

    public PipetteTask(LineTool lineTool, int switchId) {
        this.switchId = switchId;
        this.touchHandler = lineTool;
    }

    @Override
    public final void run() {
        switch (this.switchId) {
            case 0:
                LineTool lineTool = this.touchHandler;
                TouchPoint some = lineTool.touchPoint;
                DrawCore mdrawCore = lineTool.editor;
                try {
                    long longPressDelay = AppSettings.getLongPressDelay();
                    Point origin = Utils.point;
                    try {
                        // An interrupted sleep is ignored, and the checks below then run at once.
                        Thread.sleep(longPressDelay);
                    } catch (Exception ex) {
                    }

                    // If longPressThread now holds a different thread, this press has been
                    // superseded and nothing happens.
                    if (lineTool.longPressThread == Thread.currentThread()) {
                        float distance = lineTool.pressPoint.distanceTo(some);
                        float numBetTapDistPixels = Utils.getMoveThreshold();
                        boolean isPressed = lineTool.pointerCount == 1.0F;
                        boolean isInUp = some.isUnset();
                        boolean isUnPress = !isInUp;
                        // All three conditions must hold. For example, with a threshold of 10 and
                        // a finger 4 away from the press point, notMoved is true.
                        boolean isNotMoved = distance < numBetTapDistPixels;
                        Logger.log("Show pipette?\n   onlyOneFinger  = " + isPressed + " (" + lineTool.pointerCount + ")\n   stillHere      = " + isUnPress + "\n   notMoved       = " + isNotMoved + "  (" + distance + "/" + numBetTapDistPixels + ")\n");
                        if (isPressed && isUnPress && isNotMoved) {
                            Utils.performHaptic(mdrawCore.view);
                            mdrawCore.pipetteTool.release();
                            PipetteTool pipette = mdrawCore.pipetteTool;
                            // The pipette records the line tool as its previous tool, becomes the
                            // instrument, and receives a synthetic action 2 (move) event at the
                            // current touch point.
                            pipette.previousTool = mdrawCore.lineTool;
                            mdrawCore.setInstrument(pipette);
                            mdrawCore.pipetteTool.onTouchDown(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), 2, some.x, some.y, 0));
                            return;
                        }
                    }
                } catch (Exception ex) {
                    Logger.error(ex);
                }

                return;

            case 1:
                // Cases 1 to 4 set modes 0, 2, 1 and 4; each redraws the view so the new mode
                // shows.
                this.touchHandler.mode = 0;
                this.touchHandler.editor.invalidateView();
                return;

            case 2:
                this.touchHandler.mode = 2;
                this.touchHandler.editor.invalidateView();
                return;

            case 3:
                this.touchHandler.mode = 1;
                this.touchHandler.editor.invalidateView();
                return;

            case 4:
                this.touchHandler.mode = 4;
                this.touchHandler.editor.invalidateView();
                return;

            default:
                // The default case flips the length display and redraws.
                this.touchHandler.showLength = !this.touchHandler.showLength;
                this.touchHandler.editor.invalidateView();
        }
    }
}
