/*
 * Contract that each drawing instrument implements, so the editor can list it, build and bind its
 * settings view, feed it key and touch events, and draw its preview, overlay and foreground layers
 * on a canvas.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public interface Tool {
    String getName();

    String getDescription();

    Integer getIcon(boolean selected);

    boolean isSelectable();

    View createView(final int selId, final Context ctx);

    void bindView(final View layout, final DrawCore core);

    boolean isActive();

    List getItems();

    void reset2();

    /**
     * May return null; the main menu checks for null before calling the listener.
     */
    View.OnClickListener getClickListener();

    View.OnLongClickListener getLongClickListener();

    boolean onKey(KeyEvent event);

    void drawOverlay(Canvas canvas);

    boolean onTouchDown(MotionEvent event);

    void drawPreview(Canvas canvas);

    boolean onTouchMove(MotionEvent event);

    void drawForeground(Canvas canvas);

    Tool copy();

    int getOrder();

    void release();

    void attachTo(View ourView);
}
