/*
 * Tool that draws a small on-screen menu of three input-device modes at the top right of the
 * drawing view: any device, stylus only, and stylus only in the UI. drawForeground reads the two
 * stylus settings every frame and enables the menu. It sets the cancelled flag on exactly one
 * button, the one that matches the current settings, then places and draws the panel. updateBounds
 * recomputes the panel rectangle, which getItems also reports while the menu is enabled.
 * Touch-down events go to the menu, and a stylus or eraser touch sets touchInUiHandled, which
 * keeps the menu shown even when the stylus-only setting is off.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.List;

public final class OnScreenInputDeviceSelectorMenu implements Tool
{
	public final DrawCore host;
	public final OverlayRenderer menu;

	public final BitmapJob anyDeviceItem;
	public final BitmapJob spenOnlyItem;
	public final BitmapJob spenUiItem;

	/**
	 * Set by the first stylus or eraser touch-down; nothing in this class clears it again.
	 */
	public boolean touchInUiHandled = false;
	/**
	 * The one rectangle updateBounds fills each time; getItems hands out this same instance.
	 */
	public final RectF thisBox = new RectF();
	/**
	 * Cleared and refilled on every getItems call, so a returned list changes on the next call.
	 */
	public final ArrayList<Object> transformList = new ArrayList<Object>();

	public OnScreenInputDeviceSelectorMenu(DrawCore host)
	{
		this.host = host;
		menu = new OverlayRenderer(host.view);
		anyDeviceItem = menu.addButton(R.drawable.settings_finger_hovering, host.activity.getString(R.string.any_input_device), new FlagUpdateTask(this, 0), true);
		spenOnlyItem = menu.addButton(R.drawable.settings_spen_only, host.activity.getString(R.string.useOnlySPen), new FlagUpdateTask(this, 1), true);
		spenUiItem = menu.addButton(R.drawable.settings_spen_only_ui, host.activity.getString(R.string.useOnlySPenInUi), new FlagUpdateTask(this, 2), true);
	}

	@Override
	public String getName()
	{
		return "OnScreenInputDeviceSelectorMenu";
	}

	@Override
	public Integer getIcon(boolean isPixelModeActive)
	{
		return MenuUtils.getMenuIconTint(isPixelModeActive);
	}

	@Override
	public List getItems()
	{
		transformList.clear();
		RectF rect = updateBounds();
		// The list stays empty while the menu is disabled, that is, while stylus-only is off and
		// no stylus touch has been seen.
		if (menu.enabled)
			transformList.add(rect);
		return transformList;
	}

	@Override
	public boolean isActive()
	{
		return false;
	}

	@Override
	public void reset2()
	{
	}

	@Override
	public void release()
	{
	}

	@Override
	public String getDescription()
	{
		return "OnScreenInputDeviceSelectorMenu";
	}

	@Override
	public View createView(int cnt, Context context)
	{
		return null;
	}

	@Override
	public void attachTo(View view)
	{
		menu.reset(view);
	}

	@Override
	public View.OnClickListener getClickListener()
	{
		return null;
	}

	@Override
	public View.OnLongClickListener getLongClickListener()
	{
		return null;
	}

	@Override
	public void bindView(View view, DrawCore host)
	{
		MenuUtils.addMenuToView(this, view);
	}

	@Override
	public boolean isSelectable()
	{
		return false;
	}

	@Override
	public Tool copy()
	{
		return null;
	}

	@Override
	public int getOrder()
	{
		return 0;
	}

	@Override
	public boolean onKey(KeyEvent e)
	{
		return false;
	}

	@Override
	public boolean onTouchDown(MotionEvent e)
	{
		// Tool types are checked only on API 14 and later; on older versions every touch returns
		// false and the menu gets no input.
		if (Build.VERSION.SDK_INT >= 14)
		{
			int toolType = MotionEventTools.getToolType(e);
			if (toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER)
			{
				touchInUiHandled = true;
			}
			// Returns true when the menu consumed the touch, so the event is not handled further.
			if (menu != null && menu.handleTouch(e))
				return true;
		}
		return false;
	}

	@Override
	public boolean onTouchMove(MotionEvent e)
	{
		return false;
	}

	@Override
	public void drawPreview(android.graphics.Canvas canvas)
	{
	}

	@Override
	public void drawForeground(android.graphics.Canvas canvas)
	{
		if (menu != null)
		{
			boolean flagOnlyPenEvents = AppSettings.useOnlySPen();
			boolean flagOnlyPenUiEvents = AppSettings.useOnlySPenInUi();
			menu.enabled = flagOnlyPenEvents || touchInUiHandled;
			// Across the four combinations of the two settings, exactly one button is flagged: any
			// device when stylus-only is off, otherwise stylus-only or stylus-only-UI depending on
			// the UI setting.
			anyDeviceItem.cancelled = !flagOnlyPenEvents;
			spenOnlyItem.cancelled = flagOnlyPenEvents && !flagOnlyPenUiEvents;
			spenUiItem.cancelled = flagOnlyPenEvents && flagOnlyPenUiEvents;
			updateBounds();
			menu.draw(canvas);
		}
	}

	@Override
	public void drawOverlay(android.graphics.Canvas canvas)
	{
	}

	public RectF updateBounds()
	{
		boolean isSelected = AppSettings.useOnlySPen() || touchInUiHandled;
		menu.enabled = isSelected;
		menu.setViewSize(host.view.getWidth(), host.view.getHeight());
		// The panel's left edge sits one content width in from the right of the view and 5 dp from
		// the top; a 1080 px wide view with 300 px of content puts it at x = 780.
		menu.setPanelPos(host.view.getWidth() - menu.contentWidth(), Utils.dpToPx(5));
		PointF panelPos = menu.panelPos;
		// An animX or animY of -1 counts as unset and falls back to the static panel position;
		// otherwise the animated coordinate is used.
		float panelX = menu.animX != -1.0f ? menu.animX : panelPos.x;
		float panelY = menu.animY != -1.0f ? menu.animY : panelPos.y;
		float panelWidth = menu.contentWidth();
		float panelHeight = menu.contentHeight();
		thisBox.set(panelX, panelY, panelX + panelWidth, panelY + panelHeight);
		menu.clampToView(thisBox);
		Utils.keepInside(thisBox, menu.host);
		return thisBox;
	}
}
