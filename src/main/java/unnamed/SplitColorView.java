/*
 * Draws a rounded bar split down the middle. The left half shows the dialog's initial color and
 * the right half shows the active picker's current value. Clicks go to a ClickHandler built with
 * the dialog and 4.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.zalverio.FP_sDraw.R;

public final class SplitColorView extends View
{
	public final ColorPickerDialog settings;
	public final Paint fillPaint = new Paint();
	public final RectF bounds = new RectF();
	public final Path path = new Path();

	public SplitColorView(final ColorPickerDialog bs, final Context context)
	{
		super(context);
		this.settings = bs;
		Utils.setTooltip(this, R.string.tooltip_restore_color);

		this.setOnClickListener(new ClickHandler(this, bs, 4));
	}

	@Override public void onDraw(Canvas canvas)
	{
		// With square corners set, the radius is 0 and both halves are plain rectangles; otherwise
		// it is 6dp.
		final float r = AppSettings.isSquareCorners() ? 0.0F : Utils.dpToPx(6);
		final float hw = this.getWidth() / 2.0F;
		final float h = this.getHeight();
		final RectF b = this.bounds;
		b.set(0, 0, hw, h);
		// Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left. This array
		// rounds only the left half's outer corners, and radiiNext rounds only the right half's,
		// so the two halves form one shape.
		final float[] radii = new float[] { r, r, 0.0F, 0.0F, 0.0F, 0.0F, r, r };

		final Path path = this.path;
		path.reset();
		path.addRoundRect(b, radii, Path.Direction.CW);

		final ColorPickerDialog bs = this.settings;
		final Paint fillPaint = this.fillPaint;
		// Both colors are read on every draw, so each half shows the values current at the last
		// redraw.
		fillPaint.setColor(bs.initialColor);
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, fillPaint);

		b.set(this.getWidth() / 2.0F, 0, this.getWidth(), h);
		final float[] radiiNext = new float[] { 0.0F, 0.0F, r, r, r, r, 0.0F, 0.0F };
		path.reset();
		path.addRoundRect(b, radiiNext, Path.Direction.CW);
		fillPaint.setColor(bs.activePicker.getValue());
		fillPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, fillPaint);
	}
}
