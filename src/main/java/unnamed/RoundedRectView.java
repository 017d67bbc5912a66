/*
 * Fills a path with translucent white that spans the full height only at the left and right edges;
 * between them the top and bottom edges are inset by the radius and joined to the corners by
 * inward quarter-circle curves. The path and colour are rebuilt on every size change, and onDraw
 * only draws them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class RoundedRectView extends View {

	public RoundedRectView(int cornerRadius, Context context) {
		super(context);
		this.radius = cornerRadius;
	}

	public final int radius;

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public final Path path = new Path();

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float width = w;
		float height = h;
		// Caps the radius at half the smaller side so the top and bottom curves cannot cross; e.g.
		// radius 40 on a 60 px tall view gives r = 30.
		float r = Math.min(radius, Math.min(width / 2f, height / 2f));
		// Bezier control offset approximating a quarter circle
		float s = r * 0.5522848f;
		Path path = this.path;
		// reset drops the outline built for the previous size before the new one is traced.
		path.reset();
		path.moveTo(0, 0);
		path.cubicTo(0, s, r - s, r, r, r);
		path.lineTo(width - r, r);
		path.cubicTo(width - r + s, r, width, s, width, 0);
		path.lineTo(width, height);
		path.cubicTo(width, height - s, width - r + s, height - r, width - r, height - r);
		path.lineTo(r, height - r);
		path.cubicTo(r - s, height - r, 0, height - s, 0, height);
		path.close();
		paint.setColor(Color.argb(50, 255, 255, 255));
	}
}
