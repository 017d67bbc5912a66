/*
 * Performs one layer-menu command against a page and layer, then refreshes the editor and the
 * layer list where page state changed. The two dialog commands build their whole layout in code
 * and attach slider listeners that drive a preview task. They then hand the sliders to a click
 * handler that applies the change. The remaining commands act directly on the page, the editor's
 * instrument or the layer history. Every branch except the two mirror calls catches and logs
 * exceptions.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

/**
 * Runs one layer action picked by action: 0 opens the hue/brightness dialog, 1 the inversion
 * dialog, 2 activates the layer and starts bitmapLayer, 3 and 4 call mirrorLayer, 5 merges into the
 * nearest non-deleted layer below, and any other value duplicates the layer.
 */
public final class LayerActionTask implements Runnable {
	public final int action;
	/**
	 * Supplies the editor core and the layer list adapter that branches refresh after changing the
	 * page.
	 */
	public final LayerMenuPopup controller;
	public final Layer layer;
	public final Page layerStack;

	public LayerActionTask(LayerMenuPopup c, Layer layer, Page layerStack, int action) {
		this.action = action;
		this.controller = c;
		this.layer = layer;
		this.layerStack = layerStack;
	}

	/**
	 * Same as the other constructor with the page and layer arguments swapped; both store
	 * identical fields.
	 */
	public LayerActionTask(LayerMenuPopup c, Page layerStack, Layer layer, int action) {
		this.action = action;
		this.controller = c;
		this.layerStack = layerStack;
		this.layer = layer;
	}

	@Override
	public final void run() {
		switch (this.action) {
		default:
			LayerMenuPopup controller6 = this.controller;
			Page stack6 = this.layerStack;
			Layer layer6 = this.layer;
			DrawCore activity6 = controller6.core;
			try {
				// The memory check asks whether the page's width and height fit with one more
				// layer than exists now; for example, three layers are checked as four.
				int pixelArtResolution = stack6.getWidth();
				int totalLayers = stack6.getHeight();

				if (!stack6.fitsInMemory(pixelArtResolution, totalLayers, stack6.layers.size() + 1)) {
					String errorMessage = activity6.activity.getString(R.string.layer_exceeds_ram_budget);
					Logger.showError(activity6.activity, errorMessage);
				} else {
					// A null duplicate is skipped silently, with no error shown.
					Layer duplicate = layer6.duplicate();
					if (duplicate != null) {
						// The duplicate is registered with the page before it becomes active, and
						// only then do the editor and the list redraw.
						stack6.registerLayerAdded(duplicate.getLayerId());
						stack6.setActiveLayer(duplicate);
						activity6.refreshUi();
						((LayerListAdapter) controller6.items).notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			}
			return;
		case 0:
			LayerMenuPopup instrumentManager = this.controller;
			Layer layer = this.layer;
			Page layerStack = this.layerStack;
			DrawCore editor = instrumentManager.core;
			try {
				// Tile access is checked before the thumbnail is made. Any exception from it is
				// logged by the catch below, and no dialog opens.
				TiledBitmap tiles = layer.getTiles();
				tiles.checkNotRecycled();
				Bitmap bitmap = tiles.createContentThumbnail(256, true);
				// The preview shows this mutable ARGB_8888 copy, and the canvas below draws into
				// it. The thumbnail itself is handed to the task separately.
				Bitmap originalClone = bitmap.copy(Bitmap.Config.ARGB_8888, true);

				ImageView largePreview = new ImageView(editor.activity);
				largePreview.setImageBitmap(originalClone);
				RangeSlider imageProgressBar = new RangeSlider(editor.activity);
				// Hue runs from 0 to 359 and brightness from -100 to 100. Each slider gets both
				// its progress and its actual progress set to 0.
				imageProgressBar.setMax(359);
				imageProgressBar.setProgress(0);
				imageProgressBar.setActualProgress(0);

				RangeSlider brightnessProgressBar = new RangeSlider(editor.activity);
				brightnessProgressBar.setMin(-100);
				brightnessProgressBar.setMax(100);
				brightnessProgressBar.setProgress(0);
				brightnessProgressBar.setActualProgress(0);

				TextView hueTitle = new TextView(editor.activity);
				hueTitle.setTextColor(MainMenuDialog.textColor);
				hueTitle.setTextSize(MainMenuDialog.mediumTextSize);
				TextView brightnessTitle = new TextView(editor.activity);
				brightnessTitle.setTextColor(MainMenuDialog.textColor);
				brightnessTitle.setTextSize(MainMenuDialog.mediumTextSize);
				brightnessTitle.setPadding(0, Utils.dp(10), 0, 0);
				Paint paint = new Paint();
				// SRC transfer mode replaces destination pixels, alpha included, instead of
				// blending over what the copy already holds.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

				Canvas canvas = new Canvas(originalClone);
				HueBrightnessTask hueBrightnessTask = new HueBrightnessTask(instrumentManager, imageProgressBar,
						brightnessProgressBar, hueTitle, brightnessTitle, canvas, bitmap, paint, originalClone,
						largePreview);
				// One listener instance is shared by both sliders, so moving either one reruns the
				// same task, which holds both sliders.
				MorphologyFilter onSeekBarChangeListener = new MorphologyFilter(hueBrightnessTask, 3);
				imageProgressBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
				brightnessProgressBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
				// The task runs once before any slider moves, so the preview is computed for the
				// starting values.
				hueBrightnessTask.run();

				RippleLayout decreaseHueButton = new RippleLayout(editor.activity);
				decreaseHueButton.setText("-");
				decreaseHueButton.setTextSize(MainMenuDialog.mediumTextSize);
				decreaseHueButton.setPadding(0, 0, 0, 0);
				// Each step button passes its own code to ProgressStepListener: 0/1 for hue, 2/3 for
				// brightness, and 4/5 for inversion further down.
				decreaseHueButton.setOnClickListener(new ProgressStepListener(imageProgressBar, 0));
				Utils.setTooltip(decreaseHueButton, R.string.tooltip_decrease_hue);

				RippleLayout increaseHueButton = new RippleLayout(editor.activity);
				increaseHueButton.setText("+");
				increaseHueButton.setTextSize(MainMenuDialog.mediumTextSize);
				increaseHueButton.setPadding(0, 0, 0, 0);
				increaseHueButton.setOnClickListener(new ProgressStepListener(imageProgressBar, 1));
				Utils.setTooltip(increaseHueButton, R.string.tooltip_increase_hue);

				LinearLayout hueLayout = new LinearLayout(editor.activity);
				hueLayout.setOrientation(LinearLayout.HORIZONTAL);
				hueLayout.setGravity(Gravity.CENTER_VERTICAL);
				// Each row places two 30dp buttons, separated by 10dp gaps, around a zero-width
				// slider of weight 1, so the slider takes all remaining width.
				android.widget.LinearLayout.LayoutParams decHueParams = new LinearLayout.LayoutParams(
						Utils.dp(30), Utils.dp(30));
				decHueParams.setMargins(0, 0, Utils.dp(10), 0);
				android.widget.LinearLayout.LayoutParams imgProgressParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				android.widget.LinearLayout.LayoutParams incHueParams = new LinearLayout.LayoutParams(
						Utils.dp(30), Utils.dp(30));
				incHueParams.setMargins(Utils.dp(10), 0, 0, 0);
				hueLayout.addView(decreaseHueButton, decHueParams);
				hueLayout.addView(imageProgressBar, imgProgressParams);
				hueLayout.addView(increaseHueButton, incHueParams);

				RippleLayout decreaseBrightnessButton = new RippleLayout(editor.activity);
				decreaseBrightnessButton.setText("-");
				decreaseBrightnessButton.setTextSize(MainMenuDialog.mediumTextSize);
				decreaseBrightnessButton.setPadding(0, 0, 0, 0);
				decreaseBrightnessButton.setOnClickListener(new ProgressStepListener(brightnessProgressBar, 2));
				Utils.setTooltip(decreaseBrightnessButton, R.string.tooltip_decrease_brightness);

				RippleLayout increaseBrightnessButton = new RippleLayout(editor.activity);
				increaseBrightnessButton.setText("+");
				increaseBrightnessButton.setTextSize(MainMenuDialog.mediumTextSize);
				increaseBrightnessButton.setPadding(0, 0, 0, 0);
				increaseBrightnessButton.setOnClickListener(new ProgressStepListener(brightnessProgressBar, 3));
				Utils.setTooltip(increaseBrightnessButton, R.string.tooltip_increase_brightness);

				LinearLayout paletteShadePickerLayout = new LinearLayout(editor.activity);
				paletteShadePickerLayout.setOrientation(LinearLayout.HORIZONTAL);
				paletteShadePickerLayout.setGravity(Gravity.CENTER_VERTICAL);
				android.widget.LinearLayout.LayoutParams decBrightnessParams = new LinearLayout.LayoutParams(
						Utils.dp(30), Utils.dp(30));
				decBrightnessParams.setMargins(0, 0, Utils.dp(10), 0);
				android.widget.LinearLayout.LayoutParams android_layout_width2 = new LinearLayout.LayoutParams(
						Utils.dp(30), Utils.dp(30));
				android_layout_width2.setMargins(Utils.dp(10), 0, 0, 0);
				paletteShadePickerLayout.addView(decreaseBrightnessButton, decBrightnessParams);
				paletteShadePickerLayout.addView(brightnessProgressBar, new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				paletteShadePickerLayout.addView(increaseBrightnessButton, android_layout_width2);

				ImageView image = new ImageView(editor.activity);
				image.setImageResource(R.drawable.settings_palette);
				// On versions below 11 the icon is shown without fading.
				if (Build.VERSION.SDK_INT >= 11)
					ViewHelper.fadeImage(image);

				TextView title = new TextView(editor.activity);
				title.setText(R.string.change_hue);
				title.setTextColor(MainMenuDialog.textColor);
				title.setTextSize(MainMenuDialog.titleTextSize);
				LinearLayout imageAndTextTitle = new LinearLayout(editor.activity);
				imageAndTextTitle.setOrientation(LinearLayout.HORIZONTAL);
				imageAndTextTitle.setGravity(Gravity.CENTER_VERTICAL);

				android.widget.LinearLayout.LayoutParams imageTitleLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp(20), Utils.dp(20));
				imageTitleLayoutParams.setMargins(0, 0, Utils.dp(10), 0);
				imageAndTextTitle.addView(image, imageTitleLayoutParams);

				android.widget.LinearLayout.LayoutParams textTitleLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				imageAndTextTitle.addView(title, textTitleLayoutParams);
				LinearLayout bigLayout = new LinearLayout(editor.activity);
				bigLayout.setOrientation(LinearLayout.VERTICAL);

				// Rows are fixed at 240dp wide, and the preview is a 200dp square centred
				// horizontally.
				android.widget.LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp(240), LinearLayout.LayoutParams.WRAP_CONTENT);
				titleLayoutParams.setMargins(0, 0, 0, Utils.dp(15));
				bigLayout.addView(imageAndTextTitle, titleLayoutParams);

				android.widget.LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp(200), Utils.dp(200));
				imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

				bigLayout.addView(largePreview, imageLayoutParams);
				android.widget.LinearLayout.LayoutParams sliderTitleLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp(240), LinearLayout.LayoutParams.WRAP_CONTENT);
				bigLayout.addView(hueTitle, sliderTitleLayoutParams);
				android.widget.LinearLayout.LayoutParams imageSliderLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp(240), LinearLayout.LayoutParams.WRAP_CONTENT);
				bigLayout.addView(hueLayout, imageSliderLayoutParams);
				android.widget.LinearLayout.LayoutParams brightnessTitleLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp(240), LinearLayout.LayoutParams.WRAP_CONTENT);
				bigLayout.addView(brightnessTitle, brightnessTitleLayoutParams);
				android.widget.LinearLayout.LayoutParams brightnessSliderLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp(240), LinearLayout.LayoutParams.WRAP_CONTENT);
				bigLayout.addView(paletteShadePickerLayout, brightnessSliderLayoutParams);
				StyledDialog alertDialogBuilder = new StyledDialog(editor.activity);
				alertDialogBuilder.setContent(bigLayout);
				// Apply receives the sliders themselves rather than their values, together with
				// the layer and the page.
				alertDialogBuilder.setPositiveButtonRes(R.string.apply, R.drawable.settings_palette,
						new ImportClickListener(instrumentManager, imageProgressBar, layer, layerStack,
								brightnessProgressBar));
				// Cancel has no listener of its own; any cleanup relies on the dismiss listener.
				alertDialogBuilder.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
				// The dismiss listener gets the preview view and the mutable copy, and it fires on
				// every dismissal, whether through apply, cancel or back.
				alertDialogBuilder.dialog.setOnDismissListener(new DismissRecycleListener(largePreview, originalClone));

				alertDialogBuilder.show();
			} catch (Exception e) {
				Logger.error(e);
			}
			return;
		case 1:
			LayerMenuPopup controller2 = this.controller;
			DrawCore instrumentManager2 = controller2.core;
			Layer targetLayer = this.layer;
			Page targetStack = this.layerStack;
			try {
				// As in the hue dialog, any failure from the tile check or thumbnail is logged and
				// no dialog opens.
				TiledBitmap tiles2 = targetLayer.getTiles();
				tiles2.checkNotRecycled();
				Bitmap larger2 = tiles2.createContentThumbnail(256, true);
				Bitmap inverseCloned = Bitmap.createBitmap(larger2);

				ImageView inverseImage2 = new ImageView(instrumentManager2.activity);
				inverseImage2.setImageBitmap(inverseCloned);
				RangeSlider inverseProgressBar2 = new RangeSlider(instrumentManager2.activity);
				// Inversion runs from 0 to 100 and starts at 0. Unlike the hue dialog, the task is
				// not run before showing, so the preview holds the copy as created until the
				// slider first moves.
				inverseProgressBar2.setMax(100);
				inverseProgressBar2.setProgress(0);
				inverseProgressBar2.setActualProgress(0);

				Paint inversePaint2 = new Paint();
				inversePaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

				Canvas inverseCanvas = new Canvas(inverseCloned);
				ImageExportTask inverseTask = new ImageExportTask(inverseProgressBar2, inverseCanvas, larger2,
						inversePaint2, inverseCloned, inverseImage2);

				// The inversion task is wrapped with code 2, whereas the hue dialog uses 3.
				inverseProgressBar2.setOnSeekBarChangeListener(new MorphologyFilter(inverseTask, 2));

				RippleLayout inverseDecButton = new RippleLayout(instrumentManager2.activity);
				inverseDecButton.setText("-");
				inverseDecButton.setTextSize(MainMenuDialog.mediumTextSize);
				inverseDecButton.setPadding(0, 0, 0, 0);
				inverseDecButton.setOnClickListener(new ProgressStepListener(inverseProgressBar2, 4));
				Utils.setTooltip(inverseDecButton, R.string.tooltip_decrease_inversion);

				RippleLayout inverseIncButton = new RippleLayout(instrumentManager2.activity);
				inverseIncButton.setText("+");
				inverseIncButton.setTextSize(MainMenuDialog.mediumTextSize);
				inverseIncButton.setPadding(0, 0, 0, 0);
				inverseIncButton.setOnClickListener(new ProgressStepListener(inverseProgressBar2, 5));
				Utils.setTooltip(inverseIncButton, R.string.tooltip_increase_inversion);

				LinearLayout inverseControls = new LinearLayout(instrumentManager2.activity);
				inverseControls.setOrientation(LinearLayout.HORIZONTAL);
				inverseControls.setGravity(Gravity.CENTER_VERTICAL);
				android.widget.LinearLayout.LayoutParams inverseDecParams = new LinearLayout.LayoutParams(
						Utils.dp(30), Utils.dp(30));
				inverseDecParams.setMargins(0, 0, Utils.dp(10), 0);
				android.widget.LinearLayout.LayoutParams inverseProgressParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				android.widget.LinearLayout.LayoutParams inverseIncParams = new LinearLayout.LayoutParams(
						Utils.dp(30), Utils.dp(30));
				inverseIncParams.setMargins(Utils.dp(10), 0, 0, 0);
				inverseControls.addView(inverseDecButton, inverseDecParams);
				inverseControls.addView(inverseProgressBar2, inverseProgressParams);
				inverseControls.addView(inverseIncButton, inverseIncParams);

				ImageView inverseIconImage = new ImageView(instrumentManager2.activity);
				inverseIconImage.setImageResource(R.drawable.ic_black_and_white);
				if (Build.VERSION.SDK_INT >= 11)
					ViewHelper.fadeImage(inverseIconImage);

				TextView inverseLabel = new TextView(instrumentManager2.activity);
				inverseLabel.setText(R.string.inverse);
				inverseLabel.setTextColor(MainMenuDialog.textColor);
				inverseLabel.setTextSize(MainMenuDialog.titleTextSize);

				LinearLayout inverseTitleRow = new LinearLayout(instrumentManager2.activity);
				inverseTitleRow.setOrientation(LinearLayout.HORIZONTAL);
				inverseTitleRow.setGravity(Gravity.CENTER_VERTICAL);
				android.widget.LinearLayout.LayoutParams inverseIconParams = new LinearLayout.LayoutParams(
						Utils.dp(20), Utils.dp(20));
				inverseIconParams.setMargins(0, 0, Utils.dp(10), 0);
				inverseTitleRow.addView(inverseIconImage, inverseIconParams);

				android.widget.LinearLayout.LayoutParams inverseLabelParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				inverseTitleRow.addView(inverseLabel, inverseLabelParams);
				LinearLayout inverseDialogLayout = new LinearLayout(instrumentManager2.activity);
				inverseDialogLayout.setOrientation(LinearLayout.VERTICAL);

				android.widget.LinearLayout.LayoutParams inverseTitleParams = new LinearLayout.LayoutParams(
						Utils.dp(240), LinearLayout.LayoutParams.WRAP_CONTENT);
				inverseTitleParams.setMargins(0, 0, 0, Utils.dp(15));
				inverseDialogLayout.addView(inverseTitleRow, inverseTitleParams);

				android.widget.LinearLayout.LayoutParams inverseImageParams = new LinearLayout.LayoutParams(
						Utils.dp(200), Utils.dp(200));
				inverseImageParams.gravity = Gravity.CENTER_HORIZONTAL;
				inverseDialogLayout.addView(inverseImage2, inverseImageParams);

				android.widget.LinearLayout.LayoutParams inverseControlsParams = new LinearLayout.LayoutParams(
						Utils.dp(240), LinearLayout.LayoutParams.WRAP_CONTENT);
				inverseDialogLayout.addView(inverseControls, inverseControlsParams);
				StyledDialog inverseDialog = new StyledDialog(instrumentManager2.activity);
				inverseDialog.setContent(inverseDialogLayout);
				// The positive button both labels and applies the inversion, through
				// DialogClickHandler with code 0, which receives the slider itself.
				inverseDialog.setPositiveButtonRes(R.string.inverse, R.drawable.ic_black_and_white,
						new DialogClickHandler(controller2, inverseProgressBar2, targetLayer, targetStack, 0));
				inverseDialog.show();
			} catch (Exception e) {
				Logger.error(e);
			}
			return;
		case 2:
			LayerMenuPopup controller5 = this.controller;
			Page stack5 = this.layerStack;
			Layer layer5 = this.layer;
			DrawCore instrumentManager5 = controller5.core;
			try {
				// The layer is made active and the list refreshed before bitmapLayer is started.
				stack5.setActiveLayer(layer5);
				instrumentManager5.refreshUi();
				((LayerListAdapter) controller5.items).notifyDataSetChanged();
				// The current instrument is recorded as bitmapLayer's previous one before the
				// switch, while activeInstrument still holds it.
				instrumentManager5.bitmapLayer.previousInstrument = instrumentManager5.activeInstrument;
				instrumentManager5.setInstrument(instrumentManager5.bitmapLayer);
				instrumentManager5.bitmapLayer.start();
			} catch (Exception e) {
				Logger.error(e);
			}
			return;
		case 3:
			// Cases 3 and 4 differ only in the flag passed to mirrorLayer.
			this.controller.mirrorLayer(this.layerStack, this.layer, true);
			return;
		case 4:
			this.controller.mirrorLayer(this.layerStack, this.layer, false);
			return;
		case 5:
			LayerMenuPopup mergeController = this.controller;
			Layer upperLayer = this.layer;
			Page activePageStack = this.layerStack;
			try {
				// The merge is skipped entirely while a drawing thread exists, or when
				// isBottomVisible holds for the upper layer.
				if (mergeController.core.drawingThread != null || upperLayer.isBottomVisible())
					;
				else {
					Layer lowerLayer = null;
					// The search starts just below the upper layer. For example, with layers A, B
					// (deleted) and C, with C on top, i=1 skips B and i=0 stops at A. An upper
					// layer at index 0 leaves lowerLayer null, and nothing merges.
					int layerIndex = activePageStack.layers.indexOf(upperLayer);

					// walk down to the nearest layer that is not deleted
					for (int i = layerIndex - 1; i >= 0; i--) {
						lowerLayer = (Layer) activePageStack.layers.get(i);

						if (!lowerLayer.deleted) {
							break;
						}
					}

					if (lowerLayer != null) {
						// The lower layer becomes active before the upper one is deleted.
						activePageStack.setActiveLayer(lowerLayer);
						CanvasDrawer afterOperationDrawer = new CanvasDrawer(lowerLayer.getTiles());
						Paint mergePaint = new Paint();
						// The upper layer's opacity is converted to the paint's alpha through
						// Utils.opacityToAlpha.
						mergePaint.setAlpha(Utils.opacityToAlpha(upperLayer.opacity));
						// Drawing is recorded so that its snapshot and dirty rectangle become one
						// history step on the lower layer. The snapshots are cleared only after
						// that step is added.
						afterOperationDrawer.startRecording();

						afterOperationDrawer.drawTiledBitmap(upperLayer.getTiles(), 0, 0, mergePaint);
						afterOperationDrawer.stopRecording();
						activePageStack.addHistoryStep(afterOperationDrawer.makeSnapshot(),
								afterOperationDrawer.dirtyRect, lowerLayer.getLayerId());
						afterOperationDrawer.clearSnapshots();
						// The upper layer is removed only after its pixels are in the lower layer
						// and the history step exists.
						mergeController.deleteLayer(upperLayer);
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			}
			return;
		}
	}
}
