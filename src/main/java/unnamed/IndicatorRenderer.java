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
        // Secondary tool mode uses the secondary size setting; every other mode uses the primary
        // one.
        var st = owner.editor;
        if (st.toolMode.isSecondary()) {
            return AppSettings.getSecondarySize();
        }
        return AppSettings.getPrimarySize();
    }

    @Override
    public boolean isReady() {
        return owner.editor.toolMode.isSecondary();
    }

    @Override
    public void drawOverlay(Canvas canvas, RectF contentRect, int viewWidth, int viewHeight) {
        // This paint is shared and static, so every property the circle needs is set again before
        // each draw.
        Paint P = RegulatorView.knobPaint;
        P.setAntiAlias(true);
        P.setColor(0xFFFFFFFF);
        P.setStyle(Paint.Style.FILL);
        int r = owner.editor.toolMode.isSecondary() ? AppSettings.getSecondarySize() : AppSettings.getPrimarySize();
        float cx = contentRect.centerX(), cy = contentRect.centerY();
        // The size is the diameter of the white circle drawn at the centre of the content rect.
        canvas.drawCircle(cx, cy, r / 2f, P);
    }

    @Override
    public void onEvent(int size) {
        if (owner.editor.toolMode.isSecondary()) {
            // The new size goes to whichever setting matches the current tool mode.
            AppSettings.setSecondarySize(size);
        } else {
            AppSettings.setPrimarySize(size);
        }
    }
}
