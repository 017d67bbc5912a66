/*
 * Draws one filled shape, picked by the id given at construction, in the menu text color and
 * centered in the view. onDraw has Brush.buildShape rebuild the reused path and bounds for the
 * available size, then moves the canvas origin to the view center before drawing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class ShapePreviewView extends View {
    public final Paint paint = new Paint();
	public final Path path = new Path();
	public final RectF bounds = new RectF();
	public final int kind;

	public ShapePreviewView(int shapeId, Context context) {
		super(context);
		this.kind = shapeId;
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(MainMenuDialog.textColor);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // Takes the smaller inner side, e.g. 200 by 120 with 10 px padding on every side gives
        // 100; zero or less draws nothing.
        int size = Math.min(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight(), this.getHeight() - this.getPaddingTop() - this.getPaddingBottom());
		if(size > 0) {
			RectF shapeBounds = this.bounds;
			Brush.buildShape(this.kind, this.path, shapeBounds, size);
			canvas.save();
			float centerX = (float)this.getWidth() / 2.0f;
			float centerY = (float)this.getHeight() / 2.0f;
			canvas.translate(centerX, centerY);
			canvas.drawPath(this.path, this.paint);
			canvas.restore();
		}
	}
}
