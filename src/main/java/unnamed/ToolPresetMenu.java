/*
 * Presents the preset list stored through AppSettings as an ItemModel for preset popups. Mode 0 to
 * 3 chooses which tool's size, selected-preset id and icon the menu reads and writes; other modes
 * fall back to the brush settings. Mode 4 is set by the settings-screen constructor. The static
 * helpers and the instance actions all follow the same steps: reload the list, find the preset by
 * id, change it, save it, then refresh the popup. Presets are always matched by id, never by
 * object identity.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.util.ArrayList;

/**
 * Preset menu for all tool preset types (brush, coloring, eraser, line)
 * and also shared with Settings for editing Brush presets directly.
 */
public final class ToolPresetMenu implements ItemModel {
	/**
	 * Null when built for the settings screen; every use of it checks for null first.
	 */
	public final DrawCore host;
	public final TipsTransfer callbacks;
	public final View anchor;
	public final Context context;
	/**
	 * Reported by isSelectable, while allowSelect is reported by isVisible.
	 */
	public final boolean allowEdit;
	public final boolean allowSelect;
	/**
	 * Clicks on Add without pro; every third shows the pro offer (ActionClickListener).
	 */
	public int state;
	/**
	 * 0 brush, 1 coloring brush, 2 eraser, 3 line, matching the settings each switch reads; any
	 * other value uses the brush settings.
	 */
	public int mode;
	/**
	 * Its runtime type must match mode: clearSelection casts it to BrushTool, ColoringBrushTool,
	 * EraserTool or LineTool for modes 0 to 3, and to SettingsScreen otherwise.
	 */
	public Object target;

	/**
	 * The caller must pass a tool whose class matches mode, or clearSelection and setItemState
	 * fail on the cast.
	 */
	public ToolPresetMenu(Tool tool, DrawCore editor, TipsTransfer callbacks, View anchor, boolean allowEdit, boolean allowSelect, int mode) {
		this(editor, callbacks, anchor, allowEdit, allowSelect);
		this.mode = mode;
		this.target = tool;
	}

	/**
	 * There is no canvas here, so editing is off and selection is on; mode 4 makes clearSelection
	 * refresh the settings screen.
	 */
	public ToolPresetMenu(SettingsScreen settingsScreen, TipsTransfer callbacks,
	                       View anchor) {
		this(null, callbacks, anchor, false, true);
		this.mode = 4;
		this.target = settingsScreen;
	}

	/**
	 * Leaves mode at 0 and target null unless a chained constructor sets them; anchor must be
	 * non-null, since its context is read here.
	 */
	public ToolPresetMenu(DrawCore editor, TipsTransfer callbacks, View anchor, boolean allowEdit, boolean allowSelect) {
		this.host = editor;
		this.callbacks = callbacks;
		this.anchor = anchor;
		this.context = anchor.getContext();
		this.allowEdit = allowEdit;
		this.allowSelect = allowSelect;
	}

	/**
	 * Moves the preset gap places in the stored order. It does nothing if the id is null, the
	 * preset is not stored, or the target index falls outside the list. Example: index 2 with gap
	 * -1 ends up at index 1.
	 */
	public static void shiftPreset(BrushTip preset, int gap,
	                                 ToolPopup popup) {
		if (preset.id == null)
			return;
		ArrayList<BrushTip> presets = AppSettings.loadPresets();
		int index = -1;
		for (int i = 0; i < presets.size(); i++) {
			BrushTip item = presets.get(i);
			if (item != null && preset.id.equals(item.id)) {
				index = i;
				break;
			}
		}
		if (index < 0)
			return;
		int newIndex = index + gap;
		if (newIndex < 0 || newIndex >= presets.size())
			return;
		// Removing before inserting stays in range in both directions, because newIndex was
		// checked against the size before removal.
		BrushTip moved = presets.remove(index);
		presets.add(newIndex, moved);
		AppSettings.savePresets(presets);
		popup.refresh();
	}

	/**
	 * Returns an unsaved copy with an id that no stored preset uses; the caller inserts and saves
	 * it.
	 */
	public static BrushTip copyWithNewId(BrushTip original) {
		BrushTip copy = original.copy();
		ArrayList<BrushTip> presets = AppSettings.loadPresets();
		// generate ids until one is not used by any stored preset
		generate:
		while (true) {
			copy.id = Utils.generateId();
			for (int i = 0; i < presets.size(); i++) {
				BrushTip item = presets.get(i);
				if (item != null && copy.id.equals(item.id))
					continue generate;
			}
			return copy;
		}
	}

	/**
	 * Refuses to delete the last remaining preset or a preset with no id. Any tool whose selected
	 * preset is removed is switched to the preset that now sits at the same index. If the last
	 * preset was removed, it switches to the new last one instead: with 5 presets, deleting index
	 * 4 gives min(4, 3) = 3.
	 */
	public static void deletePreset(BrushTip preset, ToolPopup popup) {
		if (preset.id == null || preset.id.length() == 0)
			return;
		ArrayList<BrushTip> presets = AppSettings.loadPresets();
		if (presets.size() <= 1)
			return;
		int index = -1;
		for (int i = 0; i < presets.size(); i++) {
			BrushTip item = presets.get(i);
			if (item != null && preset.id.equals(item.id)) {
				index = i;
				break;
			}
		}
		if (index < 0)
			return;
		String selBrush = AppSettings.getBrushPresetId();
		String selEraser = AppSettings.getEraserPresetId();
		String selColoring = AppSettings.getColoringPresetId();
		String selLine = AppSettings.getLinePresetId();
		presets.remove(index);
		AppSettings.savePresets(presets);
		int replIndex = Math.min(index, presets.size() - 1);
		BrushTip replacement = presets.get(replIndex);
		// If the replacement has no usable id, the tool selections keep the removed id, and
		// getSelectedItem then returns null for them.
		if (replacement != null && replacement.id != null && replacement.id.length() > 0) {
			if (preset.id.equals(selBrush))
				AppSettings.setBrushPresetId(replacement.id);
			if (preset.id.equals(selEraser))
				AppSettings.setEraserPresetId(replacement.id);
			if (preset.id.equals(selColoring))
				AppSettings.setColoringPresetId(replacement.id);
			if (preset.id.equals(selLine))
				AppSettings.setLinePresetId(replacement.id);
		}
		popup.refresh();
	}

	public final void showLimitReachedTip() {
		// The message shows a limit of 6 unless the full version is active.
		int limit = Utils.isFullVersion() ? Integer.MAX_VALUE : 6;
		Logger.showMessage(context, context.getString(R.string.tip_limit_reached, limit));
	}

	@Override
	public final int findIndex(boolean isNormalMode) {
		switch (mode) {
			case 0:
				return isNormalMode ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize();
			case 1:
				return isNormalMode ? AppSettings.getColoringBrushSizeAlt() : AppSettings.getColoringBrushSize();
			case 2:
				return isNormalMode ? AppSettings.getEraserSizeAlt() : AppSettings.getEraserSize();
			case 3:
				return isNormalMode ? AppSettings.getLineWidthAlt() : AppSettings.getLineWidth();
			default:
				return isNormalMode ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize();
		}
	}

	@Override
	public int getItemCount() {
		switch (mode) {
			case 0:
				return Utils.dpToPx(60);
			case 1:
				return Utils.dpToPx(100);
			case 2:
				return Utils.dpToPx(90);
			case 3:
				return Utils.dpToPx(60);
			default:
				return Utils.dpToPx(60);
		}
	}

	@Override
	public final void clearSelection() {
		View canvasView;
		switch (mode) {
			case 0:
				canvasView = host != null ? host.view : null;
				final BrushTool brushTool = (BrushTool) target;
				if (brushTool.sizeSlider != null) brushTool.sizeSlider.invalidate();
				if (brushTool.opacitySlider != null) brushTool.opacitySlider.invalidate();
				if (canvasView != null) canvasView.invalidate();
				return;
			case 1:
				canvasView = host != null ? host.view : null;
				final ColoringBrushTool coloringBrushTool = (ColoringBrushTool) target;
				if (coloringBrushTool.sizeSlider != null) coloringBrushTool.sizeSlider.invalidate();
				if (coloringBrushTool.opacitySlider != null) coloringBrushTool.opacitySlider.invalidate();
				if (canvasView != null) canvasView.invalidate();
				return;
			case 2:
				canvasView = host != null ? host.view : null;
				final EraserTool eraserTool = (EraserTool) target;
				if (eraserTool.sizeSlider != null) eraserTool.sizeSlider.invalidate();
				if (eraserTool.opacitySlider != null) eraserTool.opacitySlider.invalidate();
				if (canvasView != null) canvasView.invalidate();
				return;
			case 3:
				canvasView = host != null ? host.view : null;
				final LineTool lineTool = (LineTool) target;
				if (lineTool.sizeSlider != null) lineTool.sizeSlider.invalidate();
				if (lineTool.opacitySlider != null) lineTool.opacitySlider.invalidate();
				if (canvasView != null) canvasView.invalidate();
				return;
			default:
				final SettingsScreen settingsScreen = (SettingsScreen) target;
				if (!settingsScreen.isFinishing()) {
					settingsScreen.refreshTips();
				}
				return;
		}
	}

	@Override
	public final void setItemState(int index, boolean isNormalMode) {
		switch (mode) {
			case 0:
				if (isNormalMode)
					AppSettings.setBrushSizeAlt(index);
				else
					AppSettings.setBrushSize(index);
				break;
			case 1:
				if (isNormalMode)
					AppSettings.setColoringBrushSizeAlt(index);
				else
					AppSettings.setColoringBrushSize(index);
				break;
			case 2:
				if (isNormalMode)
					AppSettings.setEraserSizeAlt(index);
				else
					AppSettings.setEraserSize(index);
				break;
			case 3:
				if (isNormalMode)
					AppSettings.setLineWidthAlt(index);
				else
					AppSettings.setLineWidth(index);
				((LineTool) target).lineWidth = index;
				break;
			default:
				if (isNormalMode)
					AppSettings.setBrushSizeAlt(index);
				else
					AppSettings.setBrushSize(index);
				break;
		}
	}

	@Override
	public final String getSubtitle() {
		switch (mode) {
			case 0:
				return AppSettings.getBrushPresetId();
			case 1:
				return AppSettings.getColoringPresetId();
			case 2:
				return AppSettings.getEraserPresetId();
			case 3:
				return AppSettings.getLinePresetId();
			default:
				return AppSettings.getBrushPresetId();
		}
	}

	@Override
	public final boolean isExpanded() {
		return true;
	}

	@Override
	public final View getIconView() {
		// a tagged preview is looked up in the activity's bottom bar; without one there is no icon view
		return anchor instanceof PreviewView && anchor.getTag() != null
				? (host != null && host.activity != null && host.activity.bottomBar != null
					? host.activity.bottomBar.findViewWithTag(anchor.getTag()) : null)
				: anchor;
	}

	@Override
	public final String getTitle() {
		return context.getString(R.string.my_tips_title);
	}

	@Override
	public final ArrayList getChildren() {
		return AppSettings.loadPresets();
	}

	@Override
	public final boolean isSelectable() {
		return allowEdit;
	}

	@Override
	public final boolean isVisible() {
		return allowSelect;
	}

	@Override
	public final View getContentView() {
		return host != null && host.view != null ? host.view : anchor.getRootView();
	}

	@Override
	public final void setItemChecked(int opacity, boolean isPixel) {
		BrushTip preset = getSelectedItem();
		if (preset == null)
			return;
		if (isPixel)
			preset.stampOpacityPixelMode255 = opacity;
		else
			preset.stampOpacity255 = opacity;
		AppSettings.saveTip(preset);
	}

	@Override
	public final int computeHeight(boolean isPixel) {
		BrushTip preset = getSelectedItem();
		if (preset == null)
			return 255;
		int value = isPixel ? preset.stampOpacityPixelMode255 : preset.stampOpacity255;
		return Utils.clamp(value, 5, 255);
	}

	@Override
	public final void bindItem(BrushTip item, ToolPopup popup) {
		if (item.id == null || item.id.length() == 0 || context == null)
			return;
		String id = item.id;
		ArrayList<BrushTip> presets = AppSettings.loadPresets();
		BrushTip existing = null;
		for (int i = 0; i < presets.size(); i++) {
			BrushTip p = presets.get(i);
			if (p != null && id.equals(p.id)) {
				existing = p;
				break;
			}
		}
		BrushTip toEdit = existing != null ? existing : item;
		ToolSetting config = new ToolSetting(this, popup, 6);
		new BrushSettingsDialog(context, host, toEdit, config).showSettingsDialog();
	}

	@Override
	public final void attachView(View anchor, BrushTip item, ToolPopup popup) {
		try {
			if (anchor == null || item.id == null)
				return;
			View content = getContentView();
			PopupMenuBuilder menu = PopupMenuBuilder.relativeTo(
					anchor, content != null ? content : anchor, anchor.getWidth() / 2, anchor.getHeight() / 2);
			menu.iconRes = getIconRes();
			menu.title = item.name != null && item.name.length() != 0 ? item.name : item.id;

			MenuItemBuilder editMenuItem = menu.addItem(R.string.edit);
			editMenuItem.action = new ActionRunnable2(this, item, popup, 0);
			editMenuItem.iconRes = R.drawable.ic_edit;

			MenuItemBuilder duplicateMenuItem = menu.addItem(R.string.duplicate);
			duplicateMenuItem.action = new ActionRunnable2(this, item, popup, 1);
			duplicateMenuItem.iconRes = R.drawable.ic_duplicate;

			// Export is offered only on KitKat and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				MenuItemBuilder shareMenuItem = menu.addItem(R.string.export);
				shareMenuItem.iconRes = R.drawable.ic_export;
				shareMenuItem.action = new DispatchTask2(this, item, 18);
			}

			ArrayList<BrushTip> presets = AppSettings.loadPresets();
			int index = -1;
			for (int i = 0; i < presets.size(); i++) {
				BrushTip p = presets.get(i);
				if (p != null && item.id.equals(p.id)) {
					index = i;
					break;
				}
			}

			if (index > 0) {
				MenuItemBuilder menuItemMoveUp = menu.addItem(R.string.move_up);
				menuItemMoveUp.action = new ItemTask(this, item, popup, 1);
				menuItemMoveUp.iconRes = R.drawable.ic_up;
			}

			if (index >= 0 && index < presets.size() - 1) {
				MenuItemBuilder menuItemMoveDown = menu.addItem(R.string.move_down);
				menuItemMoveDown.action = new ItemTask(this, item, popup, 2);
				menuItemMoveDown.iconRes = R.drawable.ic_down;
			}

			int count = AppSettings.loadPresets().size();

			if (count > 1) {
				MenuItemBuilder deleteMenuItem = menu.addItem(R.string.delete);
				deleteMenuItem.action = new ItemTask(this, item, popup, 0);
				deleteMenuItem.iconRes = R.drawable.ic_delete_red;
			}

			menu.show();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	@Override
	public final boolean canHandle(BrushTip item) {
		switch (mode) {
			case 0:
				AppSettings.setBrushPresetId(item.id);
				break;
			case 1:
				AppSettings.setColoringPresetId(item.id);
				break;
			case 2:
				AppSettings.setEraserPresetId(item.id);
				break;
			case 3:
				AppSettings.setLinePresetId(item.id);
				break;
			default:
				AppSettings.setBrushPresetId(item.id);
				break;
		}
		return true;
	}

	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public final boolean isActive() {
		return true;
	}

	@Override
	public final ToolItem[] getActions(ToolPopup popup) {
		ArrayList<ToolItem> actions = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ActionClickListener loadAction = new ActionClickListener(this, popup,  0);
			String label = context.getString(R.string.do_import);
			actions.add(new ToolItem(R.drawable.ic_import, loadAction, label));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ClickAction exportAll = new ClickAction(this,  15);
			String label = context.getString(R.string.export);
			actions.add(new ToolItem(R.drawable.ic_export, exportAll, label));
		}
		ActionClickListener addAction = new ActionClickListener(this, popup, 1);
		String addLabel = context.getString(R.string.add);
		actions.add(new ToolItem(R.drawable.ic_add, addAction, addLabel));
		return actions.toArray(new ToolItem[actions.size()]);
	}

	@Override
	public final int getType() {
		return Color.BLACK;
	}

	/**
	 * Refuses when no preset slots remain. It copies the stored version of the preset when one
	 * exists, so saved edits carry over. The copy gets a fresh id, a "copy" suffix on its name and
	 * a cleared builtinId. It goes right after the original, or at the end if the original is not
	 * stored, and then becomes this tool's selected preset.
	 */
	public final void duplicateItem(BrushTip item, ToolPopup popup) {
		if (item.id == null || item.id.length() == 0)
			return;
		int remaining = AppSettings.getRemainingSlots();
		if (remaining <= 0) {
			showLimitReachedTip();
			return;
		}
		ArrayList<BrushTip> presets = AppSettings.loadPresets();
		int index = -1;
		for (int i = 0; i < presets.size(); i++) {
			BrushTip p = presets.get(i);
			if (p != null && item.id.equals(p.id)) {
				item = p;
				index = i;
				break;
			}
		}
		BrushTip copy = copyWithNewId(item);
		String itemName = item.name != null && item.name.length() != 0 ? item.name : item.id;
		copy.name = itemName + " (" + context.getString(R.string.thisiscopy) + ")";
		copy.builtinId = "";
		int copyIndex = index >= 0 ? index + 1 : presets.size();
		presets.add(copyIndex, copy);
		AppSettings.savePresets(presets);
		canHandle(copy);
		popup.refresh();
	}

	/**
	 * A null item exports every stored preset. Null entries are not counted, and an error is shown
	 * when nothing is left to export. Otherwise a confirmation dialog passes the list to its
	 * positive-button listener. OutOfMemoryError needs its own catch because it is not an
	 * Exception.
	 */
	public final void exportItems(BrushTip item) {
		Context ctx = context;
		try {
			ArrayList<BrushTip> toExport;
			if (item != null) {
				toExport = new ArrayList<>();
				toExport.add(item);
			} else
				toExport = AppSettings.loadPresets();
			int count = 0;
			for (int i = 0; i < toExport.size(); i++)
				if (toExport.get(i) != null) count++;
			if (count == 0) {
				Logger.showError(R.string.tip_export_error, ctx);
				return;
			}
			StyledDialog dialog = new StyledDialog(ctx);
			dialog.setTitleRes(R.string.tip_export_title);
			dialog.setIcon(R.drawable.ic_export);
			dialog.setMessage(ctx.getString(R.string.tip_export_confirm_message, count));
			dialog.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
			dialog.setPositiveButtonRes(R.string.tip_do_export, R.drawable.ic_export, new DialogClickListener2(this, toExport, 2));
			dialog.positiveButton.setBackgroundColor(Color.argb(60, 100, 255, 100));
			dialog.show();
		} catch (Exception ex) {
			Logger.error(ex);
			Logger.showError(R.string.tip_export_error, ctx);
		} catch (OutOfMemoryError ex2) {
			Logger.error(ex2);
			Logger.showError(R.string.tip_export_error, ctx);
		}
	}

	/**
	 * Linear search of the stored presets for the id from getSubtitle; returns null when none
	 * matches.
	 */
	public final BrushTip getSelectedItem() {
		String id = getSubtitle();
		ArrayList<BrushTip> presets = AppSettings.loadPresets();
		for (int i = 0; i < presets.size(); i++) {
			BrushTip p = presets.get(i);
			if (p != null && p.id != null && p.id.equals(id))
				return p;
		}
		return null;
	}

	/**
	 * Icon for the preset menu title, chosen per mode; any other mode gets the brush icon.
	 */
	public final int getIconRes() {
		switch (mode) {
			case 0:
				return R.drawable.menu_brush;
			case 1:
				return R.drawable.ic_coloring_brush;
			case 2:
				return R.drawable.menu_eraser;
			case 3:
				return R.drawable.ic_line_with_circles;
			default:
				return R.drawable.menu_brush;
		}
	}
}
