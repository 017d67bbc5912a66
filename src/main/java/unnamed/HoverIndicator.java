/*
 * Animated hover highlight in two forms, chosen by constructor. The ShapeIconView form uses a fill
 * paint, a 200 ms duration and invalidate. The SelectorDot form uses a 2 dp stroke and a 300 ms
 * duration, and its drawHover starts an animation on each hover change and draws a white outline
 * whose alpha follows the animated value.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

public final class HoverIndicator extends SmoothValueAnimator {
    public final int mode;
    public final View target;
    public boolean wasHovered;
    public final Paint paint;

    public HoverIndicator(ShapeIconView shapeIconView) {
        super();
        this.mode = 0;
        this.wasHovered = false;
        this.target = shapeIconView;
        int parseColor = Color.parseColor("#16A085");
        this.paint = new Paint();
        setDuration(200);
        this.paint.setColor(parseColor);
        this.paint.setAntiAlias(true);
    }

    public HoverIndicator(SelectorDot selectorDot) {
        super();
        this.mode = 1;
        this.wasHovered = false;
        this.target = selectorDot;
        this.boost = true;
        setDuration(300);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(Utils.dp(2));
        this.paint.setStyle(Paint.Style.STROKE);
    }

    @Override // unnamed.SmoothValueAnimator
    public final void onValueChanged() {
        int mode = this.mode;
        View view = this.target;
        switch (mode) {
            case 0:
                ((ShapeIconView) view).invalidate();
                return;
            default:
                ((SelectorDot) view).postInvalidate();
                return;
        }
    }

    /**
     * Only usable with the SelectorDot form, because it casts target.
     */
    public void drawHover(Canvas canvas) {
        SelectorDot selectorDot = (SelectorDot) this.target;
        int i = selectorDot.borderWidth;
        // Hover detection needs API 14, so below that level it always reads false.
        boolean isHovered = Build.VERSION.SDK_INT >= 14 ? selectorDot.isHovered() : false;
        // The animation starts only when the hover state changes, not on every frame.
        if (this.wasHovered != isHovered) {
            animateTo(isHovered);
            this.wasHovered = isHovered;
        }
        // Values under 2 draw nothing.
        if (getValue() < 2.0f) {
            return;
        }
        // Maps the value as value / 100 * 255, so 50 gives 127.5, truncated to 127.
        int argb = Color.argb((int) ((getValue() / 100.0f) * 255.0f), 255, 255, 255);
        Paint paint = this.paint;
        paint.setColor(argb);
        // The first matching shape setting wins, each shape is inset by borderWidth, and nothing
        // is drawn when none match.
        if (AppSettings.isPathShape()) {
            float f = selectorDot.width / 2.0f;
            float f2 = selectorDot.height / 2.0f;
            canvas.drawPath(Utils.shapePath(f, f2, f - i), paint);
        } else if (AppSettings.isCircleShape()) {
            canvas.drawCircle(selectorDot.width / 2.0f, selectorDot.height / 2.0f, (selectorDot.width / 2.0f) - i, paint);
        } else if (AppSettings.isSquareShape()) {
            float f3 = i;
            canvas.drawRect(f3, f3, selectorDot.width - f3, selectorDot.height - f3, paint);
        }
    }
}
