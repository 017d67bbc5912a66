/*
 * Builds and runs a canvas-resize dialog for the editor's current page. showResizeDialog reads the
 * page size and creates the width and height inputs, an aspect-lock button, a three-row grid of
 * nine anchor buttons plus two content-resize buttons, and a result panel; it then shows the
 * dialog and calls refreshResult once. refreshResult is the one place that reads the inputs back,
 * checks them against CanvasResizeProvider's size rule and a memory estimate, repaints every
 * button's highlight and icon, rewrites the result text, and returns the error message or null.
 * The two methods share state through public fields: the original size and ratio captured at open
 * time, anchorIndex and aspectLocked. The input watchers and click listeners are each constructed
 * with this controller. refreshResult needs the views and dialog that showResizeDialog creates, so
 * it must only run after that method has built them.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.util.Locale;

/**
 * Controller for resizing a canvas.
 * <p>
 * Manages the resize dialog, width/height inputs, aspect ratio lock,
 * anchor point selection, and the preview result display.
 */
public final class ResizeDialogController {
	/**
	 * The provider that owns this controller; its editor supplies the activity here, and also the
	 * project, page and memory estimates that both methods read.
	 */
	public final CanvasResizeProvider owner;
	/**
	 * Taken once from owner.editor.activity in the constructor; showResizeDialog uses it as the
	 * Context for every view it builds.
	 */
	public final MainActivity activity;

	// Dialog
	public StyledDialog dialog;

	// Views
	public EditText widthInput;
	/**
	 * Like widthInput, this is recreated on each showResizeDialog call. refreshResult parses its
	 * text with Integer.parseInt. The TYPE_CLASS_NUMBER input type limits entries to digits, but
	 * an empty field still fails to parse.
	 */
	public EditText heightInput;
	/**
	 * refreshResult switches its background between accentFillColor and dividerColor according to
	 * aspectLocked; its click listener is built with code 0.
	 */
	public RippleLayout aspectLockButton;
	/**
	 * The nine anchor buttons form a 3x3 grid whose positions match anchorIndex 0 to 8 in reading
	 * order (0 top-left, 4 center, 8 bottom-right). refreshResult highlights the one equal to
	 * anchorIndex and puts a cat icon on it, with arrows on its neighbours showing which way the
	 * canvas grows or shrinks.
	 */
	public RippleLayout topLeftAnchorButton;
	public RippleLayout topAnchorButton;
	public RippleLayout topRightAnchorButton;
	public RippleLayout leftAnchorButton;
	public RippleLayout centerAnchorButton;
	public RippleLayout rightAnchorButton;
	public RippleLayout bottomLeftAnchorButton;
	public RippleLayout bottomAnchorButton;
	public RippleLayout bottomRightAnchorButton;
	/**
	 * Stands for anchorIndex 9 in refreshResult; its icon is the plain cat or a stretched cat,
	 * depending on whether the new size keeps the original aspect ratio.
	 */
	public RippleLayout resizeContentButton;
	/**
	 * Stands for anchorIndex 10; it shows a bitmap made from the same drawable as
	 * resizeContentButton, and choosing it adds the filtering line to the result text.
	 */
	public RippleLayout resizeFilteredButton;
	/**
	 * Multi-line summary written by refreshResult: the new size and megapixels, then either an
	 * error or one line each for width, height, aspect change and filtering.
	 */
	public TextView resultView;

	// State
	public int originalWidth;
	/**
	 * Both original sizes are read from the current page when the dialog opens and stay fixed
	 * while it is shown; every "changed", arrow and expand/cut decision compares the parsed inputs
	 * against them.
	 */
	public int originalHeight;
	/**
	 * Height divided by width, not width by height: a 1920x1080 page gives 0.5625, shown as "1 :
	 * 0.56". refreshResult multiplies a target width by it to predict the height that keeps
	 * proportions.
	 */
	public float aspectRatio;
	/**
	 * Defaults to 4 (center) in the constructor and is not reset by showResizeDialog, so a
	 * reopened dialog keeps the last value held by this controller.
	 */
	public int anchorIndex; // 0-8 = anchors, 9 = resize content, 10 = resize filtered
	/**
	 * The shown code only reads this flag, to colour aspectLockButton; it starts false.
	 */
	public boolean aspectLocked;

	// Colors
	public final int highlightColor;
	/**
	 * Both colours have alpha 60. refreshResult sets the positive button to highlightColor when
	 * the input is valid and to warningColor when an error message exists.
	 */
	public final int warningColor;

	/**
	 * Stores the owner and its editor's activity and sets the defaults: center anchor, aspect
	 * unlocked. No views exist until showResizeDialog runs, so refreshResult must not be called
	 * before that.
	 */
	public ResizeDialogController(CanvasResizeProvider owner) {
		this.owner = owner;
		this.anchorIndex = 4;
		this.aspectLocked = false;
		this.activity = owner.editor.activity;
		// A translucent green for the valid state; the next line sets a translucent red for the
		// error state.
		this.highlightColor = Color.argb(60, 100, 255, 100);
		this.warningColor = Color.argb(60, 200, 100, 100);
	}

	/**
	 * Shows the resize dialog.
	 */
	public final void showResizeDialog() {
		// This local Context shadows the activity field; every view constructor below receives it
		// typed as Context.
		Context activity = this.activity;
		Logger.log("Resize: OPEN RESIZE DIALOG.");
		var editor = owner.editor;
		// Without a project, a current page or an activity there is nothing to size, so nothing is
		// built and the view fields keep whatever they held before.
		if (editor.project == null || editor.project.getCurrentPage() == null || editor.activity == null) return;

		// Any exception while building is logged and swallowed; the dialog may then be partly
		// built or not shown at all.
		try {
			originalWidth = editor.project.getCurrentPage().getWidth();
			originalHeight = editor.project.getCurrentPage().getHeight();
			// Float division: an 800x600 page gives 0.75.
			aspectRatio = (float) originalHeight / originalWidth;
			// For 1920x1080 this is 2,073,600 pixels, which the %.1f format below shows as
			// "2.1MP".
			int pixels = originalWidth * originalHeight;
			float megapixels = pixels / 1000000.0f;

			// Original size info
			TextView oldSizeView = new TextView(activity);
			oldSizeView.setTextColor(MainMenuDialog.textColor);
			oldSizeView.setTextSize(MainMenuDialog.mediumTextSize);
			oldSizeView.setText(R.string.resize_old_size);
			TextView oldSizeValueView = new TextView(activity);
			oldSizeValueView.setTextColor(MainMenuDialog.textColor);
			oldSizeValueView.setTextSize(MainMenuDialog.smallTextSize);
			// Locale.US keeps the decimal separator a dot whatever the device language, giving
			// e.g. "1920x1080    (1 : 0.56)    2.1MP".
			oldSizeValueView.setText("" + originalWidth + "x" + originalHeight + "    (1 : " + String.format(Locale.US, "%.2f", aspectRatio) + ")    " + String.format(Locale.US, "%.1fMP", megapixels));

			// New size inputs
			TextView newSizeView = new TextView(activity);
			newSizeView.setTextColor(MainMenuDialog.textColor);
			newSizeView.setTextSize(MainMenuDialog.mediumTextSize);
			newSizeView.setText(R.string.resize_new_size);
			// argb(30, 255, 255, 255) is a faint white background shared by both inputs.
			int changedTextColor = Color.argb(30, 255, 255, 255);
			widthInput = new EditText(activity);
			widthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			widthInput.setTextColor(MainMenuDialog.textColor);
			widthInput.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp(270), ViewGroup.LayoutParams.WRAP_CONTENT));
			widthInput.setBackgroundColor(changedTextColor);
			// The starting text is set before the watcher is attached on the lines below, so
			// filling in the original width does not fire AspectRatioWatcher; heightInput does not
			// exist yet at this point.
			widthInput.setText("" + originalWidth);
			widthInput.setHint(R.string.width);
			widthInput.setFocusable(true);
			// The watcher receives this controller and 0 for the width field; the height field's
			// watcher receives 1.
			widthInput.addTextChangedListener(new AspectRatioWatcher(this, 0));

			heightInput = new EditText(activity);
			heightInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			heightInput.setTextColor(MainMenuDialog.textColor);
			heightInput.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp(270), ViewGroup.LayoutParams.WRAP_CONTENT));
			heightInput.setBackgroundColor(changedTextColor);
			// Same order as the width field: the value is set first and the watcher is attached
			// after.
			heightInput.setText("" + originalHeight);
			heightInput.setHint(R.string.height);
			heightInput.setFocusable(true);
			heightInput.addTextChangedListener(new AspectRatioWatcher(this, 1));

			// Aspect link button
			aspectLockButton = new RippleLayout(activity);
			aspectLockButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			aspectLockButton.setImage(R.drawable.ic_link);
			Utils.setTooltip(aspectLockButton, R.string.resize_keep_original_aspect);
			aspectLockButton.setBackgroundColor(MainMenuDialog.dividerColor);
			// Listener codes are set per button and are not the same numbers as anchorIndex
			// values. This button uses 0 and the canvas-sizes button 9. The top anchor row uses
			// 10, 11 and 12, the content buttons 1 and 2, the middle row 3 to 5 and the bottom row
			// 6 to 8.
			aspectLockButton.setOnClickListener(new ToolbarClickListener(this, 0));

			// Canvas sizes button
			RippleLayout openCanvasListButton = new RippleLayout(activity);
			openCanvasListButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			openCanvasListButton.setImage(R.drawable.ic_down);
			Utils.setTooltip(openCanvasListButton, R.string.tooltip_canvas_sizes);
			openCanvasListButton.setBackgroundColor(MainMenuDialog.dividerColor);
			openCanvasListButton.setOnClickListener(new ToolbarClickListener(this, 9));

			// Bar of size input and aspect ratio button
			LinearLayout sizeInputBar = new LinearLayout(activity);
			sizeInputBar.setGravity(Gravity.CENTER_VERTICAL);
			// The row reads width, lock, height, sizes list, with 10dp blank Views as spacers. The
			// 100dp LinearLayout params passed here replace the 270dp params set on the inputs
			// earlier.
			sizeInputBar.addView(widthInput, new LinearLayout.LayoutParams(Utils.dp(100), ViewGroup.LayoutParams.WRAP_CONTENT));
			sizeInputBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			sizeInputBar.addView(aspectLockButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			sizeInputBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			sizeInputBar.addView(heightInput, new LinearLayout.LayoutParams(Utils.dp(100), ViewGroup.LayoutParams.WRAP_CONTENT));
			sizeInputBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			sizeInputBar.addView(openCanvasListButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Drawing anchor
			TextView locationView = new TextView(activity);
			locationView.setTextColor(MainMenuDialog.textColor);
			locationView.setTextSize(MainMenuDialog.mediumTextSize);
			locationView.setText(R.string.resize_drawing_location);

			// Anchor buttons bars
			topLeftAnchorButton = new RippleLayout(activity);
			topLeftAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			topLeftAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(topLeftAnchorButton, R.string.tooltip_anchor_top_left);
			// The top row holds the three top anchors followed by the two content buttons, so the
			// content buttons sit beside the grid rather than in a row of their own.
			topLeftAnchorButton.setOnClickListener(new ToolbarClickListener(this, 10));
			topAnchorButton = new RippleLayout(activity);
			topAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			topAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(topAnchorButton, R.string.tooltip_anchor_top);
			topAnchorButton.setOnClickListener(new ToolbarClickListener(this, 11));
			topRightAnchorButton = new RippleLayout(activity);
			topRightAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			topRightAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(topRightAnchorButton, R.string.tooltip_anchor_top_right);
			topRightAnchorButton.setOnClickListener(new ToolbarClickListener(this, 12));
			resizeContentButton = new RippleLayout(activity);
			resizeContentButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			resizeContentButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(resizeContentButton, R.string.tooltip_resize_content);
			resizeContentButton.setOnClickListener(new ToolbarClickListener(this, 1));
			resizeFilteredButton = new RippleLayout(activity);
			resizeFilteredButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			resizeFilteredButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(resizeFilteredButton, R.string.tooltip_resize_filtered);
			resizeFilteredButton.setOnClickListener(new ToolbarClickListener(this, 2));
			LinearLayout topBar = new LinearLayout(activity);
			topBar.setGravity(Gravity.CENTER_VERTICAL);
			topBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(topLeftAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(topAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(topRightAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(resizeContentButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			topBar.addView(resizeFilteredButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			leftAnchorButton = new RippleLayout(activity);
			leftAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			leftAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(leftAnchorButton, R.string.tooltip_anchor_left);
			// The middle row holds anchors 3, 4 and 5. The center button, anchorIndex 4, is the
			// default highlight once the size differs from the original.
			leftAnchorButton.setOnClickListener(new ToolbarClickListener(this, 3));
			centerAnchorButton = new RippleLayout(activity);
			centerAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			centerAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(centerAnchorButton, R.string.tooltip_anchor_center);
			centerAnchorButton.setOnClickListener(new ToolbarClickListener(this, 4));
			rightAnchorButton = new RippleLayout(activity);
			rightAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			rightAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(rightAnchorButton, R.string.tooltip_anchor_right);
			rightAnchorButton.setOnClickListener(new ToolbarClickListener(this, 5));
			LinearLayout middleBar = new LinearLayout(activity);
			middleBar.setGravity(Gravity.CENTER_VERTICAL);
			middleBar.addView(leftAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			middleBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			middleBar.addView(centerAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			middleBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			middleBar.addView(rightAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			bottomLeftAnchorButton = new RippleLayout(activity);
			bottomLeftAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			bottomLeftAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(bottomLeftAnchorButton, R.string.tooltip_anchor_bottom_left);
			bottomLeftAnchorButton.setOnClickListener(new ToolbarClickListener(this, 6));
			bottomAnchorButton = new RippleLayout(activity);
			bottomAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			bottomAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(bottomAnchorButton, R.string.tooltip_anchor_bottom);
			bottomAnchorButton.setOnClickListener(new ToolbarClickListener(this, 7));
			bottomRightAnchorButton = new RippleLayout(activity);
			bottomRightAnchorButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			bottomRightAnchorButton.setImage(R.drawable.ic_help);
			Utils.setTooltip(bottomRightAnchorButton, R.string.tooltip_anchor_bottom_right);
			bottomRightAnchorButton.setOnClickListener(new ToolbarClickListener(this, 8));
			LinearLayout bottomBar = new LinearLayout(activity);
			bottomBar.setGravity(Gravity.CENTER_VERTICAL);
			bottomBar.addView(bottomLeftAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			bottomBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			bottomBar.addView(bottomAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			bottomBar.addView(new View(activity), new LinearLayout.LayoutParams(Utils.dp(10), ViewGroup.LayoutParams.WRAP_CONTENT));
			bottomBar.addView(bottomRightAnchorButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Result info
			TextView resultTextView = new TextView(activity);
			resultTextView.setTextColor(MainMenuDialog.textColor);
			resultTextView.setTextSize(MainMenuDialog.mediumTextSize);
			resultTextView.setText(R.string.resize_result);
			resultView = new TextView(activity);
			resultView.setTextColor(MainMenuDialog.textColor);
			resultView.setTextSize(MainMenuDialog.smallTextSize);
			// Placeholder text only; refreshResult replaces it right after the dialog is shown.
			resultView.setText(R.string.resize_result_no_change);

			// Main view
			LinearLayout mainView = new LinearLayout(activity);
			// Stacks, from top to bottom: old size, new size inputs, location label, the three
			// anchor rows and the result, with 5dp or 10dp blank Views as vertical gaps.
			mainView.setOrientation(LinearLayout.VERTICAL);
			mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mainView.addView(oldSizeView);
			mainView.addView(oldSizeValueView);
			mainView.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(10)));
			mainView.addView(newSizeView);
			mainView.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(5)));
			mainView.addView(sizeInputBar);
			mainView.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(10)));
			mainView.addView(locationView);
			mainView.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(5)));
			mainView.addView(topBar);
			mainView.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(10)));
			mainView.addView(middleBar);
			mainView.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(10)));
			mainView.addView(bottomBar);
			mainView.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dp(10)));
			mainView.addView(resultTextView);
			mainView.addView(resultView);

			// Show the dialog
			dialog = new StyledDialog(activity);
			dialog.setContent(mainView);
			dialog.setPositiveButtonColor(highlightColor);
			// The positive button's listener receives this controller and code 0; the negative
			// button has no listener.
			dialog.setPositiveButton(activity.getString(R.string.resize_do_resize), R.drawable.ic_resize, new DialogActionListener2(this, 0));
			dialog.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
			// This local shadows the StyledDialog field; it is the platform Dialog held in that
			// object's dialog field, and the key listener is attached to it.
			Dialog dialog = this.dialog.dialog;
			// A VolumeKeyHandler built with 0 is attached before show.
			dialog.setOnKeyListener(new VolumeKeyHandler(0));
			dialog.show();
			// Runs after show, so the first result text, highlights and button colour reflect the
			// original size and the current anchorIndex.
			refreshResult();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Refreshes the result preview text based on current width/height/anchor settings.
	 * Also refreshes all anchor arrow icons and aspect link button highlighting.
	 *
	 * @return error message, or null if the input is valid
	 */
	public final String refreshResult() {
		// Needed for calculation
		DrawCore ee = owner.editor;
		Context context = activity;
		try {
			// The targets start at the original values so that, if parsing fails, the highlights
			// and icons below still have sizes to compare. The error message starts as the
			// wrong-input text and is replaced only when the full check completes.
			int targetWidth = originalWidth;
			int targetHeight = originalHeight;
			float targetRatio = aspectRatio;
			String errorMessage = context.getString(R.string.resize_result_wrong_input);

			try {
				// Width is parsed before height. If the width parses but the height does not,
				// targetWidth holds the new value while targetHeight stays at the original, and
				// the preview below uses that mix.
				targetWidth = Integer.parseInt(widthInput.getText().toString());
				targetHeight = Integer.parseInt(heightInput.getText().toString());
				// Float division, so a zero width gives an infinite or NaN ratio rather than an
				// exception.
				targetRatio = (float) targetHeight / targetWidth;

				// Canvas size check
				int sizeErrId = CanvasResizeProvider.getCanvasSizeError(targetWidth, targetHeight);

				// Check RAM limitations
				if (sizeErrId == 0) {
					// Estimate RAM needed for resize operation
					MemoryBudget budget = new MemoryBudget();
					// The memory check runs only when the size rule passed (sizeErrId 0 means no
					// error). The editor's current use is estimated first; the page's resize
					// estimate for the target size and its layer count then goes into a second
					// budget.
					ee.estimateMemory(budget);
					MemoryBudget budgetResult = new MemoryBudget();
					// The page is fetched again on each refresh, so the estimate uses whatever
					// page is current at that moment, while the original size still comes from
					// open time.
					var currentPage = ee.project.getCurrentPage();
					currentPage.estimateResize(budget, budgetResult, targetWidth, targetHeight, currentPage.layers.size());
					// A limit of zero or less skips the check and leaves the input valid.
					// Otherwise, a negative amount left for cache means the resize does not fit,
					// and the RAM message replaces the result.
					if (budgetResult.limit > 0) {
						long availableRam = budgetResult.getAvailableForCache();
						if (availableRam < 0) {
							// Not enough memory for resize operation
							sizeErrId = R.string.canvas_exceeds_ram_budget;
						}
					}
				}

				// An id of zero means no error, so null is returned and the result text takes the
				// valid branch; any other id is looked up as a string. Any exception thrown in
				// this block, not only a parse failure, keeps the wrong-input message.
				errorMessage = (sizeErrId == 0) ? null : context.getString(sizeErrId);
			} catch (Exception e) {
				// Unparsable input keeps the wrong input message
			}

			// Refresh Link button
			aspectLockButton.setBackgroundColor(aspectLocked ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);

			// Refresh anchors (only when resolution is changed)
			boolean resolutionChanged = (targetHeight != originalHeight) || (targetWidth != originalWidth);
			// At most one button is highlighted, the one whose anchorIndex value matches; indexes
			// 9 and 10 light the two content buttons instead of a grid cell.
			topLeftAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 0 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			topAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 1 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			topRightAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 2 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			resizeContentButton.setBackgroundColor(resolutionChanged && anchorIndex == 9 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			resizeFilteredButton.setBackgroundColor(resolutionChanged && anchorIndex == 10 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			leftAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 3 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			centerAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 4 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			rightAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 5 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			bottomLeftAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 6 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			bottomAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 7 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			bottomRightAnchorButton.setBackgroundColor(resolutionChanged && anchorIndex == 8 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
			// Allows 2 pixels of tolerance against the height predicted from targetWidth times
			// aspectRatio. For a 1920x1080 page, 1000x563 predicts (int) 562.5 = 562, which is off
			// by 1, so proportions count as kept; 1000x600 is off by 38 and counts as changed.
			boolean isAspectRatioInvalid = Math.abs((int) (targetWidth * aspectRatio) - targetHeight) > 2;

			// Refresh Content anchor icon (aspect kept or stretched)
			int iconDrawable = 0;
			if (isAspectRatioInvalid) {
				// targetRatio is also height over width, so a lower value means relatively wider.
				// 1000x500 gives 0.5 < 0.5625 and picks the width-stretched icon; 1000x600 gives
				// 0.6 and picks the height-stretched one.
				if (targetRatio < aspectRatio) {
					iconDrawable = R.drawable.ic_cat_stretched_width;
				} else {
					iconDrawable = R.drawable.ic_cat_stretched_height;
				}
			} else {
				iconDrawable = R.drawable.ic_cat;
			}
			// The content button's image is set whether or not the size changed, unlike the anchor
			// icons.
			resizeContentButton.setImage(iconDrawable);

			// Refresh Filtered anchor
			Bitmap filteredBitmap = Utils.decodeResource(context.getResources(), iconDrawable, 9, 9);
			resizeFilteredButton.setImage(filteredBitmap);

			// Refresh Anchors (resolution changed? resize to content/filtered?)
			if (!resolutionChanged || anchorIndex == 9 || anchorIndex == 10) {
				topLeftAnchorButton.setImage(0);
				topAnchorButton.setImage(0);
				topRightAnchorButton.setImage(0);
				leftAnchorButton.setImage(0);
				centerAnchorButton.setImage(0);
				rightAnchorButton.setImage(0);
				bottomLeftAnchorButton.setImage(0);
				bottomAnchorButton.setImage(0);
				bottomRightAnchorButton.setImage(0);
			}
			// Each block puts the cat on the chosen anchor and arrows on the neighbours along the
			// free edges. An arrow points away from the anchor when that dimension grows, back
			// toward it when it shrinks, and is blank when the dimension is unchanged. With anchor
			// 0 and width 1920 to 2500, the top button gets a right arrow.
			if (resolutionChanged && anchorIndex == 0) {
				topLeftAnchorButton.setImage(R.drawable.ic_cat);
				topAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left);
				topRightAnchorButton.setImage(0);
				leftAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
				centerAnchorButton.setImage(0);
				rightAnchorButton.setImage(0);
				bottomLeftAnchorButton.setImage(0);
				bottomAnchorButton.setImage(0);
				bottomRightAnchorButton.setImage(0);
			}
			if (resolutionChanged && anchorIndex == 1) {
				// With the top anchor, width grows on both sides: the left neighbour points left
				// and the right neighbour points right, and shrinking swaps them to point inward.
				topLeftAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);
				topAnchorButton.setImage(R.drawable.ic_cat);
				topRightAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left);
				leftAnchorButton.setImage(0);
				centerAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
				rightAnchorButton.setImage(0);
				bottomLeftAnchorButton.setImage(0);
				bottomAnchorButton.setImage(0);
				bottomRightAnchorButton.setImage(0);
			}
			if (resolutionChanged && anchorIndex == 2) {
				topLeftAnchorButton.setImage(0);
				topAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);
				topRightAnchorButton.setImage(R.drawable.ic_cat);
				leftAnchorButton.setImage(0);
				centerAnchorButton.setImage(0);
				rightAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
				bottomLeftAnchorButton.setImage(0);
				bottomAnchorButton.setImage(0);
				bottomRightAnchorButton.setImage(0);
			}
			if (resolutionChanged && anchorIndex == 3) {
				// Anchor 3 sits on the left edge, so height changes show on the cells above and
				// below it: growing height puts an up arrow above and a down arrow below.
				topLeftAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
				topAnchorButton.setImage(0);
				topRightAnchorButton.setImage(0);
				leftAnchorButton.setImage(R.drawable.ic_cat);
				centerAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left);
				rightAnchorButton.setImage(0);
				bottomLeftAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
				bottomAnchorButton.setImage(0);
				bottomRightAnchorButton.setImage(0);
			}
			// The center anchor shows all four arrows, one per side. For a taller and narrower
			// canvas, the top and bottom arrows point outward while the left and right arrows
			// point inward.
			if (resolutionChanged && anchorIndex == 4) {
				topLeftAnchorButton.setImage(0);
				topAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
				topRightAnchorButton.setImage(0);
				leftAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);
				centerAnchorButton.setImage(R.drawable.ic_cat);
				rightAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left);
				bottomLeftAnchorButton.setImage(0);
				bottomAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
				bottomRightAnchorButton.setImage(0);
			}
			if (resolutionChanged && anchorIndex == 5) {
				topLeftAnchorButton.setImage(0);
				topAnchorButton.setImage(0);
				topRightAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
				leftAnchorButton.setImage(0);
				centerAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);
				rightAnchorButton.setImage(R.drawable.ic_cat);
				bottomLeftAnchorButton.setImage(0);
				bottomAnchorButton.setImage(0);
				bottomRightAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
			}
			if (resolutionChanged && anchorIndex == 6) {
				topLeftAnchorButton.setImage(0);
				topAnchorButton.setImage(0);
				topRightAnchorButton.setImage(0);
				leftAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
				centerAnchorButton.setImage(0);
				rightAnchorButton.setImage(0);
				bottomLeftAnchorButton.setImage(R.drawable.ic_cat);
				bottomAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left);
				bottomRightAnchorButton.setImage(0);
			}
			if (resolutionChanged && anchorIndex == 7) {
				topLeftAnchorButton.setImage(0);
				topAnchorButton.setImage(0);
				topRightAnchorButton.setImage(0);
				leftAnchorButton.setImage(0);
				centerAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
				rightAnchorButton.setImage(0);
				bottomLeftAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);
				bottomAnchorButton.setImage(R.drawable.ic_cat);
				bottomRightAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left);
			}
			// The bottom-right anchor uses the cell above it for height and the cell to its left
			// for width, so growth shows up and left arrows.
			if (resolutionChanged && anchorIndex == 8) {
				topLeftAnchorButton.setImage(0);
				topAnchorButton.setImage(0);
				topRightAnchorButton.setImage(0);
				leftAnchorButton.setImage(0);
				centerAnchorButton.setImage(0);
				rightAnchorButton.setImage((targetHeight == originalHeight) ? 0 : targetHeight > originalHeight ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
				bottomLeftAnchorButton.setImage(0);
				bottomAnchorButton.setImage((targetWidth == originalWidth) ? 0 : targetWidth > originalWidth ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_right);
				bottomRightAnchorButton.setImage(R.drawable.ic_cat);
			}

			// Result text
			String resultText = context.getString(R.string.resize_new_size) + " " + targetWidth + "x" + targetHeight + "    " + String.format(Locale.US, "%.1fMP.", ((targetWidth * (long) targetHeight) / 1000000.0f)) + "\n";

			// With an error, only the size line and the message are shown and the positive button
			// turns warningColor; no width, height or aspect lines are added.
			if (errorMessage != null) {
				// Error found!
				resultText += errorMessage;
				resultView.setText(resultText);
				dialog.setPositiveButtonColor(warningColor);
			} else {
				// Width
				if (targetWidth == originalWidth) resultText += context.getString(R.string.resize_result_width_no_change) + "\n";
				if (targetWidth > originalWidth) {
					if (anchorIndex == 0 || anchorIndex == 3 || anchorIndex == 6) resultText += context.getString(R.string.resize_result_width_expand_right) + "\n";
					if (anchorIndex == 1 || anchorIndex == 4 || anchorIndex == 7) resultText += context.getString(R.string.resize_result_width_expand_right_and_left) + "\n";
					if (anchorIndex == 2 || anchorIndex == 5 || anchorIndex == 8) resultText += context.getString(R.string.resize_result_width_expand_left) + "\n";
					if (anchorIndex == 9 || anchorIndex == 10) resultText += context.getString(R.string.resize_result_width_stretch) + "\n";
				}
				if (targetWidth < originalWidth) {
					if (anchorIndex == 0 || anchorIndex == 3 || anchorIndex == 6) resultText += context.getString(R.string.resize_result_width_cut_right) + "\n";
					if (anchorIndex == 1 || anchorIndex == 4 || anchorIndex == 7) resultText += context.getString(R.string.resize_result_width_cut_right_and_left) + "\n";
					if (anchorIndex == 2 || anchorIndex == 5 || anchorIndex == 8) resultText += context.getString(R.string.resize_result_width_cut_left) + "\n";
					if (anchorIndex == 9 || anchorIndex == 10) resultText += context.getString(R.string.resize_result_width_compress) + "\n";
				}

				// Height
				if (targetHeight == originalHeight) resultText += context.getString(R.string.resize_result_height_no_change) + "\n";
				if (targetHeight > originalHeight) {
					if (anchorIndex == 0 || anchorIndex == 1 || anchorIndex == 2) resultText += context.getString(R.string.resize_result_height_expand_bottom) + "\n";
					if (anchorIndex == 6 || anchorIndex == 7 || anchorIndex == 8) resultText += context.getString(R.string.resize_result_height_expand_top) + "\n";
					if (anchorIndex == 3 || anchorIndex == 4 || anchorIndex == 5) resultText += context.getString(R.string.resize_result_height_expand_top_and_bottom) + "\n";
					if (anchorIndex == 9 || anchorIndex == 10) resultText += context.getString(R.string.resize_result_height_stretch) + "\n";
				}
				if (targetHeight < originalHeight) {
					if (anchorIndex == 0 || anchorIndex == 1 || anchorIndex == 2) resultText += context.getString(R.string.resize_result_height_cut_bottom) + "\n";
					if (anchorIndex == 6 || anchorIndex == 7 || anchorIndex == 8) resultText += context.getString(R.string.resize_result_height_cut_top) + "\n";
					if (anchorIndex == 3 || anchorIndex == 4 || anchorIndex == 5) resultText += context.getString(R.string.resize_result_height_cut_top_and_bottom) + "\n";
					if ((anchorIndex == 9 || anchorIndex == 10)) resultText += context.getString(R.string.resize_result_height_compress) + "\n";
				}

				// Aspect ratio
				if ((anchorIndex == 9 || anchorIndex == 10) && isAspectRatioInvalid) {
					if (targetRatio < aspectRatio) resultText += context.getString(R.string.resize_result_aspect_changed_stretch_width) + "\n";
					if (targetRatio > aspectRatio) resultText += context.getString(R.string.resize_result_aspect_changed_stretch_height) + "\n";
				}

				// Filtering enabled
				if ((anchorIndex == 10)) resultText += context.getString(R.string.resize_result_filtering_enabled);

				// trim drops the newline left after the last appended line.
				resultView.setText(resultText.trim());
				dialog.setPositiveButtonColor(highlightColor);
			}

			// Null means the input passed both the size rule and the memory check; otherwise this
			// is the same message shown in the result panel.
			return errorMessage;
		} catch (Exception e) {
			// An unexpected failure is logged, and its localized message is returned in place of a
			// validation message. One such case is a call made before showResizeDialog has created
			// the views.
			Logger.error(e);
			return e.getLocalizedMessage();
		}
	}
}
