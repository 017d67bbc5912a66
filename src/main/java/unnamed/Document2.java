package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * On-screen quick buttons, a provider of DrawCore (its gridTool). Two floating circles sit in the
 * bottom corners of the canvas and can be dragged:
 * - first, the quick-action circle: a tap opens a ring (CircularPointLayout) with the colour
 *   picker, the instrument selector editor, the main menu, settings and layers (menuAnchor), each
 *   run through ActionRunnable3; holding it opens the main menu.
 * - second, the instrument circle showing the active instrument: a tap opens a ring
 *   (FreePointFinder) of the instruments chosen in the instrument selector; holding it opens that
 *   selector.
 * items holds the circles in use; pages holds the dragged positions of first and second, and an
 * empty list means the default corners.
 */
public final class Document2 implements Tool
{
	public final DrawCore editor;
	public final ArrayList<BitmapTaskHost> items = new ArrayList<>();
	public final ArrayList<TouchPoint> pages = new ArrayList<>();
	public final ArrayList<RectF> rects = new ArrayList<>();
	public BitmapTaskHost first;
	public BitmapTaskHost second;
	public BitmapTaskHost menuAnchor;
	public BitmapTaskHost colorButton;
	public BitmapTaskHost pressed = null;
	public float downX;
	public float downY;

	public Document2(DrawCore editor)
	{
		this.editor = editor;
		reset();
	}

	/**
	 * Builds both circles and the quick-action ring again and places them.
	 */
	public void reset()
	{
		release();
		items.clear();
		float radius = Utils.dp(22);
		int background = AppSettings.getMenuBackgroundColor();

		first = new BitmapTaskHost(editor, R.drawable.ic_menu_dots_white, background, radius);
		first.holdAction = new ActionRunnable3(this, 2);
		colorButton = addAction(first, R.drawable.settings_palette, 0);
		addAction(first, R.drawable.ic_menu_bricks, 1);
		addAction(first, R.drawable.ic_menu, 2);
		addAction(first, R.drawable.menu_settings, 3);
		menuAnchor = addAction(first, R.drawable.ic_layers, 4);

		second = new BitmapTaskHost(editor, 0, background, radius);
		second.holdAction = new ActionRunnable3(this, 1);

		items.add(first);
		items.add(second);
		refresh();
	}

	public BitmapTaskHost addAction(BitmapTaskHost parent, int iconRes, int action)
	{
		BitmapTaskHost host = new BitmapTaskHost(editor, iconRes, parent.color, parent.radius * 0.9f);
		host.tapAction = new ActionRunnable3(this, action);
		parent.siblings.add(host);
		return host;
	}

	/**
	 * Rebuilds the instrument ring from the saved instrument list and places the circles.
	 */
	public void refresh()
	{
		closeRings();
		second.siblings.clear();
		ArrayList<String> names = AppSettings.getVisibleInstruments();
		for (Tool tool : editor.instruments)
		{
			if (!tool.isSelectable() || !names.contains(tool.getName()) || tool.getClickListener() == null) continue;
			BitmapTaskHost host = new BitmapTaskHost(editor, tool.getOrder(), second.color, second.radius * 0.9f);
			host.tapAction = new DispatchTask2(this, tool, 20);
			second.siblings.add(host);
		}
		place();
		updateViews();
	}

	/**
	 * Puts first and second at their dragged positions, or in the bottom corners, inside the view.
	 */
	public void place()
	{
		View view = editor.view;
		int w = view == null ? 0 : view.getWidth();
		int h = view == null ? 0 : view.getHeight();
		float margin = Utils.dp(12);
		if (pages.size() == 2)
		{
			moveTo(first, pages.get(0).x, pages.get(0).y);
			moveTo(second, pages.get(1).x, pages.get(1).y);
		}
		else
		{
			moveTo(first, margin + first.radius, h - margin - first.radius);
			moveTo(second, w - margin - second.radius, h - margin - second.radius);
		}
	}

	public void moveTo(BitmapTaskHost host, float x, float y)
	{
		View view = editor.view;
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0)
		{
			x = Math.max(host.radius, Math.min(view.getWidth() - host.radius, x));
			y = Math.max(host.radius, Math.min(view.getHeight() - host.radius, y));
		}
		host.x = x;
		host.y = y;
		host.touchX = x;
		host.touchY = y;
	}

	/**
	 * Shows the current colour on the colour button and the active instrument on second.
	 */
	public void updateViews()
	{
		colorButton.color = AppSettings.getColor();
		Tool active = editor.activeInstrument;
		if (active != null && active != this && active.isSelectable() && second.item.groupId != active.getOrder())
		{
			second.item.groupId = active.getOrder();
			second.refresh();
		}
		editor.invalidateView();
	}

	public void closeRings()
	{
		for (int i = 0; i < items.size(); i++) items.get(i).open = false;
	}

	public void openRing(BitmapTaskHost root)
	{
		boolean wasOpen = root.open;
		closeRings();
		if (wasOpen || root.siblings.isEmpty()) return;
		root.touchX = root.x;
		root.touchY = root.y;
		// The ring layouts avoid the selection rectangles, which list open rings, so all rings
		// are closed while the positions are found.
		ArrayList points = root == first ? new CircularPointLayout(root).items() : new FreePointFinder(root).items();
		for (int i = 0; i < root.siblings.size(); i++)
		{
			BitmapTaskHost host = root.siblings.get(i);
			if (i < points.size())
			{
				TouchPoint p = (TouchPoint) points.get(i);
				host.x = p.x;
				host.y = p.y;
			}
			else
			{
				// No free place on the screen: the circle stays hidden under its root.
				host.x = root.x;
				host.y = root.y;
			}
		}
		root.open = true;
	}

	public BitmapTaskHost hitTest(float x, float y)
	{
		for (int i = items.size() - 1; i >= 0; i--)
		{
			BitmapTaskHost root = items.get(i);
			if (!root.open) continue;
			for (int j = root.siblings.size() - 1; j >= 0; j--)
				if (!(root.siblings.get(j).x == root.x && root.siblings.get(j).y == root.y) && root.siblings.get(j).contains(x, y)) return root.siblings.get(j);
		}
		for (int i = items.size() - 1; i >= 0; i--)
			if (items.get(i).contains(x, y)) return items.get(i);
		return null;
	}

	@Override
	public boolean onTouchDown(MotionEvent event)
	{
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				{
					BitmapTaskHost hit = hitTest(x, y);
					if (hit == null)
					{
						// A touch elsewhere closes the rings and goes on to the instrument.
						boolean anyOpen = false;
						for (int i = 0; i < items.size(); i++) anyOpen |= items.get(i).open;
						if (anyOpen)
						{
							closeRings();
							editor.invalidateView();
						}
						return false;
					}
					pressed = hit;
					downX = x;
					downY = y;
					hit.touchX = x;
					hit.touchY = y;
					hit.running = true;
					hit.paused = false;
					hit.held = false;
					hit.cancelTimer();
					if (hit.holdAction != null)
					{
						hit.timer = new Timer();
						hit.timer.schedule(new CallbackTask(hit, 0), ViewConfiguration.getLongPressTimeout());
					}
					editor.invalidateView();
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				{
					BitmapTaskHost p = pressed;
					if (p == null) return false;
					p.touchX = x;
					p.touchY = y;
					if (!p.paused && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(editor.activity).getScaledTouchSlop())
					{
						p.paused = true;
						p.cancelTimer();
					}
					// Only first and second can be dragged, and not after their hold fired.
					if (p.paused && !p.held && (p == first || p == second))
					{
						p.busy = true;
						closeRings();
						moveTo(p, x, y);
						pages.clear();
						pages.add(new TouchPoint(first.x, first.y));
						pages.add(new TouchPoint(second.x, second.y));
					}
					editor.invalidateView();
					return true;
				}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				{
					BitmapTaskHost p = pressed;
					if (p == null) return false;
					pressed = null;
					p.cancelTimer();
					boolean tap = action == MotionEvent.ACTION_UP && p.running && !p.paused && !p.held;
					p.running = false;
					p.paused = false;
					p.held = false;
					p.busy = false;
					if (tap)
					{
						if (p == first || p == second)
						{
							openRing(p);
						}
						else
						{
							closeRings();
							if (p.tapAction != null) p.tapAction.run();
						}
					}
					editor.invalidateView();
					return true;
				}
			default:
				// Further pointers and hover events belong to the pressed circle, if any.
				return pressed != null;
		}
	}

	@Override
	public void drawForeground(Canvas canvas)
	{
		for (int i = 0; i < items.size(); i++)
		{
			BitmapTaskHost root = items.get(i);
			if (root.open)
				for (int j = 0; j < root.siblings.size(); j++) root.siblings.get(j).draw(canvas);
			root.draw(canvas);
		}
	}

	@Override
	public List getItems()
	{
		rects.clear();
		for (int i = 0; i < items.size(); i++)
		{
			BitmapTaskHost root = items.get(i);
			rects.add(new RectF(root.getBounds()));
			if (root.open)
				for (int j = 0; j < root.siblings.size(); j++) rects.add(new RectF(root.siblings.get(j).getBounds()));
		}
		return rects;
	}

	@Override
	public void reset2()
	{
		updateViews();
	}

	@Override
	public void release()
	{
		if (pressed != null)
		{
			pressed.cancelTimer();
			pressed.running = false;
			pressed.busy = false;
			pressed = null;
		}
		if (first != null) first.busy = false;
		if (second != null) second.busy = false;
		closeRings();
	}

	@Override
	public void attachTo(View ourView)
	{
		release();
	}

	@Override
	public String getName() { return "quickButtons"; }

	@Override
	public String getDescription() { return "quickButtons"; }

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
	public View.OnClickListener getClickListener() { return null; }

	@Override
	public View.OnLongClickListener getLongClickListener() { return null; }

	@Override
	public boolean onKey(KeyEvent event) { return false; }

	@Override
	public void drawOverlay(Canvas canvas) { }

	@Override
	public void drawPreview(Canvas canvas) { }

	@Override
	public boolean onTouchMove(MotionEvent event) { return false; }

	@Override
	public Tool copy() { return null; }

	@Override
	public int getOrder() { return 0; }
}
