/*
 * Draws a shadow exactly 8 dp tall, one horizontal black line per pixel row, fading from top to
 * bottom.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shadow view.
 */
public final class GradientShadowView extends View
{
	public final Paint paint = new Paint();
	
	/**
	 * @param context the context.
	 */
	public GradientShadowView(Context context)
	{
		super(context);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		final Paint paint = this.paint;
		
		paint.setAntiAlias(false);
		paint.setStrokeWidth(1);
		
		for (int y = 0; y < getHeight(); y++)
		{
			final float stopYRelative = (float) (getHeight() - y) / getHeight();
			// Alpha falls linearly from 50 at the top row toward 0; with 8 rows, row 0 gets 50,
			// row 4 gets 25 and row 7 gets 6.
			final int alpha = (int) (stopYRelative * 50);
			paint.setColor(Color.argb(alpha, 0, 0, 0));
			
			canvas.drawLine(0, y, getWidth(), y, paint);
		}
	}
	
	@Override
	public void onMeasure(int widthSpec, int heightSpec)
	{
		super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Utils.dpToPx(8), MeasureSpec.EXACTLY));
	}
}
