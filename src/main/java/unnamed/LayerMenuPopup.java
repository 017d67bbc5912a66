/*
 * Builds and runs two popups for the drawing screen: a menu-strip dialog that lists the fixed app
 * actions and every selectable tool, ordered and flagged from a stored preference list, and a
 * layer panel placed beside an on-canvas anchor inside the activity's root frame. The constructor
 * used decides what the shared fields hold. The one-argument form fills items with the strip list
 * and builds a Dialog. The two-argument form stores a BitmapTaskHost as target so that show() can
 * anchor the layer panel to it. show() and dismiss() work as a pair over stripView and overlay,
 * while the layer actions (delete, mirror, rename) check the layer's state and report progress or
 * errors through dialogs.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public final class LayerMenuPopup
{
	/**
	 * Drawing core shared by every method; its activity, view, project and drawingThread are read
	 * and written here.
	 */
	public final DrawCore core;
	/**
	 * An ItemListAdapter in the one-argument form and a BitmapTaskHost in the two-argument form;
	 * show() casts it to BitmapTaskHost, so it needs the second form.
	 */
	public final Object target;
	/**
	 * Typed as KeyEvent.Callback so it can hold either an Activity or a LinearLayout; show() sets
	 * it to the panel layout and treats a non-null value as a panel that must be removed first.
	 */
	public KeyEvent.Callback stripView = null;
	/**
	 * The Dialog in the one-argument form, or the full-frame view that show() places under the
	 * panel.
	 */
	public KeyEvent.Callback overlay = null;
	/**
	 * An ArrayList of MenuItem2 from showLayersStrip in the one-argument form, replaced by a
	 * LayerListAdapter once show() runs; saveMenuStrip iterates it as an ArrayList.
	 */
	public Object items;
	public ListView listView;
	public long time = 0;

	/**
	 * In this form stripView holds the activity and overlay holds the Dialog, and target is a
	 * ItemListAdapter rather than a BitmapTaskHost.
	 */
	public LayerMenuPopup(DrawCore instance)
	{
		core = instance;
		final MainActivity activity = instance.activity;
		stripView = activity;
		// The strip list is built before the adapter below receives this popup, so items is
		// already set by then.
		items = showLayersStrip(instance);
		final Dialog dialog = new Dialog(activity);
		overlay = dialog;
		// A tap outside the dialog's content cancels it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(1);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(1003);
		params.windowAnimations = R.style.DialogAnimation;
		params.gravity = 80;
		// getWindow() can return null; in that case the custom animation, gravity and transparent
		// background are skipped and the dialog keeps its defaults.
		if (dialog.getWindow() != null)
		{
			dialog.getWindow().setAttributes(params);
			// A fully transparent window background lets the rounded layout background below show
			// its corners.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
		target = new ItemListAdapter(this, activity);
		listView = new ListView(activity);
		listView.setAdapter((ListAdapter) target);
		listView.setOnItemClickListener(new ItemClickHandler2(this, 0));
		// setOnDragListener exists only from API 11, so older devices get no drag handling on this
		// list.
		if (Build.VERSION.SDK_INT >= 11)
		{
			listView.setOnDragListener(new MenuDragListener(this));
		}
		listView.setId(Utils.generateViewId());
		LinearLayout layout = new LinearLayout(activity);
		float radius;
		// Square-corner mode gives radius 0, otherwise 6dp; the fill and the outline use the same
		// radius so their edges coincide.
		if (AppSettings.isSquareCorners())
		{
			radius = 0.0F;
		}
		else
		{
			radius = Utils.dp(6);
		}
		final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
		shapeDrawable.setPadding(Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2);
		shapeDrawable.getPaint().setColor(MainMenuDialog.stripBackgroundColor);
		// Second layer of the LayerDrawable: a 1dp stroke in white at alpha 50 of 255, drawn over
		// the fill as a faint border.
		final ShapeDrawable shapeDrawable2 = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
		shapeDrawable2.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable2.getPaint().setStrokeWidth(Utils.dp(1));
		shapeDrawable2.getPaint().setColor(Color.argb(50, 255, 255, 255));
		layout.setBackgroundDrawable(new LayerDrawable(new Drawable[]{shapeDrawable, shapeDrawable2}));
		layout.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
		layout.addView(listView);
		dialog.setContentView(layout);
	}
	
	/**
	 * Leaves stripView, overlay, items and listView unset; show() creates them.
	 */
	public LayerMenuPopup(DrawCore instance, final BitmapTaskHost item)
	{
		core = instance;
		target = item;
	}
	
	/**
	 * Builds nine fixed action entries and then one entry per selectable tool, then reorders them
	 * and sets their flags from the stored "MenuStripList" preference. Each item's label is the
	 * key matched against the stored names.
	 */
	public static ArrayList showLayersStrip(final DrawCore instance)
	{
		final MainActivity activity = instance.activity;

		ArrayList<MenuItem2> arrayList = new ArrayList<>();
		final MenuItem2 menuItem = new MenuItem2();
		// The label doubles as the lookup key for the stored list, so it must stay unique among
		// all entries, tools included.
		menuItem.label = "menu";
		menuItem.groupId = R.drawable.ic_menu;
		menuItem.hasMore = true;
		menuItem.visible = true;
		menuItem.hint = activity.getString(R.string.menu);
		menuItem.subtitle = activity.getString(R.string.hold_this_button_will_open_settings);
		menuItem.clickListener = new ActionClickListener3(instance, 4);
		menuItem.longClickListener = new LongClickListener(instance, 1);
		menuItem.subMenu = new SettingsPredicate(4);
		arrayList.add(menuItem);

		final MenuItem2 menuItem2 = new MenuItem2();
		menuItem2.label = "save";
		menuItem2.hasMore = true;
		// Entries created with visible false stay hidden unless the stored list marks them with
		// "+" (or, in the old format, mentions them at all).
		menuItem2.visible = false;
		menuItem2.groupId = R.drawable.menu_save;
		menuItem2.hint = activity.getString(R.string.menuSaveProject);
		menuItem2.subtitle = "";
		menuItem2.clickListener = new ActionClickListener3(instance, 2);
		menuItem2.subMenu = new SettingsPredicate(5);
		arrayList.add(menuItem2);

		final MenuItem2 menuItem3 = new MenuItem2();
		menuItem3.label = "open";
		menuItem3.hasMore = true;
		menuItem3.visible = false;
		menuItem3.groupId = R.drawable.menu_open;
		menuItem3.hint = activity.getString(R.string.menuOpenProject);
		menuItem3.subtitle = "";
		menuItem3.clickListener = new NavClickListener(activity, 1);
		menuItem3.subMenu = new SettingsPredicate(6);
		arrayList.add(menuItem3);

		final MenuItem2 menuItem4 = new MenuItem2();
		menuItem4.label = "export";
		menuItem4.hasMore = true;
		menuItem4.visible = false;
		menuItem4.groupId = R.drawable.ic_export;
		menuItem4.hint = activity.getString(R.string.export);
		menuItem4.subtitle = "";
		menuItem4.clickListener = new ActionClickListener3(instance, 3);
		menuItem4.subMenu = new SettingsPredicate(7);
		arrayList.add(menuItem4);

		final MenuItem2 menuItem5 = new MenuItem2();
		menuItem5.label = "insert";
		menuItem5.hasMore = false;
		menuItem5.visible = false;
		menuItem5.groupId = R.drawable.ic_images;
		menuItem5.hint = activity.getString(R.string.menuInsertFromGallery);
		menuItem5.subtitle = "";
		menuItem5.clickListener = new NavClickListener(activity, 2);
		menuItem5.subMenu = new SettingsPredicate(8);
		arrayList.add(menuItem5);

		final MenuItem2 menuItem6 = new MenuItem2();
		menuItem6.label = "undo";
		menuItem6.hasMore = true;
		menuItem6.visible = true;
		menuItem6.groupId = R.drawable.menu_undo;
		menuItem6.hint = activity.getString(R.string.menuUndo);
		menuItem6.subtitle = activity.getString(R.string.hold_this_button_will_undo_multiple_actions);
		menuItem6.clickListener = new ActionClickListener3(instance, 0);
		menuItem6.longClickListener = new LongClickListener(instance, 2);
		menuItem6.subMenu = new SettingsPredicate(0);

		arrayList.add(menuItem6);
		final MenuItem2 menuItem7 = new MenuItem2();
		menuItem7.label = "redo";
		menuItem7.hasMore = true;
		menuItem7.visible = true;
		menuItem7.groupId = R.drawable.menu_redo;
		menuItem7.hint = activity.getString(R.string.menuRedo);
		menuItem7.subtitle = activity.getString(R.string.hold_this_button_will_redo_multiple_actions);
		menuItem7.clickListener = new ActionClickListener3(instance, 5);
		menuItem7.longClickListener = new LongClickListener(instance,0);
		menuItem7.subMenu = new SettingsPredicate(1);
		arrayList.add(menuItem7);

		final MenuItem2 menuItem8 = new MenuItem2();
		menuItem8.label = "settings";
		menuItem8.hasMore = true;
		menuItem8.visible = false;
		menuItem8.groupId = R.drawable.menu_settings;
		menuItem8.hint = activity.getString(R.string.menuSettings);
		menuItem8.subtitle = "";
		menuItem8.clickListener = new NavClickListener(activity, 0);
		menuItem8.subMenu = new SettingsPredicate(2);
		arrayList.add(menuItem8);

		final MenuItem2 menuItem9 = new MenuItem2();
		menuItem9.label = "clear";
		menuItem9.hasMore = true;
		menuItem9.visible = false;
		menuItem9.groupId = R.drawable.menu_clear;
		menuItem9.hint = activity.getString(R.string.menuClear);
		menuItem9.subtitle = "";
		menuItem9.clickListener = new ActionClickListener3(instance, 1);
		menuItem9.subMenu = new SettingsPredicate(3);
		arrayList.add(menuItem9);

		// Each element of instruments is cast to Tool outside the try below, so a non-Tool element
		// throws to the caller; tools that are not selectable get no entry.
		for (final Object instrument : instance.instruments)
		{
			final Tool tool = (Tool) instrument;
			if (tool.isSelectable())
			{
				final MenuItem2 ToolStripItem = new MenuItem2();
				ToolStripItem.label = tool.getName();
				ToolStripItem.hasMore = false;
				ToolStripItem.visible = true;
				ToolStripItem.groupId = tool.getOrder();
				ToolStripItem.hint = tool.getDescription();
				ToolStripItem.clickListener = tool.getClickListener();
				final View.OnLongClickListener onLongClickListener = tool.getLongClickListener();
				// The tool's own long-click listener is wrapped rather than used directly.
				ToolStripItem.longClickListener = new LongClickHandler(tool, onLongClickListener, 0);
				ToolStripItem.subMenu = new StateCondition(tool, 14);
				ToolStripItem.subtitle = "";
				arrayList.add(ToolStripItem);
			}
		}

		// Falls back to the default list when prefs is null, when the key is missing, when the
		// stored array is empty (for example "[]"), or when parsing throws, such as for text that
		// is not a JSON array.
		ArrayList<String> menuStripList;
		try
		{
			SharedPreferences prefs = AppSettings.prefs;
			if (prefs == null)
			{
				Logger.log("Data.getMenuStripList(): prefs is NULL, return default");
				menuStripList = AppSettings.getDefaultMenuStripList();
			}
			else if (!prefs.contains("MenuStripList"))
			{
				menuStripList = AppSettings.getDefaultMenuStripList();
			}
			else
			{
				String menuStripList_str = AppSettings.prefs.getString("MenuStripList", "[]");
				JSONArray jSONArray = new JSONArray(menuStripList_str);
				if (jSONArray.length() == 0)
				{
					menuStripList = AppSettings.getDefaultMenuStripList();
				}
				else
				{
					menuStripList = new ArrayList<>();
					for (int i = 0; i < jSONArray.length(); i++)
					{
						menuStripList.add(jSONArray.getString(i));
					}
					if (menuStripList.isEmpty())
					{
						menuStripList = AppSettings.getDefaultMenuStripList();
					}
				}
			}
		}
		catch (Exception ignored)
		{
			menuStripList = AppSettings.getDefaultMenuStripList();
		}
		// Stored entries are item names; "<" sets hasMore and "+" sets visible.
		// A list without any "+" that misses some item is treated as the old format.
		boolean isSameList = true;
		boolean isOldFormat = true;
		// isSameList stays true only if every built label appears among the stored names once the
		// markers are stripped; the scan stops at the first label that is missing. isOldFormat
		// turns false as soon as any scanned entry contains "+". Example: stored ["menu<+",
		// "undo+"] sets isOldFormat false while "menu" is matched, and then "save" is not found,
		// so isSameList becomes false; the new-format branch still runs because the list is not in
		// the old format.
		for (MenuItem2 item : arrayList)
		{
			boolean found = false;
			for (String string : menuStripList)
			{
				String name_result = string.replace("<", "");
				String name = name_result.replace("+", "");
				boolean isOnStrip = string.contains("<");
				boolean isPerm = string.contains("+");
				if (isPerm)
				{
					isOldFormat = false;
				}
				if (name.equals(item.label))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				isSameList = false;
				break;
			}
		}
		ArrayList<MenuItem2> result = new ArrayList<>();
		// New-format branch: the result follows the stored order. Repeated names are added once,
		// names with no matching item are dropped, and the markers set both flags outright, so an
		// entry without "+" ends up hidden.
		if (isSameList || !isOldFormat)
		{
			Iterator entries = menuStripList.iterator();
			while (entries.hasNext())
			{
				String str = (String) entries.next();
				String name_result = str.replace("<", "");
				String name = name_result.replace("+", "");
				boolean isOnStrip = str.contains("<");
				boolean isPerm = str.contains("+");
				boolean exists = false;
				Iterator added = result.iterator();
				while (added.hasNext())
				{
					if (name.equals(((MenuItem2) added.next()).label))
					{
						exists = true;
						break;
					}
				}
				if (!exists)
				{
					Iterator candidates = arrayList.iterator();
					while (candidates.hasNext())
					{
						MenuItem2 item = (MenuItem2) candidates.next();
						if (name.equals(item.label))
						{
							item.label = str.replace("<", "");
							item.label = item.label.replace("+", "");
							item.hasMore = str.contains("<");
							item.visible = str.contains("+");
							result.add(item);
							break;
						}
					}
				}
			}
		}
		else
		{
			// Old-format branch: keeps the built order and sets an item visible when any stored
			// string contains its label as a substring, so "open" matches a stored "open<".
			// hasMore is only ever raised here, never cleared.
			for (MenuItem2 item : arrayList)
			{
				item.visible = false;
				for (String str : menuStripList)
				{
					if (str.contains(item.label))
					{
						item.visible = true;
						if (str.contains("<"))
						{
							item.hasMore = true;
						}
						break;
					}
				}
				result.add(item);
			}
		}
		// Appends, in built order and with the flags set at build time, every item the new-format
		// branch left out, such as a newly added tool or a fixed action absent from the stored
		// list; after the old-format branch every item is already present.
		for (MenuItem2 item : arrayList)
		{
			boolean found = false;
			for (MenuItem2 existing : result)
			{
				if (item.label.equals(existing.label))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				result.add(item);
			}
		}
		// Hidden items lose hasMore so that only visible ones count toward the cap below.
		for (MenuItem2 item : result)
		{
			if (!item.visible)
			{
				item.hasMore = false;
			}
		}
		// Only the first six items with hasMore keep it. With eight visible items flagged, the
		// seventh and eighth are cleared.
		int maxVisibleItems = 6;
		int index = 0;
		for (MenuItem2 ToolStripItem : result)
		{
			if (ToolStripItem.hasMore)
			{
				index++;
				if (index > maxVisibleItems)
				{
					ToolStripItem.hasMore = false;
				}
			}
		}
		return result;
	}

	/**
	 * Removes the panel and the overlay from the root frame and clears both fields. Any exception,
	 * including a failed cast, is logged and leaves both fields as they were.
	 */
	public void dismiss()
	{
		final DrawCore instance = this.core;

		try
		{
			instance.activity.rootFrame.removeView((LinearLayout)this.stripView);
			instance.activity.rootFrame.removeView((View)this.overlay);
			// Clearing the fields lets a later show() see that there is nothing left to remove.
			this.stripView = null;
			this.overlay = null;
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Returns without doing anything while core.drawingThread is set, when the layer is already
	 * deleted, or when the page has one layer or fewer, so a page always keeps at least one layer.
	 */
	public void deleteLayer(final Layer layer)
	{
		final Page page = layer.page;
		if (this.core.drawingThread != null)
		{
			return;
		}
		if (layer.deleted) {
			return;
		}
		if (page.getLayerCount() <= 1)
		{
			return;
		}

		final JobDialog setProgressIndicator = new JobDialog(R.string.deleting_layer, this.core.activity);
		setProgressIndicator.show();
		// Setting drawingThread marks a job as running, so a second delete made meanwhile returns
		// at the first check.
		this.core.drawingThread = Thread.currentThread();
		this.core.viewHelper.saving.set(false);

		final BackgroundTask backgroundTask = new BackgroundTask(this, page, layer, setProgressIndicator, 0);
		try
		{
			// While no autosave is writing, the delete runs on the calling thread.
			if (AutoSaveManager.currentSaveFile == null)
			{
				backgroundTask.run();
				return;
			}

			final Context context = this.core.activity;
			// While an autosave file is being written, the same task runs on a new thread instead;
			// its name comes from a string resource, with a literal fallback when the context is
			// null.
			this.core.drawingThread = new Thread(new BackgroundTask2(this, backgroundTask, setProgressIndicator, 2),
					context == null ? "Deleting layer..." : context.getString(R.string.deleting_layer));
			this.core.drawingThread.start();
		}
		catch (RuntimeException | OutOfMemoryError e)
		{
			// If starting the work throws, drawingThread is cleared so that later deletes are not
			// blocked, and the progress dialog is completed.
			this.core.drawingThread = null;
			setProgressIndicator.complete();
			Logger.error(e);
		}
	}

	/**
	 * Does nothing without an activity, or for a deleted layer or one with no tiles. Otherwise it
	 * checks the free memory budget against the estimate and either starts MirrorLayerTask on a
	 * thread named "Layer mirror" or shows the not-enough-memory dialog.
	 */
	public void mirrorLayer(final Page page, final Layer layer, final boolean horizontal)
	{
		final MainActivity mainActivity = this.core.activity;
		if (mainActivity != null)
		{
			JobDialog setProgressIndicator = null;
			try
			{
				if (layer.deleted)
				{
					return;
				}
				if (layer.hasNoTiles())
				{
					return;
				}

				final Project Project = page.project;
				final TiledBitmap pixels = layer.getTiles();
				int width = page.getWidth();
				int height = page.getHeight();
				// The layer's lastModified is read here, before the worker starts, and handed to
				// the task with the rest of the snapshot.
				long lastModified = layer.lastModified;

				// Needs room for a tiled copy plus a full 4-byte-per-pixel buffer. For 1000x1000
				// that is estimateMemoryBytes(1000, 1000) + 4,000,000 bytes.
				long rgbPixels = TiledBitmap.estimateMemoryBytes(width, height);
				long rgbNeeded = (long) width * (long) height * 4;
				long estimatedNewSize = rgbPixels + rgbNeeded;

				MemoryBudget mbg = new MemoryBudget();
				// core fills the budget object, and its free budget is the limit the estimate must
				// not exceed.
				this.core.estimateMemory(mbg);
				long availableMemory = mbg.getFreeBudget();
				if (estimatedNewSize <= availableMemory)
				{
					int titleRes;
					if (horizontal)
					{
						titleRes = R.string.mirror_horizontal;
					}
					else
					{
						titleRes = R.string.mirror_vertical;
					}
					final String string2 = mainActivity.getString(titleRes);
					// The title is the mirror direction's string with an ellipsis appended.
					final JobDialog setProgressIndicator2 = new JobDialog(mainActivity, null, null, string2 + "…");
					setProgressIndicator2.show();
					// Assigned before the thread starts so that, if starting it throws, the catch
					// can still close this dialog.
					setProgressIndicator = setProgressIndicator2;
					new Thread(new MirrorLayerTask(this, pixels, width, height, horizontal, mainActivity, Project, page, layer, lastModified, setProgressIndicator2), "Layer mirror").start();
				}
				else
				{
					this.showErrorDialog(mainActivity, R.string.layer_mirror_not_enough_memory);
				}
			}
			catch (Exception | OutOfMemoryError ex)
			{
				Logger.error(ex);
				if (setProgressIndicator != null)
				{
					setProgressIndicator.complete();
				}
				int messageRes;
				// An OutOfMemoryError shows the not-enough-memory message; any other failure shows
				// the generic mirror-failed message.
				if (ex instanceof OutOfMemoryError)
				{
					messageRes = R.string.layer_mirror_not_enough_memory;
				}
				else
				{
					messageRes = R.string.layer_mirror_failed;
				}
				this.showErrorDialog(mainActivity, messageRes);
			}
		}
	}

	public void show()
	{
		// This cast runs outside the try, so a popup built with the one-argument constructor
		// throws here to the caller.
		final BitmapTaskHost bitmapView = (BitmapTaskHost) this.target;
		final DrawCore instance = this.core;

		try
		{
			// Any earlier panel is removed first, so repeated calls replace the panel rather than
			// stacking a second one.
			if ((LinearLayout) this.stripView != null)
			{
				this.dismiss();
			}

			// The overlay fills the root frame and is added before the panel, so the panel draws
			// above it and taps elsewhere reach the overlay's click listener.
			this.overlay = new View(instance.activity);
			((View) this.overlay).setOnClickListener(new ClickAction(this, 8));
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
			instance.activity.rootFrame.addView((View) this.overlay, layoutParams);
			this.stripView = new LinearLayout(instance.activity);
			((LinearLayout) this.stripView).setOrientation(1);

			int radius2;
			if (AppSettings.isSquareCorners())
			{
				radius2 = 0;
			}
			else
			{
				radius2 = Utils.dp(10);
			}

			final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{radius2, radius2, radius2, radius2, radius2, radius2, radius2, radius2}, null, null));
			shapeDrawable.setPadding(Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2);
			shapeDrawable.getPaint().setColor(MainMenuDialog.popupBackgroundColor);
			final ShapeDrawable shapeDrawable2 = new ShapeDrawable(new RoundRectShape(new float[]{radius2, radius2, radius2, radius2, radius2, radius2, radius2, radius2}, null, null));
			shapeDrawable2.getPaint().setStyle(Paint.Style.STROKE);
			shapeDrawable2.getPaint().setStrokeWidth(Utils.dp(1));
			shapeDrawable2.getPaint().setColor(Color.argb(50, 255, 255, 255));
			final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shapeDrawable, shapeDrawable2});

			// setBackground is used from API 16; older devices get a plain fill color without the
			// rounded corners or the outline.
			if (Build.VERSION.SDK_INT >= 16)
			{
				((LinearLayout) this.stripView).setBackground(layerDrawable);
			}
			else
			{
				((LinearLayout) this.stripView).setBackgroundColor(MainMenuDialog.popupBackgroundColor);
			}

			((LinearLayout) this.stripView).setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));

			// Place the popup next to the anchor, on the side facing the view's center
			FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-2, -2);
			// The four quadrant checks below exclude each other and together cover every anchor
			// position, so exactly one of them sets the margins. Example: view 1000x800, anchor at
			// (200,300) with radius 40 and top2 of 50; this is the top-left case, so topMargin is
			// 300+40+dp(5)+50 and leftMargin is 160+left2, which puts the panel just below the
			// anchor circle and lined up with its left edge.
			int anchorRadius = (int) (bitmapView.radius);
			int anchorX = (int) bitmapView.getCenterX();
			int anchorY = (int) bitmapView.getCenterY();

			int w = instance.view.getWidth();
			int h = instance.view.getHeight();
			int w2 = w / 2;
			int h2 = h / 2;

			Rect rect2 = new Rect(0, 0, w, h);
			instance.activity.rootFrame.offsetDescendantRectToMyCoords(instance.view, rect2);

			// These are the gaps between the view's edges and the root frame's padded content
			// area, used to turn view coordinates into root-frame margins.
			int top2 = rect2.top - instance.activity.rootFrame.getPaddingTop();
			int left2 = rect2.left - instance.activity.rootFrame.getPaddingLeft();
			int bot2 = instance.activity.rootFrame.getHeight() - instance.activity.rootFrame.getPaddingBottom() - rect2.bottom;
			int right2 = instance.activity.rootFrame.getWidth() - instance.activity.rootFrame.getPaddingRight() - rect2.right;

			if (anchorX <= w2 && anchorY <= h2)
			{
				layoutParams2.topMargin = anchorY + anchorRadius + Utils.dp(5) + top2;
				layoutParams2.leftMargin = anchorX - anchorRadius + left2;
				layoutParams2.bottomMargin = Utils.dp(10);
				layoutParams2.rightMargin = Utils.dp(10);
				layoutParams2.gravity = Gravity.TOP | Gravity.LEFT;
			}

			if (anchorX > w2 && anchorY <= h2)
			{
				layoutParams2.topMargin = anchorY + anchorRadius + Utils.dp(5) + top2;
				// w - anchorX - anchorRadius is the distance from the view's right edge to the
				// anchor circle's right edge, so the panel's right edge lines up with it.
				layoutParams2.rightMargin = w - anchorX - anchorRadius + right2;
				layoutParams2.bottomMargin = Utils.dp(10);
				layoutParams2.leftMargin = Utils.dp(10);
				layoutParams2.gravity = Gravity.TOP | Gravity.RIGHT;
			}

			if (anchorX <= w2 && anchorY > h2)
			{
				// h - anchorY + anchorRadius is the distance from the view's bottom edge to the
				// top of the anchor circle, so the panel's bottom edge sits 5dp above the anchor.
				layoutParams2.bottomMargin = h - anchorY + anchorRadius + Utils.dp(5) + bot2;
				layoutParams2.leftMargin = anchorX - anchorRadius + left2;
				layoutParams2.topMargin = Utils.dp(10);
				layoutParams2.rightMargin = Utils.dp(10);
				layoutParams2.gravity = Gravity.BOTTOM | Gravity.LEFT;
			}

			if (anchorX > w2 && anchorY > h2)
			{
				layoutParams2.bottomMargin = h - anchorY + anchorRadius + Utils.dp(5) + bot2;
				layoutParams2.rightMargin = w - anchorX - anchorRadius + right2;
				layoutParams2.topMargin = Utils.dp(10);
				layoutParams2.leftMargin = Utils.dp(10);
				layoutParams2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			}

			// If the margins leave less than 320dp of height, both vertical margins are dropped so
			// the panel can use the full frame. Example: a 900px frame with margins of 600 and 10
			// at density 1 leaves 290px, which is below 320, so both become 0.
			int freeHeight = instance.activity.rootFrame.getHeight() - instance.activity.rootFrame.getPaddingTop() - instance.activity.rootFrame.getPaddingBottom() - layoutParams2.topMargin - layoutParams2.bottomMargin;
			if (freeHeight < Utils.dp(320))
			{
				layoutParams2.topMargin = 0;
				layoutParams2.bottomMargin = 0;
			}

			((LinearLayout) this.stripView).setLayoutParams(layoutParams2);
			instance.activity.rootFrame.addView((LinearLayout) this.stripView);

			Page currentPage = instance.project.getCurrentPage();

			// From here on items holds this page's layer adapter instead of a menu list.
			this.items = new LayerListAdapter(this, instance.activity, currentPage);

			this.listView = new ListView(instance.activity);
			// Weight 1 with wrap-content height lets the list shrink and leave room for the rows
			// added after it in the panel.
			this.listView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1));
			this.listView.setOnItemClickListener(new ItemClickHandler(this, currentPage));

			this.listView.setOnItemLongClickListener(new ItemMenuLongClickListener(this, currentPage, 0));

			if (Build.VERSION.SDK_INT >= 11)
			{
				this.listView.setOnDragListener(new LayerDragListener(this, currentPage));
			}

			this.listView.setId(Utils.generateViewId());
			((LinearLayout) this.stripView).addView(this.listView);

			final RangeSlider itemPreview = new RangeSlider(instance.activity);
			final LinearLayout linearLayout3 = new LinearLayout(instance.activity);
			linearLayout3.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout3.setPadding(Utils.dp(7), Utils.dp(0), Utils.dp(9), Utils.dp(1));
			linearLayout3.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

			final int buttonSize = Utils.dp(40);
			final RippleLayout paletteButton = new RippleLayout(instance.activity);
			paletteButton.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
			paletteButton.setImage(R.drawable.settings_palette);

			Utils.setTooltip(paletteButton, R.string.settingsBackgroundcolor);
			paletteButton.setContrastingImageColor(AppSettings.getBackgroundColor());
			paletteButton.setImageAlpha(0.5f);
			paletteButton.setPadding(Utils.dp(4), Utils.dp(4), Utils.dp(4), Utils.dp(4));
			// The button's fill is the opaque form of the background color, and its icon gets a
			// contrasting color at half opacity.
			paletteButton.setBackgroundColor(Utils.toOpaque(AppSettings.getBackgroundColor()));
			paletteButton.setOnClickListener(new ClickActionListener(this, paletteButton, itemPreview, 0));

			final TextView textView = new TextView(instance.activity);
			textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1));
			textView.setSingleLine(true);
			textView.setText(R.string.background);
			textView.setTextColor(MainMenuDialog.textColor);
			textView.setTextSize(MainMenuDialog.textSize);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setPadding(Utils.dp(10), 0, Utils.dp(7), Utils.dp(7));

			final ImageView imageView2 = new ImageView(instance.activity);
			imageView2.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(13), Utils.dp(19)));
			imageView2.setImageResource(R.drawable.ic_opacity);
			Utils.setTooltip(imageView2, R.string.settingsBackgroundopacity);

			if (Build.VERSION.SDK_INT >= 16)
			{
				CodecHelper.dimImage(imageView2);
			}

			itemPreview.setFocusable(false);
			Utils.setTooltip(itemPreview, R.string.settingsBackgroundopacity);
			itemPreview.setFocusableInTouchMode(false);
			// The range 0 to 255 matches an alpha channel; both the actual and the displayed
			// progress start from the stored background alpha.
			itemPreview.setMax(255);
			itemPreview.setPadding(Utils.dp(10), 0, Utils.dp(10), 0);
			itemPreview.setActualProgress(AppSettings.getBackgroundAlpha());
			itemPreview.setProgress(AppSettings.getBackgroundAlpha());
			itemPreview.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dp(20)));
			itemPreview.setOnSeekBarChangeListener(new SliderCallback(this, 0));
			LinearLayout row1 = new LinearLayout(instance.activity);
			row1.setPadding(Utils.dp(15), Utils.dp(3), 0, Utils.dp(3));
			row1.addView(imageView2);
			row1.addView(itemPreview);


			final ImageView imageView3 = new ImageView(instance.activity);
			imageView3.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(13), Utils.dp(19)));
			imageView3.setImageResource(R.drawable.ic_grid_size);
			Utils.setTooltip(imageView3, R.string.settingsGridsize);

			if (Build.VERSION.SDK_INT >= 16)
			{
				CodecHelper.dimImage(imageView3);
			}

			final RangeSlider gridSizeProgressSlider = new RangeSlider(instance.activity);
			Utils.setTooltip(gridSizeProgressSlider, R.string.settingsGridsize);
			gridSizeProgressSlider.setFocusable(false);
			gridSizeProgressSlider.setFocusableInTouchMode(false);
			gridSizeProgressSlider.setMin(10);
			// The grid size slider runs from 10 up to 80dp in pixels, so its upper end depends on
			// screen density.
			gridSizeProgressSlider.setMax(Utils.dp(80));
			gridSizeProgressSlider.setPadding(Utils.dp(10), 0, Utils.dp(10), 0);
			gridSizeProgressSlider.setActualProgress(AppSettings.getGridSize());
			gridSizeProgressSlider.setProgress(AppSettings.getGridSize());
			gridSizeProgressSlider.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dp(20)));
			gridSizeProgressSlider.setOnSeekBarChangeListener(new SliderCallback(this, 1));

			LinearLayout row2 = new LinearLayout(instance.activity);
			row2.setPadding(Utils.dp(15), Utils.dp(3), 0, Utils.dp(3));
			row2.addView(imageView3);
			row2.addView(gridSizeProgressSlider);

			final ImageView imageView4 = new ImageView(instance.activity);
			imageView4.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(13), Utils.dp(19)));
			imageView4.setImageResource(0);
			if (Build.VERSION.SDK_INT >= 16)
			{
				CodecHelper.dimImage(imageView4);
			}

			final RangeSlider gridOpacitySlider = new RangeSlider(instance.activity);
			Utils.setTooltip(gridOpacitySlider, R.string.grid_opacity);
			gridOpacitySlider.setFocusable(false);
			gridOpacitySlider.setFocusableInTouchMode(false);
			// The grid opacity slider is limited to the range 1 to 50.
			gridOpacitySlider.setMin(1);
			gridOpacitySlider.setMax(50);

			gridOpacitySlider.setPadding(Utils.dp(10), 0, Utils.dp(10), 0);
			gridOpacitySlider.setActualProgress(AppSettings.getGridOpacity());
			gridOpacitySlider.setProgress(AppSettings.getGridOpacity());
			gridOpacitySlider.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dp(20)));
			gridOpacitySlider.setOnSeekBarChangeListener(new SliderCallback(this, 2));

			LinearLayout row3 = new LinearLayout(instance.activity);
			row3.setPadding(Utils.dp(15), Utils.dp(3), 0, Utils.dp(3));
			row3.addView(imageView4);
			row3.addView(gridOpacitySlider);
			LinearLayout row4 = new LinearLayout(instance.activity);
			row4.setPadding(Utils.dp(15), Utils.dp(3), 0, Utils.dp(3));

			// types, resources and strings are parallel arrays read at the same index j; adding a
			// grid type means extending all three.
			final int[] types = {0, 1, 2, 3, 4, 5};
			final int[] resources = {R.drawable.ic_grid_type_off, R.drawable.ic_grid_horizontal_lines, R.drawable.ic_grid_cells, R.drawable.ic_grid_crosses, R.drawable.ic_grid_dots, R.drawable.ic_grid_hex};
			final RippleLayout[] actionButtons = new RippleLayout[types.length];
			final int[] strings = {R.string.tooltip_no_grid, R.string.horizontal_lines, R.string.cells, R.string.crosses, R.string.dots, R.string.hexagons};
			// The shared runnable receives the grid size row, the grid opacity row, the button
			// array and the types; each button's listener gets it too.
			final Runnable runnable = new BackgroundTask(row2, row3, actionButtons, types, 1);

			for (int j = 0; j < types.length; j++)
			{
				final int gridType = types[j];

				final RippleLayout actionButton = new RippleLayout(instance.activity);
				actionButton.setPadding(Utils.dp(6), Utils.dp(6), Utils.dp(7), Utils.dp(7));
				actionButton.setTextSize(MainMenuDialog.textSize);
				actionButton.setImage(resources[j]);
				Utils.setTooltip(actionButton, strings[j]);
				actionButton.setBackgroundColor(MainMenuDialog.buttonColor);
				actionButton.setOnClickListener(new DelegatingClickListener(this, gridType, runnable, 0));
				actionButtons[j] = actionButton;

				row4.addView((View) actionButton, new LinearLayout.LayoutParams(Utils.dp(29), Utils.dp(29)));
			}

			// Runs once after the loop, when every slot of actionButtons has been filled.
			runnable.run();

			// Stacks the setting rows in this order: background opacity, grid type buttons, grid
			// size, grid opacity.
			final LinearLayout linearLayout4 = new LinearLayout(instance.activity);
			linearLayout4.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1));
			linearLayout4.setOrientation(1);
			linearLayout4.addView((View) row1);
			linearLayout4.addView((View) row4);
			linearLayout4.addView((View) row2);
			linearLayout4.addView((View) row3);

			linearLayout3.addView((View) paletteButton);
			linearLayout3.addView((View) linearLayout4);

			linearLayout3.setLongClickable(false);
			linearLayout3.setFocusable(false);
			linearLayout3.setClickable(false);
			// The footer is added before setAdapter, which older Android versions require, and
			// passing false keeps it from being selected like a layer row.
			this.listView.addFooterView((View) linearLayout3, null, false);

			this.listView.setAdapter((LayerListAdapter) this.items);
			// The position depends on the layer count and the active layer index: with 10 layers
			// and active index 2, position 5 is selected.
			this.listView.setSelection(currentPage.getLayerCount() - currentPage.getActiveLayerIndex() - 3);

			// A 280dp-wide spacer sets a minimum width for the wrap-content panel and separates
			// the list from the button row.
			View view = new View(instance.activity);
			view.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(280), Utils.dp(5)));
			((LinearLayout) this.stripView).addView(view);

			LinearLayout llayout5 = new LinearLayout(instance.activity);
			llayout5.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 0));

			// The button row sits in a horizontal scroller, so buttons beyond the panel's width
			// can still be reached.
			HorizontalScrollView scrollView = new HorizontalScrollView(instance.activity);
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 0));

			scrollView.addView(llayout5);
			((LinearLayout) this.stripView).addView((View) scrollView);

			RippleLayout actionButton2 = new RippleLayout(instance.activity);
			final LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
			layoutParams4.setMargins(0, 0, 0, 0);
			actionButton2.setLayoutParams(layoutParams4);
			actionButton2.setText(instance.activity.getString(R.string.add));
			actionButton2.setImage(R.drawable.ic_add);
			actionButton2.setOnClickListener(new ClickHandler(this, currentPage, 1));
			llayout5.addView((View) actionButton2);


		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Shows a mirror error only while the activity is still the core's activity and is not
	 * finishing, because a window shown for a closing activity would fail.
	 */
	public void showErrorDialog(final Activity activity, final int message)
	{
		if (this.core.activity == activity && !activity.isFinishing())
		{
			final StyledDialog styledDialog = new StyledDialog(activity);
			styledDialog.setTitleRes(R.string.mirror);
			styledDialog.setMessageRes(message);
			styledDialog.setNegativeButtonRes(R.string.memory_close, R.drawable.ic_cancel, null);
			styledDialog.show();
		}
	}

	/**
	 * Opens the rename dialog only when the core, its project, the current page and the activity
	 * are all present; any failure while building the dialog is logged.
	 */
	public void renameLayer(final Layer layer)
	{
		final DrawCore instance = this.core;
		if (instance != null)
		{
			if (instance.project != null)
			{
				if (instance.project.getCurrentPage() != null)
				{
					if (instance.activity != null)
					{
						try
						{
							final EditText editText = new EditText(instance.activity);
							editText.setTextColor(MainMenuDialog.textColor);
							editText.setText(layer.getName());
							editText.setFocusable(true);
							// Layer names entered here are limited to 255 characters.
							editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
							if (Build.VERSION.SDK_INT >= 21)
							{
								ViewUtils.showSoftInputOnFocus(editText);
							}
							final LinearLayout addView = new LinearLayout(instance.activity);
							addView.addView((View) editText);
							final StyledDialog builder = new StyledDialog(instance.activity);
							builder.setTitleRes(R.string.rename_layer);
							builder.setMessageRes(R.string.enter_new_layer_name);
							builder.setContent(addView);
							// The positive button is tinted green at alpha 60 of 255.
							final int argb = Color.argb(60, 100, 255, 100);
							builder.positiveButton.setBackgroundColor(argb);

							builder.setPositiveButtonRes(R.string.rename, R.drawable.ic_edit, new DialogAction(this, editText, layer, 1));
							builder.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
							final Dialog m = builder.show();
							// The editor-action listener is attached after show() because it needs
							// the Dialog that show() returns.
							editText.setOnEditorActionListener(new DialogEditorActionListener(this, editText, m, 0));
							Utils.showKeyboard(editText, true);
						}
						catch (Exception e)
						{
							Logger.error(e);
						}
					}
				}
			}
		}
	}
	/**
	 * Turns each entry of items into its toString() text, stores that list as the menu-strip
	 * setting and refreshes the activity's bottom bar. items must still hold the list built in the
	 * one-argument constructor.
	 */
	public void saveMenuStrip()
	{
		final ArrayList cumulativeValue = new ArrayList();
		Iterator its = ((ArrayList) this.items).iterator();
		while (its.hasNext())
		{
			cumulativeValue.add(((MenuItem2) its.next()).toString());
		}
		AppSettings.setMenuStripList(cumulativeValue);
		this.core.activity.refreshBottomBar();
	}
}
