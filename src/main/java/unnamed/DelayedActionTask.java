package unnamed;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Runs one of several figure tool actions; action 1 waits for a long press and may
 * switch temporarily to the pipette.
 */
public final class DelayedActionTask implements Runnable {

    public final FigureTool owner;
    public final int action;

    /**
     * Creates a new task to perform on the selected owner.
     * @param owner        The figure tool this activity must be called on behalf of.
     * @param action       The action to perform:
     *   <li>0, 4, 5, 6 Set a shape
     *   <li>1 Temporal transition to pipette on long press.
     *   <li>2 Commit changes on the line width slider
     *   <li>3 Commit changes on the corner radius slider
     *   <li>7 Reset state
     *   <li>8 Commit shape
     *   <li>9 Commit + Reset state
     *   <li>other Commit changes on the opacity slider
     */
    public DelayedActionTask(final FigureTool owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    /**
     * Actions 0, 4, 5 and 6 map to setShape 1, 0, 2 and 4 respectively.
     */
    public void run() {
        switch(action) {
            case 0:
                owner.setShape(1);
                return;
            case 1:
            {
                final TouchPoint pos = owner.currentPoint;
                final DrawCore editor = owner.editor;
                try {
                    long i = AppSettings.getLongPressDelay();
                    Point p = Utils.point;
                    try { Thread.sleep(i); } catch (Exception v) { }
                    // Only the latest long-press task may act. A newer press or a release that
                    // replaced longPressThread makes this woken task do nothing.
                    if ( owner.longPressThread == Thread.currentThread() ) {
                        final float distance = owner.downPoint.distanceTo(pos);
                        final float eps = Utils.getMoveThreshold();
                        // Reads pressDuration exactly 1f as a single-finger press.
                        final boolean onlyOneFinger = owner.pressDuration == 1f;
                        final boolean stillHere = ! pos.isUnset();
                        final boolean notMoved  = distance < eps;
                        // log the decision
                        Logger.log(""
                            + "Show pipette?\n"
                            + "   onlyOneFinger  = " + onlyOneFinger +
                            " (" + owner.pressDuration + ")\n"
                            + "   stillHere      = " + stillHere     + "\n"
                            + "   notMoved       = " + notMoved      + "  ("
                            + distance + "/" + eps + ")\n"
                        );
                        // if all positive, then go and show the pipette
                        if ( onlyOneFinger && stillHere && notMoved ) {
                            Utils.performHaptic( editor.view );
                            PipetteTool pipetteTool = editor.pipetteTool;
                            pipetteTool.centerPosition();
                            // temporal switch
                            pipetteTool.previousTool = editor.shapeTool;
                            editor.setInstrument( pipetteTool );
                            // In mode 1 the center is reset and the matrix is flagged for rebuild
                            // before the pipette takes over.
                            if (owner.mode == 1) {
                                owner.center.x = 0;
                                owner.center.y = 0;
                                owner.matrixDirty = true;
                            }
                            // inject an touch-move temporal event
                            MotionEvent event = MotionEvent.obtain(
                                System.currentTimeMillis(), System.currentTimeMillis(),
                                MotionEvent.ACTION_MOVE, pos.x, pos.y, 0
                            );
                            pipetteTool.onTouchDown(event);
                            // The event was obtained from the shared pool and is returned to it
                            // once handled.
                            event.recycle();
                        }
                    }
                } catch (Exception e) { Logger.error(e); }
                return;
            }
            case 2:
                // The slider value is truncated to an int. pathDirty forces the path to be rebuilt
                // on the next draw.
                AppSettings.setFigureLineWidth( (int)owner.lineSlider.getClampedValue() );
                owner.pathDirty = true;
                owner.editor.invalidateView();
                return;
            case 3:
                owner.cornerRadius = (int) owner.cornerSlider.getClampedValue();
                owner.pathDirty = true;
                owner.editor.invalidateView();
                return;
            case 4:
                owner.setShape(0);
                return;
            case 5:
                owner.setShape(2);
                return;
            case 6:
                owner.setShape(4);
                return;
            case 7:
                owner.resetState();
                return;
            case 8:
                owner.commitShape();
                return;
            case 9:
                // The shape is committed before the state is reset, so the reset does not drop the
                // shape first.
                owner.commitShape();
                owner.resetState();
                return;
            default:
            {
                // The value is kept within 0..255 whatever the slider reports.
                int opacity = Utils.clamp((int)owner.opacitySlider.getClampedValue(), 0, 255);
                final DrawCore editor = owner.editor;
                final PanScaleTool panScaleTool = editor.viewport;
                // Without a viewport this counts as normal mode. Pixel-art mode keeps its own
                // opacity setting.
                if ( panScaleTool == null || ! panScaleTool.isPixelArtMode() ) {
                    // normal mode
                    AppSettings.setOpacity( opacity );
                } else {
                    // pixel mode
                    AppSettings.setPixelOpacity(opacity);
                }
                editor.invalidateView();
                return;
            }
        }
    }
}
