/*
 * Builds and maintains a PopupWindow listing the entries of an ItemModel as RegulatorView sliders.
 * An optional toolbar with a title and action buttons sits above the list, and an optional opacity
 * slider sits below it. show sets context, scrollView, itemsLayout and the size limits, then calls
 * rebuildItems, which recreates the rows and resizes the scroll view. rebuildItems then calls
 * updatePosition to refit the popup to its anchors. rebuildItems does nothing until show has set
 * those fields, and updatePosition does nothing until the window is showing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

public final class ToolPopup
{
	public final DrawCore editor;
	public final ItemModel dataProvider;
	/**
	 * Holds one LayoutSlot per row actually built, so its size drives computeListHeight.
	 */
	public final ArrayList itemHolders = new ArrayList();
	public ScrollView scrollView;
	public LinearLayout itemsLayout;
	public PopupWindow popupWindow;
	public FocusRefreshLayout popupLayout;
	public RegulatorView opacitySlider;
	public Context context;
	public int listMaxHeight;
	public int popupWidth;
	public int maxHeight;
	public int innerWidth;
	/**
	 * Records a forced position update that could not be applied yet. It is passed as the last
	 * update argument and then cleared.
	 */
	public boolean pendingUpdate;
	
	public ToolPopup(DrawCore e, ItemModel list)
	{
		this.editor = e;
		this.dataProvider = list;
	}
	
	public static void applyRoundBackground(FrameLayout fl, boolean selected)
	{
		if(selected)
		{
			// Radius is 0 with square corners, otherwise 6dp. Selected rows get a faint white fill
			// under a 2dp accent-coloured stroke at alpha 100.
			float radius = AppSettings.isSquareCorners() ? 0: Utils.dp(6);
			float[] radii = { radius, radius, radius, radius, radius, radius, radius, radius };
			ShapeDrawable fill = new ShapeDrawable(new RoundRectShape(radii, null, null));
			fill.getPaint().setColor(Color.argb(30, 255, 255, 255));
			ShapeDrawable stroke = new ShapeDrawable(new RoundRectShape(radii, null, null));
			stroke.getPaint().setStyle(Paint.Style.STROKE);
			stroke.getPaint().setStrokeWidth(Utils.dp(2));
			stroke.getPaint().setColor(Color.argb(100,
				Color.red(MainMenuDialog.accentColor),
				Color.green(MainMenuDialog.accentColor),
				Color.blue(MainMenuDialog.accentColor)));
			LayerDrawable ld = new LayerDrawable(new Drawable[] { fill, stroke });
			fl.setBackgroundDrawable(ld);
		}
		else
		{
			fl.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	public final int computeListHeight()
	{
		// Each row costs 50dp plus its 1dp divider. For example, 4 rows at 2px per dp give 4 × 102
		// = 408px, clamped to listMaxHeight and to at least 1dp, so an empty list is still 1dp
		// tall.
		int itemHeight = Utils.dp(50) + Utils.dp(1);
		int dynamic = itemHolders.size() * itemHeight;
		return Math.max(Utils.dp(1), Math.min(dynamic, listMaxHeight));
	}
	
	public final void refresh()
	{
		// The rows are rebuilt first, then the opacity slider redraws, the selection is cleared
		// and the editor UI refreshes.
		rebuildItems();
		if(opacitySlider != null) opacitySlider.invalidate();
		dataProvider.clearSelection();
		DrawCore s = this.editor;
		if(s != null) s.refreshUi();
	}
	
	public final RoundedRectView createSpacer()
	{
		int separatorH = AppSettings.isSquareCorners() ? 0: Utils.dp(10);
		int innerH = Utils.dp(5);
		// The negative margins cancel both separators in layout. With 10dp separators the view is
		// 25dp tall but occupies only 5dp, overlapping its neighbours.
		int totalH = (separatorH * 2) + innerH;
		RoundedRectView spacer = new RoundedRectView(separatorH, context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, totalH);
		lp.setMargins(0, -separatorH, 0, -separatorH);
		spacer.setLayoutParams(lp);
		return spacer;
	}
	
	public final void rebuildItems()
	{
		// Returns until show has created the context and containers.
		if(context == null||itemsLayout == null||scrollView == null) return;
		for(int i = 0; i < itemHolders.size(); i++)
		{
			LayoutSlot oldHolder = (LayoutSlot)itemHolders.get(i);
			// Old holders have their preview drawer cleared before they are dropped.
			if(oldHolder != null) oldHolder.style.setPreviewDrawer(null);
		}
		itemHolders.clear();
		itemsLayout.removeAllViews();
		ItemModel currentList = this.dataProvider;
		ArrayList items = currentList.getChildren();
		String activeId = currentList.getSubtitle();
		int itemHeight = Utils.dp(50);
		int dividerHeight = Utils.dp(1);
		for(int i = 0; i < items.size(); i++)
		{
			BrushTip entry = (BrushTip)items.get(i);
			// Entries with a null or empty id are skipped and get no holder, so they count neither
			// as rows nor toward the list height.
			if(entry == null||entry.id == null||entry.id.length() == 0) continue;
			FrameLayout itemLayout = new FrameLayout(context);
			itemLayout.setMinimumWidth(innerWidth);
			// The selected row is the one whose id equals the list's subtitle.
			applyRoundBackground(itemLayout, entry.id.equals(activeId));
			RegulatorView slider = new RegulatorView(context);
			LayoutSlot holder = new LayoutSlot(itemLayout, slider, entry);
			// Pixel mode is true only when the editor, its viewport and pixel-art mode are all
			// present.
			boolean pixelMode = (this.editor != null)&&(editor.viewport != null)&&editor.viewport.isPixelArtMode();
			holder.state = currentList.findIndex(pixelMode);
			slider.setMinValue(1);
			slider.setMaxValue(currentList.getItemCount());
			// The settings icon appears only on the active entry, and only when the list is ready.
			slider.setToolResId((currentList.isReady()&&entry.id.equals(activeId)) ? R.drawable.menu_settings: 0);
			slider.setRegulationEnabled(currentList.isActive());
			// For inactive lists, regulation is off and the slider gets a pressed-state highlight
			// so it acts as a plain button.
			if(!currentList.isActive())
			{
				float radius = AppSettings.isSquareCorners() ? 0: Utils.dp(6);
				float[] radii = { radius, radius, radius, radius, radius, radius, radius, radius };
				ShapeDrawable flatBtn = new ShapeDrawable(new RoundRectShape(radii, null, null));
				flatBtn.getPaint().setColor(Color.argb(70, 255, 255, 255));
				StateListDrawable btnState = new StateListDrawable();
				btnState.addState(new int[] { android.R.attr.state_pressed }, flatBtn);
				btnState.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
				slider.setBackgroundDrawable(btnState);
			}
			// The hint falls back to the id when the name is null or empty.
			slider.setHint((entry.name != null&&entry.name.length() != 0) ? entry.name: entry.id);
			slider.setHintShadowEnabled(true);
			slider.setHintColor(entry.id.equals(activeId) ? 2: 1);
			slider.setPixelModeLogoEnabled(new ToolAction(this, 5));
			slider.setGetter(new ActionAdapter(holder));
			slider.setSaver(new ValueChangeListener(this, holder, 2));
			slider.setApplier(new ToolAction(this, 0));
			slider.setPreviewDrawer(new FrameRenderer(editor, new ToolSetting(entry, holder)));
			slider.setOnClickListener(new ClickHandler(this, entry, 13));
			// A long click is wired only for selectable lists.
			if(currentList.isSelectable()) slider.setOnLongClickListener(new LongClickHandler(this, entry, 2));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
			lp.setMargins(Utils.dp(3), Utils.dp(3), Utils.dp(3), Utils.dp(3));
			itemLayout.addView(slider, lp);
			itemHolders.add(holder);
			// Each row plus its divider matches the 51dp per row assumed by computeListHeight.
			itemsLayout.addView(itemLayout, new LinearLayout.LayoutParams(-1, itemHeight));
			View divider = new View(context);
			divider.setBackgroundColor(MainMenuDialog.highlightColor);
			itemsLayout.addView(divider, new LinearLayout.LayoutParams(-1, dividerHeight));
		}
		ViewGroup.LayoutParams slp = scrollView.getLayoutParams();
		if(slp != null)
		{
			// The scroll view is resized to the new row count, then the popup is refitted because
			// its content height changed.
			slp.height = computeListHeight();
			scrollView.setLayoutParams(slp);
		}
		updatePosition(false);
	}
	
	public final void show()
	{
		ItemModel currentList = this.dataProvider;
		View visualAnchor = currentList.getIconView();
		boolean showPressure = currentList.isVisible();
		// Without an icon view there is nothing to anchor to, so nothing is built.
		if(visualAnchor == null) return;
		try
		{
			this.context = visualAnchor.getContext();
			// Clearing popupWindow makes updatePosition a no-op until the new window exists.
			this.popupWindow = null;
			this.pendingUpdate = false;
			View positionAnchor = currentList.getContentView();
			if(positionAnchor == null) positionAnchor = visualAnchor;
			int screenW = positionAnchor.getWidth();
			int screenH = positionAnchor.getHeight();
			// A zero-sized anchor has not been laid out yet, so the display size is used instead.
			if(screenW <= 0||screenH <= 0)
			{
				screenW = context.getResources().getDisplayMetrics().widthPixels;
				screenH = context.getResources().getDisplayMetrics().heightPixels;
			}
			// Width is 80% of the anchor width, capped at 310dp. For example, 1080px at 3px per dp
			// gives min(930, 864) = 864. The height limit is 80% of the anchor height.
			this.popupWidth = Math.max(Utils.dp(1), Math.min(Utils.dp(310), (screenW * 80) / 100));
			this.maxHeight = Math.max(Utils.dp(1), (screenH * 80) / 100);
			int padding = Utils.dp(5);
			innerWidth = Math.max(Utils.dp(1), this.popupWidth - (padding * 2));
			PopupScrollRunnable scrollTask = new PopupScrollRunnable(this, 1);
			this.popupLayout = new FocusRefreshLayout(context, scrollTask);
			popupLayout.setOrientation(LinearLayout.VERTICAL);
			popupLayout.setMinimumWidth(this.popupWidth);
			ToolItem[] editActions = currentList.getActions(this);
			String toolbarTitle = currentList.getTitle();
			boolean hasEditIcon = toolbarTitle != null&&toolbarTitle.length() > 0;
			int actionCount = (editActions == null) ? 0: editActions.length;
			int btn = Utils.dp(38);
			int gap = padding;
			int sliderW = Math.min(Utils.dp(280), innerWidth);
			int opH = showPressure ? btn: 0;
			int opS = showPressure ? gap: 0;
			// At 3px per dp this gives (int)(3 × 1.5) = 4px.
			int spacerH = showPressure ? (int)(Utils.dp(1) * 1.5f): 0;
			int toolbarH = 0;
			// The toolbar is built only for a non-empty title or at least one action, and its
			// height then includes the gap below it.
			if(hasEditIcon||actionCount > 0)
			{
				toolbarH = Utils.dp(38);
				LinearLayout editBar = new LinearLayout(context);
				editBar.setOrientation(LinearLayout.HORIZONTAL);
				editBar.setGravity(0x15);
				editBar.setPadding(padding, 0, padding, 0);
				if(hasEditIcon)
				{
					TextView t = new TextView(context);
					t.setText(toolbarTitle);
					t.setTextColor(MainMenuDialog.textColor);
					t.setTextSize(14);
					t.setSingleLine(true);
					t.setEllipsize(TextUtils.TruncateAt.END);
					t.setGravity(0x13);
					t.setPadding(padding, 0, padding, 0);
					editBar.addView(t, new LinearLayout.LayoutParams(0, -1, 1f));
				}
				for(int i = 0; i < actionCount; i++)
				{
					ToolItem action = editActions[i];
					LazyBitmapView b = new LazyBitmapView(context);
					b.setDrawable(action.id);
					float radius = AppSettings.isSquareCorners() ? 0: Utils.dp(6);
					float[] radii = { radius, radius, radius, radius, radius, radius, radius, radius };
					ShapeDrawable flatBtn = new ShapeDrawable(new RoundRectShape(radii, null, null));
					flatBtn.getPaint().setColor(Color.argb(70, 255, 255, 255));
					StateListDrawable btnState = new StateListDrawable();
					btnState.addState(new int[] { android.R.attr.state_pressed }, flatBtn);
					btnState.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
					b.setBackgroundDrawable(btnState);
					int iconPadding = Utils.dp(10);
					b.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
					String actionLabel = action.text;
					b.setContentDescription(actionLabel);
					Utils.setTooltip(b, actionLabel);
					b.setOnClickListener(action.listener);
					// Each action is a 38dp square button that runs its own listener.
					editBar.addView(b, new LinearLayout.LayoutParams(btn, btn));
				}
				popupLayout.addView(editBar, new LinearLayout.LayoutParams(-1, btn));
				popupLayout.addView(createSpacer());
				toolbarH += gap;
			}
			this.opacitySlider = showPressure ? new RegulatorView(context): null;
			// The list gets whatever remains of maxHeight after the toolbar, the opacity slider
			// and its gap, the spacer and the list padding. For example, at 3px per dp: 1000 − 129
			// − 114 − 15 − 4 − 30 = 708px.
			listMaxHeight = Math.max(Utils.dp(1), maxHeight - toolbarH - opH - opS - spacerH - (padding * 2));
			scrollView = new ScrollView(context);
			scrollView.setMinimumWidth(innerWidth);
			itemsLayout = new LinearLayout(context);
			itemsLayout.setMinimumWidth(innerWidth);
			itemsLayout.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(itemsLayout);
			// rebuildItems runs before the layout params are made, so computeListHeight counts the
			// new rows.
			rebuildItems();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, computeListHeight());
			lp.setMargins(padding, padding, padding, padding);
			popupLayout.addView(scrollView, lp);
			if(showPressure)
			{
				popupLayout.addView(createSpacer());
				opacitySlider.setPixelModeLogoEnabled(new ToolAction(this, 1));
				// Opacity is regulated between 5 and 255.
				opacitySlider.setMinValue(5);
				opacitySlider.setMaxValue(255);
				opacitySlider.setToolResId(R.drawable.ic_opacity);
				opacitySlider.setHint(context.getString(R.string.opacity));
				opacitySlider.setGetter(new ToolAction(this, 2));
				opacitySlider.setSaver(new ToolAction(this, 3));
				opacitySlider.setPreviewDrawer(new ToolAction(this, 4));
				opacitySlider.setRegulationMode(1);
				opacitySlider.setMinimumWidth(sliderW);
				opacitySlider.setMinimumHeight(opH);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, opH);
				lp2.setMargins(padding, 0, padding, spacerH);
				popupLayout.addView(opacitySlider, lp2);
			}
			popupWindow = Utils.showPopup(popupLayout, visualAnchor, positionAnchor, currentList.getType());
			if(popupWindow != null)
			{
				// The scroll task is posted to run after layout. The root's global layout listener
				// keeps the popup repositioned, and the dismiss listener receives the same
				// observer and listener it was registered with.
				scrollView.post(new PopupScrollRunnable(this, 2));
				ViewTreeObserver layoutObserver = positionAnchor.getRootView().getViewTreeObserver();
				LayoutListener globalLayoutListener = new LayoutListener(this);
				layoutObserver.addOnGlobalLayoutListener(globalLayoutListener);
				popupWindow.setOnDismissListener(new PopupDismissListener(this, scrollTask, layoutObserver, globalLayoutListener));
			}
		}
		catch(Exception e)
		{
			// Any failure while building is logged, not rethrown.
			Logger.error(e);
		}
	}
	
	public final void updatePosition(boolean force)
	{
		if(popupWindow == null||!popupWindow.isShowing()||popupLayout == null) return;
		// force is recorded before the focus check, so a forced request made while unfocused still
		// applies on the next call that gets through.
		if(force) pendingUpdate = true;
		if(!popupLayout.hasWindowFocus()) return;
		ItemModel currentList = this.dataProvider;
		View iconAnchor = currentList.getIconView();
		if(iconAnchor == null||iconAnchor.getWindowToken() == null) return;
		View contentAnchor = currentList.getContentView();
		if(contentAnchor == null) contentAnchor = iconAnchor;
		if(contentAnchor.getWindowToken() == null) return;
		// Skips while a layout is pending or an anchor is detached or zero-sized, since the bounds
		// would be computed from stale geometry.
		if(iconAnchor.isLayoutRequested()||contentAnchor.getRootView().isLayoutRequested()) return;
		if(iconAnchor.getWidth() <= 0||iconAnchor.getHeight() <= 0) return;
		int width = popupWidth;
		// The width is exact, while a height spec of 0 means unspecified, so the measured height
		// is the content's natural height.
		popupLayout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
		int measuredH = popupLayout.getMeasuredHeight();
		// The height is clamped between 1dp and maxHeight.
		int height = Math.max(Utils.dp(1), Math.min(measuredH, maxHeight));
		Rect bounds = Utils.computePopupBounds(iconAnchor, contentAnchor, width, height);
		popupWindow.update(bounds.left, bounds.top, bounds.width(), bounds.height(), pendingUpdate);
		pendingUpdate = false;
	}
}
