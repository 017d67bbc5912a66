/*
 * Serves two roles, chosen by the constructor. With no arguments, it keeps a 2 by 10 grid of touch
 * points: row 0 is the latest position and row 1 the previous one, with columns indexed by pointer
 * id. recordEvent updates that grid. With a settings dialog, it stores the dialog in the same
 * history field and acts as a slider listener that pushes clamped values to the brush provider.
 * Each method casts history to the type its role expects, so using the wrong method for a role
 * throws.
 */
package unnamed;

import android.view.MotionEvent;

public final class PointerTracker implements SliderListener2 {

    public final Object history;
    public final int size;
    public final int mode;

    public PointerTracker(){
        mode = 2;
        size = 10;
        TouchPoint[][] points = null;
        try {
            // If allocation fails, history stays null. Every later recordEvent call then throws
            // inside its try and is only logged.
            points = new TouchPoint[2][size];
            for(int i =0; i<2; i++)
                for(int j =0; j<size; j++)
                    points[i][j] = new TouchPoint(-1, -1);
        } catch(Exception | OutOfMemoryError error) {
            Logger.error(error);
        }
        this.history = points;
    }

    public PointerTracker(BrushSettingsDialog settings, int size, int mode){
        this.mode = mode;
        this.size = size;
        history = settings;
    }

    private final void resetHistory() {
    }

    private final void recycle() {
    }

    public void recordEvent(MotionEvent event) {
        TouchPoint[][] history = (TouchPoint[][])  this.history;
        try {
            // Masking removes the pointer-index bits, so secondary-pointer down events match their
            // base action.
            int eventType = event.getAction() & MotionEvent.ACTION_MASK;

            if(event.getAction() == MotionEvent.ACTION_MOVE ||
                    eventType == 213) {
                final TouchPoint[] tail = history[1];

                // The loop runs once, for j equal to 1. Row 1 takes the old row 0, and the old
                // row-1 array is reused as the new row 0, so no points are allocated per event.
                for(int j = 1; j > 0 ; j--)
                    history[j] = history[j-1];
                history[0] = tail;

                // Pointer ids index the columns and must be below size (10). A larger id throws,
                // which is caught and logged after earlier pointers have been written.
                for(int k = 0; k<event.getPointerCount(); k++) {
                    final TouchPoint coords = history[0][event.getPointerId(k)];
                    float x = event.getX(k), y = event.getY(k);
                    coords.x = x;
                    coords.y = y;
                }
            } else if(eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_POINTER_DOWN
                    || eventType == 211) {
                // This extracts the index of the pointer that went down. For example, an action of
                // 0x0105 gives index 1.
                final int pointerIndex = (event.getAction()
                        & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                final TouchPoint tail = history[1][pointerId];

                // On a down event, only this pointer's column is rotated, so its previous point
                // becomes the reused current one.
                for(int j = 1; j > 0 ; j--)
                    history[j][pointerId] = history[j-1][pointerId];
                history[0][pointerId] = tail;

                final TouchPoint coords = history[0][pointerId];
                float x = event.getX(pointerIndex), y = event.getY(pointerIndex);
                coords.x = x;
                coords.y = y;
            }
        } catch(Exception | OutOfMemoryError error) {
            Logger.error(error);
        }
    }

    @Override
    public void onValueChanged(final int id, final boolean fromTouch) {
        switch(mode) {
            case 0:
                BrushSettingsDialog settings = (BrushSettingsDialog)history;
                int value = Utils.clamp(id, 1, size);
                // Mode 0 passes false as the second argument to setValue, while every other mode
                // passes true. The two branches are otherwise the same.
                settings.brushProvider.setValue(value, false);
                settings.refreshPreview();
                if(settings.project != null)
                    settings.project.refreshUi();
                break;
            default:
                BrushSettingsDialog settings1 = (BrushSettingsDialog)history;
                int value1 = Utils.clamp(id, 1, size);
                settings1.brushProvider.setValue(value1, true);
                settings1.refreshPreview();
                if(settings1.project != null)
                    settings1.project.refreshUi();
                break;
        }
    }

    @Override
    public void onCommit() {
    }
}
