/*
 * Draws a multi-line text report over the canvas as a Tool that can't be selected and takes no
 * input. drawForeground is the only method that draws; it reads the static debugText and the debug
 * setting at each call. Most other Tool methods return false, null, 0 or an empty list, or do
 * nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug provider. In debug mode it prints the profiler report (debugText, set by DrawCore.draw at
 * the end of each frame) in the top left corner; DrawCore.draw uses its paint to outline the
 * selection rectangles while showDirtyRects is set.
 */
public final class DebugOverlay implements Tool
{
	/**
	 * Static, so one flag is shared by every instance; it starts on.
	 */
	public static boolean showDirtyRects = true;
	/**
	 * Static and shared; null or empty makes drawForeground draw nothing.
	 */
	public static String debugText = "";

	public final DrawCore core;
	public final Paint paint = new Paint();
	public final Paint textPaint = new Paint();
	/**
	 * Returned by getItems and never filled by this class, so it stays empty.
	 */
	public final ArrayList<Object> emptyList = new ArrayList<>();

	public DebugOverlay(DrawCore core)
	{
		this.core = core;
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(Utils.dp(10));
	}

	@Override
	public void drawForeground(Canvas canvas)
	{
		if (!AppSettings.isDebug() || debugText == null || debugText.length() == 0) return;
		// Lines sit 1.2 text heights apart: with 10 dp text, three lines get baselines at 40, 52
		// and 64 dp.
		float lineHeight = textPaint.getTextSize() * 1.2f;
		float y = Utils.dp(40);
		// String.split drops trailing empty strings, so a final newline adds no blank line.
		for (String line : debugText.split("\n"))
		{
			// Outlined text stays readable on any canvas colour.
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(Utils.dp(2));
			textPaint.setColor(Color.BLACK);
			canvas.drawText(line, Utils.dp(5), y, textPaint);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setColor(Color.WHITE);
			// The fill is drawn second, so white letters cover the black stroke, which shows about
			// 1 dp past each edge (half of the 2 dp width).
			canvas.drawText(line, Utils.dp(5), y, textPaint);
			y += lineHeight;
		}
	}

	@Override
	public String getName() { return "debugOverlay"; }

	@Override
	public String getDescription() { return "debugOverlay"; }

	@Override
	public Integer getIcon(boolean selected) { return MenuUtils.getMenuIconTint(selected); }

	@Override
	public boolean isSelectable() { return false; }

	@Override
	public View createView(int selId, Context ctx) { return null; }

	@Override
	public void bindView(View layout, DrawCore core) { }

	@Override
	public boolean isActive() { return false; }

	@Override
	public List getItems() { return emptyList; }

	@Override
	public void reset2() { }

	@Override
	public View.OnClickListener getClickListener() { return null; }

	@Override
	public View.OnLongClickListener getLongClickListener() { return null; }

	@Override
	public boolean onKey(KeyEvent event) { return false; }

	@Override
	public void drawOverlay(Canvas canvas) { }

	/**
	 * Returns false, so this overlay never consumes a touch.
	 */
	@Override
	public boolean onTouchDown(MotionEvent event) { return false; }

	@Override
	public void drawPreview(Canvas canvas) { }

	@Override
	public boolean onTouchMove(MotionEvent event) { return false; }

	@Override
	public Tool copy() { return null; }

	@Override
	public int getOrder() { return 0; }

	@Override
	public void release() { }

	@Override
	public void attachTo(View ourView) { }
}
