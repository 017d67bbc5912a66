package unnamed;

import android.view.MotionEvent;

/**
 * Both methods return the tool type of pointer index 0, so the event must have at least one
 * pointer.
 */
public abstract class MotionEventTools {
    /**
     * Returns the tool type of the first pointer.
     *
     * @param event the event
     * @return the tool type
     */
    public static int getToolType(final MotionEvent event) {
        return event.getToolType(0);
    }

    /**
     * Returns the tool type of the first pointer.
     *
     * @param event the event
     * @return the tool type
     */
    public static int getFirstToolType(final MotionEvent event) {
        return event.getToolType(0);
    }

}
