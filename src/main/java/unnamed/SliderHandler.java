/*
 * Bridges slider-style widgets to AppSettings through four callback interfaces. getSize and
 * onEvent read and write stroke factor, fill tolerance, spread factor or mosaic size, and
 * drawOverlay draws a line preview whose length follows the stroke or spread factor. The static
 * helpers build exception messages and throw them, including one that throws a checked exception
 * without declaring it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.json.JSONException;

/**
 * One class serves several slider roles, chosen by mode. getSize reads modes 0, 3 and 6, and
 * onEvent writes modes 1, 4 and 7. Modes 3 and 4 are the fill tolerance; every other mode falls
 * to the mosaic size.
 */
public final class SliderHandler implements SizeProvider, IntCallback, PreviewOverlay, PanelCallback
{
	public final int mode;
	
	public SliderHandler(int mode)
	{
		this.mode = mode;
	}
	
	public static void throwSizeError(int width, int height, int code, String message) throws ErrorCodeException
	{
		// The message is the prefix followed by width, "x" and height. For example, "Too big: "
		// with 4000 and 3000 yields "Too big: 4000x3000".
		throw new ErrorCodeException(code, new StringBuilder(message).append(width).append("x").append(height).toString());
	}
	
	public static void throwJsonError(Object value, String message) throws JSONException
	{
		throw new JSONException(new StringBuilder(message).append(value).toString());
	}
	
	// Throws a checked exception without declaring it.
	public static void throwUnchecked(String message)
	{
		try
		{
			throw new Exception(message);
		}
		catch(Throwable thrown)
		{
			// sneakyThrow never returns. Writing throw in front of it only satisfies the
			// compiler's flow analysis.
			throw sneakyThrow(thrown);
		}
	}
	
	@Override
	public boolean isVisible()
	{
		// Returns false for every mode.
		switch(mode)
		{
			case 2:
				return false;
			default:
				return false;
		}
	}
	
	@Override
	public int getSize()
	{
		switch(mode)
		{
			case 0:
				// Read side of the stroke factor. Mode 1 in onEvent maps 1..10 back onto 0.1..0.9,
				// so modes 0 and 1 form a read/write pair over the same setting.
				return (int)Utils.mapRange(AppSettings.getStrokeFactor(), 0.1f, 0.9f, 1, 10);
			case 3:
				// The cast expects an Integer, which is the type mode 4 writes under the same key.
				return (Integer)AppSettings.get(AppSettings.getToleranceKey());
			case 6:
				return (int)Utils.mapRange(AppSettings.getSpreadFactor(), 0.1f, 0.9f, 0, 100);
			default:
				return (Integer)AppSettings.get(AppSettings.mosaicSize());
		}
	}
	
	@Override
	public int getSpan(boolean isWide)
	{
		// getSpan ignores mode and picks the alternate or normal brush size from isWide.
		if(isWide) return AppSettings.getBrushSizeAlt();
		else return AppSettings.getBrushSize();
	}
	
	@Override
	public void drawOverlay(Canvas canvas, RectF r, int w, int h)
	{
		switch(mode)
		{
			case 2:
				// Maps the stroke factor from 0..1 onto a length between 10 and the rect width,
				// then draws it centred in r.
				float linew = Utils.mapRange(AppSettings.getStrokeFactor(), 0f, 1f, 10f, r.width());
				// knobPaint is shared and static, so the width, colour and cap set here persist
				// for other users of that paint.
				Paint linePaint = RegulatorView.knobPaint;
				linePaint.setAntiAlias(true);
				linePaint.setStrokeWidth(Utils.dp(15));
				linePaint.setColor(Color.WHITE);
				linePaint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawLine(r.centerX() - linew / 2, r.centerY(), r.centerX() + linew / 2, r.centerY(), linePaint);
				break;
			default:
				// Every mode other than 2 previews the spread factor instead.
				linew = Utils.mapRange(AppSettings.getSpreadFactor(), 0f, 1f, 10f, r.width());
				linePaint = RegulatorView.knobPaint;
				linePaint.setAntiAlias(true);
				linePaint.setStrokeWidth(Utils.dp(15));
				linePaint.setColor(Color.WHITE);
				linePaint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawLine(r.centerX() - linew / 2, r.centerY(), r.centerX() + linew / 2, r.centerY(), linePaint);
				break;
		}
	}
	
	@Override
	public void bind(Brush brush)
	{
	}
	
	@Override
	public void onEvent(int value)
	{
		switch(mode)
		{
			case 1:
				AppSettings.setStrokeFactor(Utils.mapRange(value, 1f, 10f, 0.1f, 0.9f));
				break;
			case 4:
				// Writes the tolerance as an Integer, matching the cast in getSize's mode 3.
				AppSettings.save(Integer.valueOf(value), AppSettings.getToleranceKey(), false);
				break;
			case 7:
				AppSettings.setSpreadFactor(Utils.mapRange(value, 0f, 100f, 0.1f, 0.9f));
				break;
			default:
				AppSettings.save(Integer.valueOf(value), AppSettings.mosaicSize(), false);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is rethrown unchanged
		// while callers see a RuntimeException return type.
		throw (T) thrown;
	}
}
