package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Timer;

/**
 * One floating circle button of the on-screen quick buttons (Document2). The icon is the drawable
 * in item.groupId, decoded by BitmapLoadTask into item.icon. A tap runs tapAction; a hold of the
 * long-press timeout runs holdAction through the timer (CallbackTask kind 0). siblings are the
 * circles shown around this one while it is open.
 */
public final class BitmapTaskHost
{
	public final DrawCore editor;
	public final MenuItem2 item = new MenuItem2();
	public final ArrayList<BitmapTaskHost> siblings = new ArrayList<>();
	public final RectF bounds = new RectF();
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public float x;
	public float y;
	public float radius;
	public float touchX;
	public float touchY;
	public int color;
	public Runnable tapAction = null;
	public Runnable holdAction = null;

	public boolean open = false;
	/** True while the circle is being dragged. */
	public boolean busy = false;
	/** True from touch down until up; the hold action only fires while it is set. */
	public boolean running = false;
	/** Set once the touch moved away, which cancels the tap and the hold. */
	public boolean paused = false;
	public boolean held = false;
	public Timer timer = null;
	public Thread iconLoader = null;

	public BitmapTaskHost(DrawCore editor, int iconRes, int color, float radius)
	{
		this.editor = editor;
		this.item.groupId = iconRes;
		this.color = color;
		this.radius = radius;
	}

	public RectF getBounds()
	{
		bounds.set(x - radius, y - radius, x + radius, y + radius);
		return bounds;
	}

	public float getCenterX() { return x; }

	public float getCenterY() { return y; }

	public float getTouchX() { return touchX; }

	public float getTouchY() { return touchY; }

	public void setColor(int color)
	{
		this.color = color;
		editor.invalidateView();
	}

	/**
	 * Drops the icon so that the next draw decodes it again, e.g. after the icon resource changed.
	 */
	public void refresh()
	{
		item.icon = null;
		iconLoader = null;
		editor.invalidateView();
	}

	public boolean contains(float px, float py)
	{
		float dx = px - x;
		float dy = py - y;
		return dx * dx + dy * dy <= radius * radius;
	}

	/**
	 * Called on the UI thread by the hold timer while the touch is still down and unmoved.
	 */
	public void onLongPress()
	{
		if (!running || paused) return;
		held = true;
		if (holdAction != null) holdAction.run();
		editor.invalidateView();
	}

	public void cancelTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	public void draw(Canvas canvas)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(90, 0, 0, 0));
		canvas.drawCircle(x, y + Utils.dp(1), radius, paint);
		paint.setColor(color);
		if (running && !paused) paint.setAlpha(200);
		canvas.drawCircle(x, y, radius, paint);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Utils.dp(1));
		paint.setColor(Color.argb(120, 255, 255, 255));
		canvas.drawCircle(x, y, radius, paint);
		paint.setStyle(Paint.Style.FILL);

		if (item.icon != null)
		{
			canvas.drawBitmap(item.icon, x - item.icon.getWidth() / 2f, y - item.icon.getHeight() / 2f, paint);
		}
		else if (iconLoader == null && item.groupId != 0)
		{
			// One decode per icon; refresh() allows another.
			iconLoader = new Thread(new BitmapLoadTask(this, item, radius * 1.2f));
			iconLoader.start();
		}
	}
}
