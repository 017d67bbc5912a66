package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Contract for drawing over a preview inside given bounds, with a visibility check.
 */
public interface PreviewOverlay {
   void drawOverlay(Canvas canvas, RectF bounds, int width, int height);

   boolean isVisible();
}
