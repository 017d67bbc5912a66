/*
 * Connects a blur-size control to the app settings. Reading, storing and drawing the size each
 * pick the pixel-art or the normal blur setting from the editor viewport's current mode, so one
 * control edits whichever setting that mode uses. The overlay draws a white filled circle of that
 * size, centred on the content rect.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class IndicatorRenderer implements SizeProvider, Readiness, PreviewOverlay, IntCallback {
    public final BlurLiquifyTool owner;

    public IndicatorRenderer(BlurLiquifyTool owner) {
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getSize() {
        // Pixel-art mode uses its own blur size, as BlurLiquifyTool reads it.
        var st = owner.editor;
        if (st.viewport.isPixelArtMode()) {
            return AppSettings.getPixelBlurSize();
        }
        return AppSettings.getBlurSize();
    }

    @Override
    public boolean isReady() {
        return owner.editor.viewport.isPixelArtMode();
    }

    @Override
    public void drawOverlay(Canvas canvas, RectF contentRect, int viewWidth, int viewHeight) {
        // The paint is a shared static, so anti-alias, colour and style are all set here before
        // every draw instead of being assumed.
        Paint P = RegulatorView.knobPaint;
        P.setAntiAlias(true);
        P.setColor(0xFFFFFFFF);
        P.setStyle(Paint.Style.FILL);
        int r = owner.editor.viewport.isPixelArtMode() ? AppSettings.getPixelBlurSize() : AppSettings.getBlurSize();
        float cx = contentRect.centerX(), cy = contentRect.centerY();
        // The setting is used as a diameter: a size of 20 draws a circle of radius 10.
        canvas.drawCircle(cx, cy, r / 2f, P);
    }

    @Override
    public void onEvent(int size) {
        if (owner.editor.viewport.isPixelArtMode()) {
            // The new size goes to whichever setting matches the viewport mode.
            AppSettings.setPixelBlurSize(size);
        } else {
            AppSettings.setBlurSize(size);
        }
    }
}
