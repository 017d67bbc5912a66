/*
 * ItemModel for the tips entry of a ToolPresetMenu. It hands back the tips list and the two views
 * given at construction, and takes its title from a string resource. Most other queries return
 * fixed values. canHandle accepts a BrushTip by storing a copy as a new preset while slots remain.
 * The view, selection and action methods do nothing or return null.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

public final class TipsPanel implements ItemModel
{
	public final ArrayList tips;
	public final View anchorView;
	public final View contentView;
	public final ToolPopup controller;
	public final ToolPresetMenu host;

	public TipsPanel(final ToolPresetMenu host, final ArrayList tips, final View anchorView, final View indicatorView, final ToolPopup controller)
	{
		this.tips = tips;
		this.anchorView = anchorView;
		this.contentView = indicatorView;
		this.controller = controller;
		this.host = host;
	}

	@Override
	public int findIndex(final boolean includeDefaults)
	{
		// Returns 7 when includeDefaults is set, and 12dp converted to pixels otherwise.
		if(includeDefaults) return 7;
		return Utils.dpToPx(12);
	}

	// ItemModel contract

	@Override
	public ArrayList getChildren()
	{
		return this.tips;
	}

	@Override
	public int getType()
	{
		// Returns the packed ARGB value of opaque gray (50, 50, 50).
		return Color.rgb(50, 50, 50);
	}

	@Override
	public View getIconView()
	{
		return this.anchorView;
	}

	@Override
	public View getContentView()
	{
		return this.contentView;
	}

	@Override
	public String getTitle()
	{
		return this.host.context.getString(R.string.default_tips_title);
	}

	@Override
	public String getSubtitle()
	{
		return null;
	}

	@Override
	public boolean isReady()
	{
		return false;
	}

	@Override
	public boolean isActive()
	{
		return false;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public boolean isExpanded()
	{
		return false;
	}

	@Override
	public boolean isSelectable()
	{
		return false;
	}

	@Override
	public boolean canHandle(final BrushTip anotherPreset)
	{
		// When no slots remain, the host shows its limit tip, nothing is stored and false is
		// returned.
		if(AppSettings.getRemainingSlots() <= 0)
		{
			this.host.showLimitReachedTip();
			return false;
		}

		// The stored preset is the copy from copyWithNewId, not anotherPreset. The host then
		// receives that same copy, and the popup controller is refreshed.
		final BrushTip copy = ToolPresetMenu.copyWithNewId(anotherPreset);
		AppSettings.addPreset(copy);
		this.host.canHandle(copy);
		this.controller.refresh();
		return true;
	}

	@Override
	public int computeHeight(final boolean includeDefaults)
	{
		// Returns 255 regardless of includeDefaults.
		return 255;
	}

	@Override
	public void attachView(final View view, final BrushTip preset, final ToolPopup controller) {}

	@Override
	public void bindItem(final BrushTip preset, final ToolPopup controller) {}

	@Override
	public ToolItem[] getActions(final ToolPopup controller) {
		return null;
	}

	@Override
	public void setItemChecked(final int position, final boolean isChecked) {}

	@Override
	public void setItemState(final int position, final boolean isChecked) {}

	@Override
	public void clearSelection() {}

	@Override
	public int getItemCount()
	{
		// Returns 60dp converted to pixels, not the size of the tips list.
		return Utils.dpToPx(60);
	}
}
