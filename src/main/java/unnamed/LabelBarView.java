/*
 * Draws the 40dp-high title strip for an ExportDialog. Unless square corners are set, the canvas
 * is clipped to a rectangle with rounded top corners. The strip is then filled with the menu row
 * colour, and the dialog title is centred in the dialog's scrimColor. Finally the bottom padding
 * band is painted as a divider with a shadow that fades downward.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

public  final class LabelBarView extends View {
    public final ExportDialog item;

    public final int dividerColor;
    public final int padding;
    public final float cornerRadius;
    public final Paint textPaint;
    public final Path clipPath;
    public final RectF clipRect;
    /**
     * Both start at -1 so the first clipped draw always builds the path; after that it is rebuilt
     * only when the size changes.
     */
    public int lastHeight;
    public int lastWidth;

    public LabelBarView(ExportDialog item, Activity activity) {
        super(activity);
        this.dividerColor = MainMenuDialog.menuBackgroundColor;
        this.padding = Utils.dp(8);
        this.textPaint = new Paint();
        this.clipPath = new Path();
        this.clipRect = new RectF();
        this.cornerRadius = (float)Utils.dp(10);
        this.lastWidth = -1;
        this.lastHeight = -1;
        this.item = item;
        this.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dp(40)));
        this.setBackgroundColor(0);
    }

    @Override
    public final void onSizeChanged(final int n, final int n2, final int n3, final int n4) {
        super.onSizeChanged(n, n2, n3, n4);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        if (!AppSettings.isSquareCorners()) {
            // save and restore are guarded by the same setting check; keep the two checks matched.
            canvas.save();
            final int width = this.getWidth();
            final int height = this.getHeight();
            if (Build.VERSION.SDK_INT > 19) {
                if (width != this.lastWidth || height != this.lastHeight) {
                    this.lastWidth = width;
                    this.lastHeight = height;
                    this.clipRect.set(0.0f, 0.0f, (float)width, (float)height);
                    this.clipPath.reset();
                    // Radii come in x/y pairs for top-left, top-right, bottom-right and
                    // bottom-left, so only the two top corners are rounded.
                    this.clipPath.addRoundRect(this.clipRect, new float[] { this.cornerRadius, this.cornerRadius, this.cornerRadius, this.cornerRadius, 0.0f, 0.0f, 0.0f, 0.0f }, Path.Direction.CW);
                }
                canvas.clipPath(this.clipPath);
            }
        }
        canvas.drawColor(MainMenuDialog.rowColor);
        final int n = this.getHeight() - this.padding;
        final int width2 = this.getWidth();
        final Paint textPaint = this.textPaint;
        textPaint.setAntiAlias(true);
        // Text height is the strip height less the bottom band and twice the padding. Example:
        // 40dp high with 8dp padding gives n = 32dp, a 16dp text size and a baseline at 32 - 12 =
        // 20dp.
        textPaint.setTextSize((float)(n - this.padding * 2));
        final ExportDialog item = this.item;
        textPaint.setColor(this.item.scrimColor);
        canvas.drawText(item.title, (width2 - textPaint.measureText(this.item.title)) / 2.0f, n - this.padding * 1.5f, textPaint);
        final int height2 = this.getHeight() - this.padding;
        final int height3 = this.getHeight();
        textPaint.setColor(this.dividerColor);
        textPaint.setAntiAlias(false);
        textPaint.setStrokeWidth(1.0f);
        canvas.drawRect(0.0f, height2, (float)this.getWidth(), height3, textPaint);
        // shadow fading out towards the bottom edge
        for (int n2 = height2; n2 < height3; ++n2) {
            // Alpha falls linearly from 50 on the first band row towards 0. Example: an 8-pixel
            // band gives 50, 43, 37, 31, 25, 18, 12, 6, drawn over the divider colour filled just
            // above.
            textPaint.setColor(Color.argb((int)((float)(height3 - n2) / (height3 - height2) * 50.0f), 0, 0, 0));
            canvas.drawLine(0.0f, n2, (float)this.getWidth(), n2, textPaint);
        }
        if (!AppSettings.isSquareCorners()) {
            canvas.restore();
        }
    }
}
