/*
 * Serves the arrow tool's settings controls from one class, with the type given at construction
 * choosing how each method behaves. Each method reads the pixel-art flag of the owner's editor
 * viewport and picks between the pixel-art and the normal setting. Type 0 reports opacity as its
 * size, type 1 draws an opacity knob, and other types report and preview the arrow size.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class BrushSizeHandler implements SizeProvider, PreviewOverlay, Readiness {

    public final int type;
    public final ArrowTool outerInstance;

    public BrushSizeHandler(ArrowTool outerInstance, int type) {
        this.type = type;
        this.outerInstance = outerInstance;
    }

    @Override
    public final boolean isVisible() {
        // No type is visible, since both branches return false.
        switch (type) {
            default:
                return false;
            case 1:
                return false;
        }
    }

    @Override
    public final int getSize() {
        // Type 0 reports the stored opacity and any other type the stored arrow width, each for
        // the current mode.
        switch (type) {
            case 0:
                return  outerInstance.editor.viewport.isPixelArtMode() ?
                        AppSettings.getPixelOpacity() : AppSettings.getOpacity();
            default:
                return  outerInstance.editor.viewport.isPixelArtMode() ?
                        AppSettings.getArrowSizePixelMode() : AppSettings.getArrowSize();
        }
    }

    @Override
    public final boolean isReady() {
        // Every type is ready only in pixel-art mode.
        switch (type) {
            default:
                return outerInstance.editor.viewport.isPixelArtMode();
            case 4:
                return outerInstance.editor.viewport.isPixelArtMode();
        }
    }

    @Override
    public final void drawOverlay(Canvas c, RectF box, int mx, int my) {
        switch (type) {
            default:
                // These null checks let the preview draw before the editor or viewport exists,
                // falling back to the normal-mode settings.
                boolean p = outerInstance.editor != null
                        && outerInstance.editor.viewport != null
                        && outerInstance.editor.viewport.isPixelArtMode();
                int size = p ? AppSettings.getArrowSizePixelMode() : AppSettings.getArrowSize();
                boolean aa = p ? AppSettings.isPixelAntialias() : AppSettings.isAntialias();
                int opacity = p ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();

                // The paint is a static field, so every property the arrow needs is set again on
                // each call.
                Paint paint = RegulatorView.knobPaint;
                paint.setAntiAlias(aa);
                paint.setColor(MainMenuDialog.textColor);
                paint.setAlpha(opacity);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(size);

                // Utils.mapRange turns the stroke size into a length, with 1 and dp(50) as the
                // size bounds and dp(50) and the box width as the length bounds.
                float arrowLength = Utils.mapRange(size, 1.0F, Utils.dp(50), Utils.dp(50), box.width());

                // Both endpoints sit on the box's horizontal centre line, half a length either
                // side of its centre, so the arrow is horizontal and centred.
                float half = arrowLength / 2F;

                // Start point
                float x1 = box.centerX() - half;
                float y1 = box.centerY();

                // End point
                float x2 = box.centerX() + half;
                float y2 = box.centerY();

                outerInstance.drawFilledArrowShape(c, new TouchPoint(x1, y1), new TouchPoint(x2, y2), size, paint);
                return;
            case 1:
                PanScaleTool viewport = outerInstance.editor.viewport;
                boolean pixelArt = viewport != null && viewport.isPixelArtMode();

                // The knob shows the opacity setting (0..255), as on the other opacity sliders.
                int knobOpacity = pixelArt ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();

                RegulatorView.drawKnob(c, box, knobOpacity);
                return;
        }
    }
}
