/*
 * Serves the liquify size control through one object. getSize and onEvent read and write the
 * pixel-art size in pixel-art mode and the normal size otherwise, so the two modes keep separate
 * values. drawOverlay previews the current size as a circle, and isReady reports whether pixel-art
 * mode is on.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class LiquifyCallback implements SizeProvider, IntCallback, PreviewOverlay, Readiness {
    public final BlurLiquifyTool tool;

    public LiquifyCallback(BlurLiquifyTool blurLiquifyTool) {
        this.tool = blurLiquifyTool;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getSize() {
        return this.tool.editor.viewport.isPixelArtMode() ? AppSettings.getPixelLiquifySize() : AppSettings.getLiquifySize();
    }

    @Override
    public boolean isReady() {
        return this.tool.editor.viewport.isPixelArtMode();
    }

    @Override
    public void drawOverlay(Canvas canvas, RectF rectF, int x, int y) {
        // knobPaint is a shared static paint, so antialiasing, colour and fill style are set on
        // every call instead of relying on earlier state.
        Paint paint = RegulatorView.knobPaint;
        paint.setAntiAlias(true);
        paint.setColor(-1);
        paint.setStyle(Paint.Style.FILL);
        int size;
        if (this.tool.editor.viewport.isPixelArtMode()) {
            size = AppSettings.getPixelLiquifySize();
        } else {
            size = AppSettings.getLiquifySize();
        }
        // The size is a diameter: a size of 30 draws a circle of radius 15 at the rectangle's
        // centre.
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), ((float) size) / 2.0f, paint);
    }

    @Override
    public void onEvent(int value) {
        if (this.tool.editor.viewport.isPixelArtMode()) {
            AppSettings.setPixelLiquifySize(value);
        } else {
            AppSettings.setLiquifySize(value);
        }
    }
}
