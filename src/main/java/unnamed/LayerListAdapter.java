/*
 * Feeds a page's layers to a list view, last layer in the page's list first, and builds each row
 * from scratch on every getView call. A row holds a visibility toggle, a thumbnail drawn over a
 * checkerboard, and a name label with an opacity slider under it. On API 11 and later it also
 * holds a reorder grip, which receives the row's layout, layer, page and position. Rows shrink as
 * the layer count grows, and the active and locked layers get rounded highlight backgrounds.
 * Toggle clicks and slider changes go to ClickHandler and ToolSetting listeners bound to this
 * adapter and the row's layer.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

public final class LayerListAdapter extends BaseAdapter {
	
	/**
	 * Its core's drawingThread is checked before any thumbnail is rendered.
	 */
	public final LayerMenuPopup popup;
	public final Context context;
	public final Page page;
	
	public LayerListAdapter(final LayerMenuPopup popup, final Context context, final Page page) {
		this.popup = popup;
		this.context = context;
		this.page = page;
		
	}
	
	/**
	 * Maps a list position to a layer by walking the page's list from the end and counting only
	 * non-deleted layers, so position 0 is the last live layer. Example: layers [A, B(deleted), C]
	 * give 0→C and 1→A. An index past the live count, or an exception while walking (which is
	 * logged), yields the first element of the list.
	 */
	public Layer getLayerAt(final int index) {
		final ArrayList<Layer> layers = page.layers;
		try {
			
			int pos = 0;
			for(int l = layers.size()-1; l >= 0; l--) {
				
				final Layer layer = layers.get(l);
				
				// skip deleted layers
				if(layer.deleted)
					continue;
				
				if(index == pos)
					return layer;
				pos++;
			}
			
			// failsafe
			return layers.get(0);
			
		} catch(final Exception ex) {
			Logger.error(ex);
		}
		
		// failsafe
		return layers.get(0);
		
	}
	
	@Override
	public int getCount() {
		return page.getLayerCount();
	}
	
	@Override
	public Object getItem(final int index) {
		return getLayerAt(index);
	}
	
	@Override
	public long getItemId(final int index) {
		// Ids come from the hash of the layer's id, so an id stays with its layer rather than with
		// a row position.
		return getLayerAt(index).getLayerId().hashCode();
	}
	
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		
		// determine current layer
		final Layer currentLayer = page.getActiveLayer();
		
		// determine UI scaling based on number of layers
		final double uiMultiplier = 1d * Math.pow(0.997, Math.max(page.getLayerCount() - 6, 0));
		
		// more info for this view
		final Layer layer = getLayerAt(position);
		
		// create new visibility toggle view
		final LinearLayout.LayoutParams toggleButtonLayout = new LinearLayout.LayoutParams((int)(Utils.dp(35)*uiMultiplier), (int)(Utils.dp(35)*uiMultiplier));
		final ImageView toggleButton = new ImageView(context);
		toggleButton.setLayoutParams(toggleButtonLayout);
		toggleButton.setPadding((int)(Utils.dp(7)*uiMultiplier), (int)(Utils.dp(7)*uiMultiplier), (int)(Utils.dp(7)*uiMultiplier), (int)(Utils.dp(7)*uiMultiplier));
		toggleButton.setImageResource(R.drawable.ic_visible);
		// Hidden layers show the eye icon at alpha 20 of 255, with the show tooltip instead of the
		// hide one.
		toggleButton.setAlpha(layer.visible ? 255 : 20);
		Utils.setTooltip(toggleButton, layer.visible ? R.string.tooltip_hide_layer : R.string.tooltip_show_layer);
		toggleButton.setBackgroundResource(R.drawable.highlighting_background);
		toggleButton.setOnClickListener(new ClickHandler(this, layer, 2));
		
		// create new layer thumbnail view
		final LinearLayout.LayoutParams thumbnailLayout = new LinearLayout.LayoutParams((int)(Utils.dp(60)*uiMultiplier), (int)(Utils.dp(60)*uiMultiplier));
		final ImageView thumbnailImage = new ImageView(context);
		
		// apply layout to view
		thumbnailImage.setLayoutParams(thumbnailLayout);
		// CENTER keeps the composited bitmap at its own pixel size, which is built to match the
		// view's width and height.
		thumbnailImage.setScaleType(ImageView.ScaleType.CENTER);
		
		// write layer from tiles
		if(!layer.deleted && popup.core.drawingThread == null) {
			
			// The thumbnail is drawn only for a non-deleted layer and only while no worker thread is
			// running. Otherwise, or if rendering throws, the image stays empty but the row is still
			// built.
			try {
				
				// render layer at desired size
				final Bitmap bitmap = layer.getTiles().createContentThumbnail(thumbnailLayout.width, false);
				
				// prepare new output bitmap
				final Bitmap finalBitmap = Bitmap.createBitmap(thumbnailLayout.width, thumbnailLayout.height, Bitmap.Config.ARGB_8888);
				// The layer render is composited onto a fresh bitmap of the full thumbnail size
				// over a checkerboard. It is drawn centred at ((canvas width − bitmap width)/2,
				// (canvas height − bitmap height)/2), so a smaller render is framed by the
				// pattern.
				final Canvas finalCanvas = new Canvas(finalBitmap);
				final Paint boxPaint = new Paint();
				// Cells are one fourteenth of the thumbnail width, truncated: a 140 px thumbnail
				// gives 10 px cells and a 14 by 14 grid. The canvas clips any cell that runs past
				// the edge.
				final int boxSize = (int)(thumbnailLayout.width/14);
				final int boxColor1 = Color.argb(255, 50, 50, 50);
				final int boxColor2 = Color.argb(255, 60, 60, 60);
				
				// prepare boolean for checkerboard color filling
				boolean fillBox = true;
				
				// fill bitmap with background tiles
				for(int y = 0; y < thumbnailLayout.width; y += boxSize) {
					
					// alternate the starting color on every row
					fillBox = y / boxSize % 2 == 0;
					for(int x = 0; x < thumbnailLayout.width; x += boxSize) {
						
						// fill in current cell
						boxPaint.setColor(fillBox ? boxColor1 : boxColor2);
						finalCanvas.drawRect(x, y, x + boxSize, y + boxSize, boxPaint);
						
						// invert fill boolean as fill cursor moves horizontally
						fillBox = !fillBox;
					}
				}
				
				// write layer bitmap to final bitmap
				finalCanvas.drawBitmap(bitmap, (finalCanvas.getWidth() - bitmap.getWidth()) / 2f, (finalCanvas.getHeight() - bitmap.getHeight()) / 2f, null);
				
				// write layer to view
				thumbnailImage.setImageBitmap(finalBitmap);
				
				// Float alpha needs API 11, so on older devices hidden layers are not dimmed. The
				// same guard applies to the label and slider below.
				if(Build.VERSION.SDK_INT >= 11)
					thumbnailImage.setAlpha(layer.visible ? 1.0f : 0.3f);
				
			} catch(final Exception ex) {
				Logger.error(ex);
			}
			
		}
		
		// create new label
		final LinearLayout.LayoutParams titleLabelLayout = new LinearLayout.LayoutParams(-1, -2);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the label gets weight 1 inside the vertical
		// content box.
		titleLabelLayout.weight = 1;
		final TextView titleLabel = new TextView(context);
		titleLabel.setLayoutParams(titleLabelLayout);
		titleLabel.setSingleLine(true);
		titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		titleLabel.setText(layer.getName());
		titleLabel.setPadding((int)(Utils.dp(15)*uiMultiplier), (int)(Utils.dp(5)*uiMultiplier), (int)(Utils.dp(5)*uiMultiplier), (int)(Utils.dp(5)*uiMultiplier));
		titleLabel.setTextSize((float)(MainMenuDialog.mediumTextSize*uiMultiplier));
		// Only the active layer's name uses the accent colour. The layer is compared by reference
		// with page.getActiveLayer().
		titleLabel.setTextColor(layer == currentLayer ? MainMenuDialog.accentColor : MainMenuDialog.textColor);
		// The shadow radius and offset scale with the row but never drop below 1 px. At a
		// multiplier of 1 they are 4% and 2% of 50 dp.
		titleLabel.setShadowLayer((float)Math.max(1, Utils.dp(50) * uiMultiplier * 0.04f), 0, (float)Math.max(1, Utils.dp(50) * uiMultiplier * 0.02f), Color.BLACK);
		
		if(Build.VERSION.SDK_INT >= 11)
			titleLabel.setAlpha(layer.visible ? 1.0f : 0.3f);
		
		// add opacity slider
		final RangeSlider opacitySlider = new RangeSlider(context);
		// The slider height is 20 dp scaled, floored at 1 px so it never collapses.
		final LinearLayout.LayoutParams opacitySliderLayout = new LinearLayout.LayoutParams(-1, Math.max(1, (int)(Utils.dp(20) * uiMultiplier)));
		Utils.setTooltip(opacitySlider, R.string.tooltip_layer_opacity);
		
		if(Build.VERSION.SDK_INT >= 11)
			opacitySlider.setAlpha(layer.visible ? 1.0f : 0.3f);
		opacitySlider.setFocusable(false);
		opacitySlider.setFocusableInTouchMode(false);
		opacitySlider.setMax(100);
		opacitySlider.setPadding((int)(Utils.dp(15) * uiMultiplier), 0, (int)(Utils.dp(15) * uiMultiplier), 0);
		// Both setProgress and setActualProgress get the layer's opacity, on the 0 to 100 scale
		// fixed by setMax. A ToolSetting bound to this layer receives the slider's changes.
		opacitySlider.setProgress(layer.opacity);
		opacitySlider.setActualProgress(layer.opacity);
		opacitySlider.setLayoutParams(opacitySliderLayout);
		opacitySlider.setOnSeekBarChangeListener(new ToolSetting(this, layer, 4));
		
		// create container for label and slider
		final LinearLayout.LayoutParams contentLayout = new LinearLayout.LayoutParams(-1, -2);
		// Weight 1 gives the label-and-slider box the width left over by the fixed-size toggle,
		// thumbnail and grip.
		contentLayout.weight = 1;
		final LinearLayout content = new LinearLayout(context);
		content.setLayoutParams(contentLayout);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(titleLabel);
		content.addView(opacitySlider);
		
		// create new sorting grip
		final LinearLayout.LayoutParams reorderMenuLayout = new LinearLayout.LayoutParams((int)(Utils.dp(33)*uiMultiplier), (int)(Utils.dp(33)*uiMultiplier));
		final LayerTouchImageView reorderMenu = new LayerTouchImageView(context);
		reorderMenu.setLayoutParams(reorderMenuLayout);
		reorderMenu.setPadding((int)(Utils.dp(10)*uiMultiplier), (int)(Utils.dp(10)*uiMultiplier), (int)(Utils.dp(10)*uiMultiplier), (int)(Utils.dp(10)*uiMultiplier));
		reorderMenu.setImageResource(R.drawable.ic_rearrange);
		Utils.setTooltip(reorderMenu, R.string.tooltip_reorder_layers);
		// This is the integer setAlpha on a 0 to 255 scale, so 120 dims the grip to just under
		// half.
		reorderMenu.setAlpha(120);
		
		// create container for elements
		final LinearLayout menuLayout = new LinearLayout(context);
		
		// highlight active layer
		if(layer == currentLayer) {
			
			// create background shape for list item
			final float radius = AppSettings.isSquareCorners() ? 0 : Utils.dp(6);
			// RoundRectShape takes an x and y radius for each of the four corners, hence eight
			// equal values.
			final float radii[] = new float[] {radius,radius,radius,radius,radius,radius,radius,radius};
			
			final RoundRectShape rr = new RoundRectShape(radii, null, null);
			final ShapeDrawable background = new ShapeDrawable(rr);
			background.setPadding(Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2);
			background.getPaint().setColor(Color.argb(30, 255, 255, 255));
			
			final float radiiBorder[] = new float[] {radius,radius,radius,radius,radius,radius,radius,radius};
			
			final RoundRectShape rrBorder = new RoundRectShape(radiiBorder, null, null);
			final ShapeDrawable borderDrawable = new ShapeDrawable(rrBorder);
			borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
			borderDrawable.getPaint().setStrokeWidth(Utils.dp(2));
			borderDrawable.getPaint().setColor(Color.argb(100, Color.red(MainMenuDialog.accentColor), Color.green(MainMenuDialog.accentColor), Color.blue(MainMenuDialog.accentColor)));
			
			// LayerDrawable paints the translucent white fill first and the 2 dp accent stroke
			// over it.
			final Drawable[] backgrounds = {background, borderDrawable};
			
			// apply background to layout
			menuLayout.setBackgroundDrawable(new LayerDrawable(backgrounds));
		}
		
		// highlight locked layers
		if(layer.locked) {
			
			// create background shape for list item
			final float radius = AppSettings.isSquareCorners() ? 0 : Utils.dp(6);
			final float radii[] = new float[] {radius,radius,radius,radius,radius,radius,radius,radius};
			
			final RoundRectShape rr = new RoundRectShape(radii, null, null);
			final ShapeDrawable background = new ShapeDrawable(rr);
			background.setPadding(Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2);
			// The locked background is set after the active one, so a layer that is both active
			// and locked shows only this dark grey fill with its thinner, more opaque border.
			background.getPaint().setColor(Color.DKGRAY);
			
			final float radiiBorder[] = new float[] {radius,radius,radius,radius,radius,radius,radius,radius};
			
			final RoundRectShape rrBorder = new RoundRectShape(radiiBorder, null, null);
			final ShapeDrawable borderDrawable = new ShapeDrawable(rrBorder);
			borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
			borderDrawable.getPaint().setStrokeWidth(Utils.dp(1));
			borderDrawable.getPaint().setColor(Color.argb(180, Color.red(MainMenuDialog.accentColor), Color.green(MainMenuDialog.accentColor), Color.blue(MainMenuDialog.accentColor)));
			
			final Drawable[] backgrounds = {background, borderDrawable};
			
			// apply background to layout
			menuLayout.setBackgroundDrawable(new LayerDrawable(backgrounds));
		}
		
		// finalize master layout
		menuLayout.setGravity(Gravity.CENTER_VERTICAL);
		menuLayout.setPadding(0, Utils.dp(1), 0, Utils.dp(1));
		// The row uses the list's own layout params type: full width and wrapped height.
		menuLayout.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		
		// attach components to layout
		menuLayout.addView(toggleButton);
		menuLayout.addView(thumbnailImage);
		menuLayout.addView(content);
		
		// attach reorder button if version enables it
		if(Build.VERSION.SDK_INT >= 11) {
			// The grip is added and wired only on API 11 and later; older devices get no reorder
			// control.
			menuLayout.addView(reorderMenu);
			
			// hand this row's data to the reorder grip
			reorderMenu.menuLayout = menuLayout;
			reorderMenu.layerPanel = layer;
			reorderMenu.activeLayer = page;
			reorderMenu.position = position;
		}
		
		// configure input
		menuLayout.setLongClickable(false);
		// The row itself takes no click, long click or focus; input goes to the toggle, slider and
		// grip inside it.
		menuLayout.setFocusable(false);
		menuLayout.setClickable(false);
		
		// done
		return menuLayout;
	}
	
}
