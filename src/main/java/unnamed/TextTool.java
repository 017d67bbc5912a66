/*
 * Places, edits and applies a text box on the active layer of the current page. With no text yet,
 * a pen tap or drag defines the box in image coordinates through startAt or moveTo and then opens
 * the input dialog. Once text exists, onTouchDown moves the box with one finger, scales and
 * rotates it with two, and passes events to the corner handles, the slider panel or the viewport.
 * Geometry is held as center, width, height and a spring-animated rotation, and updateMatrices
 * turns these into the box-to-image matrix that mapping, bounds, clamping and drawing read; call
 * it after viewport.updateMatrix whenever center or rotation change. drawOverlay renders the text
 * preview, drawForeground draws the frame, info label and handles, drawPreview places the slider
 * panel, and applyText copies the current state into a background ApplyTextTask.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text tool: places a text box, lets the user move, resize and rotate it,
 * edit the text, font and styling, and finally applies it to the active layer.
 */
public final class TextTool implements Tool
{
	/**
	 * Tolerance, in radians, for snapping a two-finger rotation to the nearest multiple of 90
	 * degrees; entering this zone also triggers a haptic pulse once.
	 */
	public static final float ROTATION_SNAP = (float) Math.toRadians(3);

	// ── Reference ──────────────────────────────────────────────────────
	public final DrawCore context;
	/**
	 * Vertical step in pixels between info label lines, set by buildInfoLines to the tallest
	 * measured line plus 1dp and read by drawForeground.
	 */
	public float lineHeight;

	// ── Controls ──────────────────────────────────────────────────────
	public final OverlayRenderer panel;
	/**
	 * Its value is re-read from AppSettings on every drawPreview, so the pixel-art or normal
	 * opacity shown always follows the current mode.
	 */
	public final RangeValue opacitySlider;
	/**
	 * Kept so startAt and moveTo can reset its icon to centered alignment and clear its cached
	 * bitmap and worker.
	 */
	public final BitmapJob alignButton;
	/**
	 * Range 0.01 to 0.3; its value is pushed from outlineWidth on each drawPreview.
	 */
	public final RangeValue contourSlider;
	/**
	 * Range -0.18 to 0.18; its value is re-read from AppSettings.getFrameValue on each
	 * drawPreview.
	 */
	public final RangeValue frameSlider;
	/**
	 * Holds textScale as a whole percentage in the range 70 to 170, so the default scale 1.1
	 * starts at 110.
	 */
	public final RangeValue heightSlider;
	/**
	 * Replaced by a new PopupWindow on each showColorPicker call.
	 */
	public PopupWindow colorPopup;

	/**
	 * Reused list returned by getItems; it is cleared on each call and holds references to
	 * dirtyRect and textBounds, not copies, so their later updates show through.
	 */
	public final ArrayList<RectF> hitAreas = new ArrayList<>();

	// ── Cursor / hint ─────────────────────────────────────────────────
	public final HoverTracker crosshair = new HoverTracker();
	/**
	 * Created lazily on the first drawPreview with no text and reused after that.
	 */
	public HintBubble addHint = null;
	/**
	 * Created lazily on the first drawPreview with text and reused after that.
	 */
	public HintBubble moveHint = null;

	// ── Text state ────────────────────────────────────────────────────
	public String text = null;

	// ── Position & size ───────────────────────────────────────────────
	public final TouchPoint center = new TouchPoint();
	/**
	 * Unrotated box size in image pixels; both stay 0 until startAt or moveTo places the box, and
	 * reset zeroes them again.
	 */
	public float width = 0, height = 0;
	/**
	 * clampToBounds does nothing while this is false, and setText centers a new box on screen only
	 * when it is false.
	 */
	public boolean placed = false;

	// ── Style ─────────────────────────────────────────────────────────
	public float textScale = 1.1f;
	/**
	 * Outline thickness as a ratio, clamped at construction to the contour slider range;
	 * getOutlineWidth applies the outline-color alpha check on top.
	 */
	public float outlineWidth = 0;
	/**
	 * Null means not chosen yet; updatePaint, fitsBounds and drawForeground fall back to
	 * Typeface.DEFAULT_BOLD and store it, and reset2 may load the last used font file instead.
	 */
	public Typeface typeface = null;
	/**
	 * The open font list dialog, closed when a font is chosen, imported or deleted.
	 */
	public ExportDialog fontDialog = null;
	/**
	 * Alignment passed to the text fitter; startAt and moveTo reset it to Gravity.CENTER.
	 */
	public int gravity = Gravity.CENTER;

	// ── Transform ─────────────────────────────────────────────────────
	public final SpringAnimation rotation = new SpringAnimation(6500, 50, (float) Math.toRadians(0.02f), (float) Math.toRadians(0.1f));
	/**
	 * During a two-finger gesture this accumulates the raw, unsnapped angle, while rotation itself
	 * may be pulled to a quarter turn; snapping and haptics compare this raw angle with the
	 * nearest multiple of 90 degrees.
	 */
	public float startRotation = 0f;
	/**
	 * Maps box-local coordinates, whose origin is the box center and whose axes follow the rotated
	 * sides, to image coordinates; rebuilt by updateMatrices.
	 */
	public final Matrix rotationMatrix = new Matrix();
	/**
	 * Maps image coordinates back to box-local ones; reset to identity if inversion fails so
	 * mapping still gives a defined result.
	 */
	public final Matrix inverseMatrix = new Matrix();

	// ── Drawing helpers ────────────────────────────────────────────────
	public final Paint paint = new Paint();
	/**
	 * Holds the current layout, text size and line list; updatePaint must run first so its state
	 * matches the current text, size and style.
	 */
	public final TextFitter renderer = new TextFitter();
	/**
	 * Dash on and off lengths in image units, recomputed only when the viewport scale changes.
	 */
	public final float[] dashIntervals = new float[2];
	/**
	 * Cached together with lastScale so a new DashPathEffect is built only after a zoom change,
	 * not on every frame.
	 */
	public DashPathEffect dashEffect = null;
	/**
	 * Scale the cached dash effect was built for; -1 forces a build on the first frame.
	 */
	public float lastScale = -1;

	// ── Reusable scratch buffers (no hot-path allocations) ────────────
	public final float[] pointBuffer = new float[2];
	/**
	 * Shared scratch storage: pointBuffer is written by setText, mapToLocal, moveTo,
	 * buildInfoLines and onTouchDown, and cornerBuffer by startAt, updateBounds and clampToBounds,
	 * so a caller must read the results before any of these runs again.
	 */
	public final float[] cornerBuffer = new float[8];
	/**
	 * Returned by getExpandedRect and overwritten by its next call.
	 */
	public final RectF tmpRect = new RectF();
	/**
	 * Inset copy of the frame or touch-area rectangle drawn in drawForeground.
	 */
	public final RectF strokeRect = new RectF();
	/**
	 * Returned by getHandleRect and overwritten by its next call.
	 */
	public final RectF localBounds = new RectF();
	/**
	 * Screen-space bounds of the handle rectangle, rounded outward to whole pixels by
	 * updateBounds.
	 */
	public final RectF dirtyRect = new RectF();

	// ── Info overlay text ─────────────────────────────────────────────
	public final RectF textRect = new RectF();
	/**
	 * Places the info label at the box corner on screen and rotates it with the box and the
	 * viewport.
	 */
	public final Matrix textMatrix = new Matrix();
	/**
	 * Screen-space bounds of the info label, padded by 1dp and reported as a hit area in getItems.
	 */
	public final RectF textBounds = new RectF();
	/**
	 * Integer scratch rectangle for Paint.getTextBounds while measuring label lines.
	 */
	public final Rect textBoundsInt = new Rect();

	// ── Touch state ───────────────────────────────────────────────────
	public final TouchPoint tmpPoint = new TouchPoint();
	/**
	 * True while the current gesture may still be a tap: set on a pen down, cleared once the
	 * pointer moves more than 5dp from downPoint, on a second finger, or at the end of the
	 * gesture.
	 */
	public boolean touchOnText = false;
	/**
	 * Screen point that taps and single-finger pans are measured from; during two-finger gestures
	 * it becomes the midpoint of the fingers.
	 */
	public final TouchPoint downPoint = new TouchPoint(0, 0);
	/**
	 * Box center at the start of the current move, so each move event sets the center from this
	 * snapshot plus the total drag instead of adding small steps.
	 */
	public final TouchPoint startPoint = new TouchPoint(0, 0);
	/**
	 * Screen drag from downPoint converted to an image-space vector.
	 */
	public final TouchPoint delta = new TouchPoint();
	/**
	 * Image-space point where a placement drag began; moveTo spans the box from here.
	 */
	public final TouchPoint touchStart = new TouchPoint();
	/**
	 * True while a placement drag is sizing a new box; drawForeground then draws the frame even
	 * before any text exists.
	 */
	public boolean dragging = false;
	/**
	 * Offset from the two-finger midpoint to the box center in image units, recorded when the
	 * second finger lands.
	 */
	public final TouchPoint deltaCache = new TouchPoint();
	/**
	 * Finger distance, finger angle, box size and rotation captured when the second finger lands;
	 * each pinch move event scales and rotates relative to these.
	 */
	public float startDistance = 0;
	public float startAngle = 0;
	public float startWidth = 0;
	public float startHeight = 0;
	public float startRotationAngle = 0;

	// ── Resize handles ────────────────────────────────────────────────
	public final TransformHandle topLeftHandle = new TransformHandle(this, -1, -1);
	/**
	 * The two sign arguments give each handle's corner direction in box-local coordinates, -1 for
	 * left or top and 1 for right or bottom.
	 */
	public final TransformHandle topRightHandle = new TransformHandle(this, 1, -1);
	public final TransformHandle bottomLeftHandle = new TransformHandle(this, -1, 1);
	public final TransformHandle bottomRightHandle = new TransformHandle(this, 1, 1);
	/**
	 * True while a gesture that began outside the box is being passed to the viewport for panning;
	 * cleared on up or cancel.
	 */
	public boolean handleDragging = false;

	// ── Misc ──────────────────────────────────────────────────────────
	public Tool nextTool = null;
	/**
	 * Started on a pen down when long press is enabled; the field is set to null once the pointer
	 * moves more than 10dp or the gesture ends.
	 */
	public Thread longPressThread = null;
	/**
	 * Pointer count of the last placement event, reset to 0 when the gesture ends.
	 */
	public float pointerCount = 0;
	/**
	 * Screen position of the placement down event; its distance to lastTouch decides whether the
	 * long-press reference is dropped.
	 */
	public final TouchPoint downTouch = new TouchPoint();
	public final TouchPoint lastTouch = new TouchPoint();


	// ═══════════════════════════════════════════════════════════════════
	//  Construction
	// ═══════════════════════════════════════════════════════════════════

	public TextTool(DrawCore ctx)
	{
		// The panel draws on the shared view, and its owner is set so it can reach the drawing
		// core.
		this.context = ctx;
		this.panel = new OverlayRenderer(ctx.view);
		this.panel.owner = ctx;

		// Action buttons
		panel.addButtonFromRes(R.drawable.ic_delete_red, R.string.delete, new EditorAction(this, 5), true);
		// Each button passes its own code to EditorAction, which then decides what happens.
		alignButton = panel.addButtonFromRes(R.drawable.ic_text_align_center, R.string.text_input_alignment_hint, new EditorAction(this, 9), true);
		panel.addButtonFromRes(R.drawable.ic_text_frame, R.string.text_input_frame_hint, new EditorAction(this, 10), true);
		panel.addButtonFromRes(R.drawable.ic_text_outline, R.string.outline, new EditorAction(this, 11), true);
		panel.addButtonFromRes(R.drawable.ic_text_font, R.string.text_input_font_hint, new EditorAction(this, 0), true);
		panel.addButtonFromRes(R.drawable.ic_copy, R.string.insert_copy, new EditorAction(this, 1), true);
		panel.addButtonFromRes(R.drawable.ic_check2_green, R.string.apply, new EditorAction(this, 2), true);

		// Sliders
		PanScaleTool viewport = ctx.viewport;
		// Same callback for both listener slots; the start value uses the pixel-art opacity when
		// the viewport is in pixel-art mode.
		opacitySlider = panel.addSlider(R.drawable.ic_opacity, viewport != null && viewport.isPixelArtMode() ? AppSettings.getPixelOpacity() : AppSettings.getOpacity(), 0, 255, new EditorAction(this, 3), new EditorAction(this, 3), true);

		SharedPreferences prefs = AppSettings.prefs;
		float contourRatio;
		// Without loaded preferences the outline ratio falls back to 0.1 and a message is logged.
		if (prefs == null)
		{
			Logger.log("getTextContourRatio: prefs is NULL, can't load. Initialize Data first.");
			contourRatio = 0.1f;
		}
		else
		{
			// Keeps a stored ratio inside the slider range: 0.5 becomes 0.3 and 0.001 becomes
			// 0.01.
			contourRatio = Math.max(0.01f, Math.min(0.3f, prefs.getFloat("TextContourRatio", 0.1f)));
		}
		// outlineWidth starts from the same value the contour slider shows.
		outlineWidth = contourRatio;
		contourSlider = panel.addSlider(R.drawable.ic_text_outline, contourRatio, 0.01f, 0.3f, new EditorAction(this, 6), new EditorAction(this, 6), true);

		frameSlider = panel.addSlider(R.drawable.ic_text_frame, AppSettings.getFrameValue(), -0.18f, 0.18f, new EditorAction(this, 7), new EditorAction(this, 7), true);

		// The percentage is truncated to an int, so 1.1 gives 110.
		heightSlider = panel.addSlider(R.drawable.ic_height, (int) (textScale * 100), 70, 170, new EditorAction(this, 8), new EditorAction(this, 8), true);
	}

	// ═══════════════════════════════════════════════════════════════════
	//  Helpers
	// ═══════════════════════════════════════════════════════════════════

	/**
	 * Set text content and position on the canvas.
	 */
	public final void setText(String textContent)
	{
		this.text = textContent;
		DrawCore ctx = this.context;
		// Only a box that was never placed is put in the screen center; an existing box keeps its
		// position and size.
		if (!this.placed)
		{
			// We start text in the center of the screen
			float[] pos = pointBuffer;
			// Screen center of the view, which the next steps turn into image coordinates.
			pos[0] = ctx.view.getWidth() / 2f;
			pos[1] = ctx.view.getHeight() / 2f;

			// Refreshes the viewport matrices first so the inverse matches the current pan, zoom
			// and rotation.
			ctx.viewport.updateMatrix();
			ctx.viewport.inverseMatrix.mapPoints(pos);

			this.startAt(pos[0], pos[1]);
		}
		// Switches to this tool by name, which also makes the new text visible in the editor.
		ctx.setInstrumentByName("text");
	}

	/**
	 * Position the text box centered at the given position.
	 */
	public final void startAt(float posX, float posY)
	{
		DrawCore ctx = this.context;
		// The viewport inverse is read below, so it must be current.
		ctx.viewport.updateMatrix();

		// Both default sizes come from the view width: on a 1080-pixel-wide view the box starts
		// 360 by 180 screen pixels.
		float defaultWidth = (ctx.view.getWidth()) / 3.0f;
		float defaultHeight = (ctx.view.getWidth()) / 6.0f;

		// Map the default size vectors into image coordinates
		float[] pts = cornerBuffer;
		pts[0] = defaultWidth;
		pts[1] = 0;
		pts[2] = 0;
		pts[3] = defaultHeight;
		// mapVectors ignores translation, so only zoom and rotation apply; the vector lengths give
		// the size in image pixels, such as 180 by 90 at zoom 2 for the 360 by 180 example.
		ctx.viewport.inverseMatrix.mapVectors(pts, 0, pts, 0, 2);

		this.width = (float) Math.sqrt(pts[0] * pts[0] + pts[1] * pts[1]);
		this.height = (float) Math.sqrt(pts[2] * pts[2] + pts[3] * pts[3]);

		this.center.x = posX;
		this.center.y = posY;
		this.gravity = Gravity.CENTER;
		// Resets the alignment icon along with gravity; clearing worker and bitmap makes the
		// button render the centered icon again.
		this.alignButton.id = R.drawable.ic_text_align_center;
		this.alignButton.worker = null;
		this.alignButton.bitmap = null;
		this.startRotation = 0;
		// snapTo sets the angle to zero at once, with no spring animation left running.
		this.rotation.snapTo(0f);
		// placed must be true before clampToBounds, which skips boxes that are not placed.
		this.placed = true;
		this.clampToBounds();
	}

	/**
	 * Check whether the current text fits into the given bounding box.
	 * Uses {@link TextFitter#layoutFits} for text wrapping.
	 */
	public final boolean fitsBounds(float boundsWidth, float boundsHeight)
	{
		// Empty or blank text always counts as fitting, so a box holding only spaces can shrink
		// freely during a pinch.
		if (this.text == null || this.text.trim().length() == 0)
			return true;
		Typeface tf = this.typeface;
		if (tf == null)
		{
			tf = Typeface.DEFAULT_BOLD;
			this.typeface = tf;
		}
		String trimmed = this.text.trim();
		// Non-blank text never fits in a zero or negative box.
		if (trimmed.length() != 0 && !(boundsWidth <= 0f) && !(boundsHeight <= 0f))
		{
			// The font is set on the fitter's paint before asking layoutFits, so the fit check
			// measures with the chosen typeface.
			renderer.paint.setTypeface(tf);
			return renderer.layoutFits(trimmed, 5f, Math.max(0f, boundsWidth), Math.max(0f, boundsHeight), this.textScale, null);
		}
		return false;
	}

	/**
	 * Check if the text-box is smaller than a threshold on screen.
	 */
	public final boolean isSmall()
	{
		// True if either side is under 200dp on screen: a 300-pixel-wide box at zoom 0.5 is 150
		// screen pixels wide and counts as small on a density-1 display.
		float threshold = Utils.dp(200);
		float scale = this.context.viewport.scale;
		return this.width * scale < threshold || this.height * scale < threshold;
	}

	/**
	 * Check if current point is near the touch-down point (within 5dp).
	 */
	public final boolean isNearDownPoint(float touchX, float touchY)
	{
		float dx = touchX - this.downPoint.x;
		float dy = touchY - this.downPoint.y;
		float threshold = Utils.dp(5);
		// Compares squared distances so no square root is needed; the 5dp radius is measured in
		// screen pixels.
		return dx * dx + dy * dy < threshold * threshold;
	}

	/**
	 * Reset the text tool state.
	 */
	public final void reset()
	{
		// Clears handle state and box geometry, so the next pen input starts a new placement.
		this.topLeftHandle.reset();
		this.topRightHandle.reset();
		this.bottomLeftHandle.reset();
		this.bottomRightHandle.reset();
		this.center.reset();
		this.width = 0;
		this.height = 0;
		this.placed = false;
		this.text = null;

		DrawCore ctx = this.context;
		ctx.invalidateView();

		// Restore the previous instrument, if any
		Tool prev = this.nextTool;
		if (prev != null)
		{
			ctx.setInstrument(prev);
			this.nextTool = null;
		}
	}

	/**
	 * Show the input dialog to enter/edit text and apply.
	 */
	public final void showInputDialog()
	{
		DrawCore ctx = this.context;
		// Does nothing without a project, a current page or an activity to host the dialog.
		if (ctx == null) return;
		Project project = ctx.project;
		if (project == null) return;
		if (project.getCurrentPage() == null) return;
		if (ctx.activity == null) return;

		try
		{
			// Character counter label
			TextView charCounter = new TextView(ctx.activity);
			charCounter.setTextColor(Color.argb(90, 255, 255, 255));
			// Placeholder value; the real count is written once the field holds the current text.
			charCounter.setText("0 / 2000");
			charCounter.setGravity(Gravity.RIGHT);
			charCounter.setTextSize(MainMenuDialog.smallTextSize);
			EditText inputField = new EditText(ctx.activity);
			inputField.setTextColor(MainMenuDialog.textColor);
			ViewGroup.LayoutParams inputLp = new ViewGroup.LayoutParams(Utils.dp(270), ViewGroup.LayoutParams.WRAP_CONTENT);
			inputField.setLayoutParams(inputLp);
			inputField.setBackgroundColor(Color.argb(255, 50, 50, 50));
			inputField.setText(this.text);
			inputField.setHint(R.string.enter_text_here);
			// The 2000-character limit matches the maximum shown in the counter.
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(2000);
			InputFilter[] filters = {lengthFilter};
			inputField.setFilters(filters);

			// History list
			LinearLayout historyLayout = new LinearLayout(ctx.activity);
			historyLayout.setOrientation(LinearLayout.VERTICAL);
			ScrollView historyScroll = new ScrollView(ctx.activity);
			ViewGroup.LayoutParams scrollLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			historyScroll.setLayoutParams(scrollLp);
			historyScroll.addView(historyLayout);
			// The watcher is given the counter, the field and both history views.
			TextWatcher textWatcher = new CounterTextWatcher(this, charCounter, inputField, historyLayout, historyScroll);
			inputField.addTextChangedListener(textWatcher);
			inputField.setFocusable(true);
			// Sets the counter from the existing text, since setText ran before the watcher was
			// attached and did not trigger it.
			String counterText = inputField.length() + " / 2000";
			charCounter.setText(counterText);
			// The history list is first filtered by whatever text the box already holds.
			fillHistory(inputField, historyLayout, historyScroll);

			// Main dialog layout
			LinearLayout dialogLayout = new LinearLayout(ctx.activity);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.addView(inputField);
			dialogLayout.addView(charCounter);
			dialogLayout.addView(historyScroll);
			StyledDialog styledDialog = new StyledDialog(ctx.activity);
			styledDialog.setTitleRes(R.string.instrumentText);
			styledDialog.setContent(dialogLayout);
			styledDialog.setPositiveButtonColor(Color.argb(60, 100, 255, 100));
			// Apply hands the field to DialogClickListener2 with code 4; cancel has no listener.
			DialogClickListener2 positiveClick = new DialogClickListener2(this, inputField, 4);
			styledDialog.setPositiveButtonRes(R.string.apply, R.drawable.ic_edit, positiveClick);
			styledDialog.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
			Dialog androidDialog = styledDialog.dialog;
			// Square-corner mode draws sharp corners; otherwise corners are rounded by 10dp.
			float cornerRadius = AppSettings.isSquareCorners() ? 0f : Utils.dp(10);
			float borderWidth = Utils.dp(1);
			RoundRectShape bgShape = new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
			ShapeDrawable bgDrawable = new ShapeDrawable(bgShape);
			bgDrawable.getPaint().setColor(Color.BLACK);
			RoundRectShape borderShape = new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
			ShapeDrawable borderDrawable = new ShapeDrawable(borderShape);
			borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
			borderDrawable.getPaint().setStrokeWidth(borderWidth);
			borderDrawable.getPaint().setColor(Color.argb(50, 255, 255, 255));
			// Black rounded fill with a 1dp translucent white border stroked on top.
			LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[]{bgDrawable, borderDrawable});
			Window window = androidDialog.getWindow();
			// The window can be null, so the custom background is applied only when it exists.
			if (window != null) window.setBackgroundDrawable(backgroundDrawable);
			androidDialog.setOnKeyListener(new VolumeKeyHandler(3));
			androidDialog.show();
			// Shows the keyboard after the dialog so the field can take focus straight away.
			Utils.showKeyboard(inputField, false);
		}
		catch (Exception e)
		{
			// Any failure while building the dialog is logged and the editor keeps running.
			Logger.error(e);
		}
	}

	/**
	 * Open a dialog to change font
	 */
	public final void showFontPicker()
	{
		try
		{
			JobDialog progress = new JobDialog(R.string.searching_fonts, context.activity);
			// The progress dialog is shown before the font search starts on a background thread,
			// which gets the dialog and code 25.
			progress.show();
			new Thread(new DispatchTask2(this, progress, 25)).start();
		}
		catch (Exception | OutOfMemoryError e)
		{
			// OutOfMemoryError is caught as well, so a failed font search is only logged.
			Logger.error(e);
		}
	}

	/**
	 * Show the color palette popup next to the slider panel.
	 */
	public final void showColorPicker(ViewEventListener callback, SliderHandler handler)
	{
		DrawCore ctx = this.context;
		try
		{
			OverlayRenderer panel = this.panel;
			// Refreshes the panel layout first so panelPos and the content size describe where it
			// is drawn now.
			panel.updateLayout();
			RectF bounds = new RectF();
			float left = panel.panelPos.x;
			float top = panel.panelPos.y;
			bounds.set(left, top, panel.contentWidth() + left, panel.contentHeight() + panel.panelPos.y);
			// The popup opens 70dp left of and 30dp below the panel's top-left corner.
			int popupX = (int) bounds.left - Utils.dp(70);
			int popupY = (int) bounds.top + Utils.dp(30);

			RippleLayout transparentButton = new RippleLayout(ctx.activity);
			transparentButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			transparentButton.setImage(R.drawable.ic_grid_type_off);
			Utils.setTooltip(transparentButton, R.string.tooltip_transparent_color);
			transparentButton.setOnClickListener(new ClickActionListener(this, callback, transparentButton));
			transparentButton.setVisibility(View.VISIBLE);
			transparentButton.setEnabled(true);

			PaletteView palette = new PaletteView(ctx.activity, 1, AppSettings.getBrushPalette(), 3, new DialogActionListener(this, callback), handler, null);
			palette.getPalette_layout().setGravity(Gravity.CENTER_VERTICAL);
			// Index 0 puts the transparent-color button before the palette swatches.
			palette.getPalette_layout().addView(transparentButton, 0);
			// 350 by 110dp and focusable, so it takes input until it is dismissed.
			colorPopup = new PopupWindow(palette, Utils.dp(350), Utils.dp(110), true);

			float cornerRadius = AppSettings.isSquareCorners() ? 0f : Utils.dp(10);
			float borderWidth = Utils.dp(1);
			ShapeDrawable bgDrawable = new ShapeDrawable(new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
			bgDrawable.getPaint().setColor(Utils.withAlphaFraction(0.1f, MainMenuDialog.scrimColor));
			ShapeDrawable borderDrawable = new ShapeDrawable(new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
			borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
			borderDrawable.getPaint().setStrokeWidth(borderWidth);
			borderDrawable.getPaint().setColor(Color.argb(50, 255, 255, 255));
			LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[]{bgDrawable, borderDrawable});
			colorPopup.setBackgroundDrawable(backgroundDrawable);
			// With a background drawable set, touches outside the popup dismiss it.
			colorPopup.setOutsideTouchable(true);
			colorPopup.setAnimationStyle(android.R.style.Animation_Dialog);
			colorPopup.setFocusable(true);
			// Popup elevation needs API 21 or later, so older versions skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				ViewUtils.setPopupElevation(colorPopup);
			}
			colorPopup.showAtLocation(ctx.view, Gravity.NO_GRAVITY, popupX, popupY);
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}

	/**
	 * Fill the text history list of the input dialog.
	 */
	public final void fillHistory(final EditText textInput, final LinearLayout historyContainer, final ScrollView historyScroll)
	{
		// Removes old rows first so each call rebuilds the list from the current filter.
		historyContainer.removeAllViews();
		DrawCore ctx = this.context;
		// Without a project there is no history, so the list is hidden.
		if (ctx.project == null)
		{
			historyScroll.setVisibility(View.GONE);
			return;
		}

		String currentText = textInput.getText().toString();
		String filterLower = currentText.toLowerCase(Locale.getDefault());
		List<TextItem> historyItems = ctx.project.textHistoryItems;

		int matchCount = 0;
		for (int i = 0; i < historyItems.size(); i++)
		{
			TextItem item = historyItems.get(i);
			String itemText = item.text;
			// The entry equal to the current field text is left out, since choosing it would
			// change nothing.
			if (!itemText.equals(currentText))
			{
				boolean includeItem;
				// Case-insensitive substring match; an empty field shows every entry.
				if (filterLower.length() > 0)
					includeItem = itemText.toLowerCase(Locale.getDefault()).contains(filterLower);
				else includeItem = true;

				if (includeItem)
				{
					// Line breaks become spaces and long entries are cut to 60 characters plus an
					// ellipsis, so a 75-character entry shows its first 60 characters followed by
					// the ellipsis.
					String displayText = itemText.replace('\n', ' ');
					if (displayText.length() > 60)
						displayText = displayText.substring(0, 60) + "\u2026";

					TextView tv = new TextView(ctx.activity);
					tv.setText(displayText);
					tv.setTextColor(MainMenuDialog.textColor);
					tv.setTextSize(MainMenuDialog.mediumTextSize);
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					tv.setPadding(Utils.dp(0), Utils.dp(6), Utils.dp(10), Utils.dp(6));

					RippleLayout deleteBtn = new RippleLayout(ctx.activity);
					deleteBtn.setImage(R.drawable.ic_delete);
					deleteBtn.setContentDescription(ctx.activity.getString(R.string.delete));
					Utils.setTooltip(deleteBtn, R.string.tooltip_delete_text_history);
					deleteBtn.setPadding(Utils.dp(6), Utils.dp(6), Utils.dp(6), Utils.dp(6));
					// The delete button gets the entry text and the views it needs to rebuild this
					// list.
					deleteBtn.setOnClickListener(new ProjectRemoveListener(this, itemText, textInput, historyContainer, historyScroll));

					LinearLayout row = new LinearLayout(ctx.activity);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setPadding(Utils.dp(0), Utils.dp(2), Utils.dp(0), Utils.dp(2));
					row.setBackgroundResource(R.drawable.highlighting_background);
					// Tapping a row hands the entry text and the field to ClickHandler with code
					// 11.
					row.setOnClickListener(new ClickHandler(textInput, itemText, 11));
					// Zero width with weight 1 lets the text take all space left of the 24dp
					// delete icon.
					row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
					LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Utils.dp(24), Utils.dp(24));
					row.addView(deleteBtn, iconLp);

					LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					historyContainer.addView(row, rowLp);

					View separator = new View(ctx.activity);
					separator.setBackgroundColor(MainMenuDialog.highlightColor);
					LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp(1));
					historyContainer.addView(separator, sepLp);

					matchCount++;
				}
			}
		}

		// The list is hidden when nothing matches.
		historyScroll.setVisibility(matchCount == 0 ? View.GONE : View.VISIBLE);
		ViewGroup.LayoutParams scrollLp = historyScroll.getLayoutParams();
		float rowPx = Utils.dp(33);
		// Height grows by 33dp per match but stops at 4.5 rows, so 2 matches give 66dp and 10
		// matches give 148dp after truncation on a density-1 display.
		scrollLp.height = (int) (Math.min(matchCount, 4.5f) * rowPx);
		historyScroll.setLayoutParams(scrollLp);
	}

	/**
	 * Transform screen point to local text box coordinates.
	 */
	public final void mapToLocal(float screenX, float screenY, TouchPoint result)
	{
		float[] pts = pointBuffer;
		pts[0] = screenX;
		pts[1] = screenY;

		DrawCore ctx = this.context;
		ctx.viewport.updateMatrix();
		// First step maps screen to image coordinates through the viewport inverse.
		ctx.viewport.inverseMatrix.mapPoints(pts);

		// Second step maps image to box-local coordinates, so the rotation matrices must be
		// rebuilt from the current center and rotation first.
		this.updateMatrices();
		this.inverseMatrix.mapPoints(pts);
		result.x = pts[0];
		result.y = pts[1];
	}

	/**
	 * Get the local rect expanded by padding around the text center.
	 */
	public final RectF getExpandedRect(float padding)
	{
		// Centered on the local origin: width 100, height 40 and padding 2 give (-52, -22, 52,
		// 22).
		float hw = this.width / 2f + padding;
		float hh = this.height / 2f + padding;
		RectF r = tmpRect;
		r.set(-hw, -hh, hw, hh);
		return r;
	}

	/**
	 * Span the text box between the drag start and the given touch point.
	 */
	public final void moveTo(float touchX, float touchY)
	{
		float[] pts = pointBuffer;
		pts[0] = touchX;
		pts[1] = touchY;

		DrawCore ctx = this.context;
		ctx.viewport.updateMatrix();
		// The drag end is taken into image space so it can be compared with touchStart.
		ctx.viewport.inverseMatrix.mapPoints(pts);

		float endX = pts[0];
		float endY = pts[1];

		// The box spans from the drag start to the current point whatever the drag direction:
		// start (10, 10) and end (110, 60) give center (60, 35) and size 100 by 50.
		float cx = (this.touchStart.x + endX) / 2f;
		float cy = (this.touchStart.y + endY) / 2f;
		this.center.x = cx;
		this.center.y = cy;
		// Keeps each side at least 24dp on screen, so a tiny drag still yields a usable box.
		float minSize = Utils.dp(24) / ctx.viewport.scale;
		this.width = Math.max(minSize, Math.abs(endX - this.touchStart.x));
		this.height = Math.max(minSize, Math.abs(endY - this.touchStart.y));
		this.gravity = Gravity.CENTER;
		this.alignButton.id = R.drawable.ic_text_align_center;
		this.alignButton.worker = null;
		this.alignButton.bitmap = null;
		// A newly sized box always starts unrotated and center-aligned.
		this.startRotation = 0;
		this.rotation.snapTo(0f);
		this.placed = true;
		// Runs after placed is set, since clamping skips boxes that are not placed.
		this.clampToBounds();
	}

	/**
	 * Build the info overlay lines (size, font size, outline, rotation).
	 */
	public final String[] buildInfoLines()
	{
		// Refreshes the text layout first so renderer.textSize reports the current font size.
		this.updatePaint();
		DrawCore ctx = this.context;
		ctx.viewport.updateMatrix();

		this.updateMatrices();

		RectF handle = this.getHandleRect();
		float[] pts = pointBuffer;

		// The label is anchored at the handle rectangle's top-left corner, taken through the box
		// rotation and then the viewport into screen space.
		pts[0] = handle.left;
		pts[1] = handle.top;
		this.rotationMatrix.mapPoints(pts);
		ctx.viewport.imageMatrix.mapPoints(pts);

		// The label turns by the box rotation plus the viewport rotation, so it stays aligned with
		// the box on screen.
		float textRotation = (float) Math.toDegrees(rotation.value + ctx.viewport.rotationAnimator.value);
		this.textMatrix.setRotate(textRotation);
		this.textMatrix.postTranslate(pts[0], pts[1]);

		// Build info text
		String info = String.format(java.util.Locale.US, "%s: %.0fx%.0fpx\n", ctx.activity.getString(R.string.size), this.width, this.height);
		// Locale.US keeps the decimal formatting the same on every device.
		info += String.format(java.util.Locale.US, "%s: %.0fpx\n", ctx.activity.getString(R.string.font_size), renderer.textSize);
		float ow = getOutlineWidth();
		if (ow > 0f)
		{
			// Outline is listed only when the outline color passes the alpha check; the fitter
			// converts the ratio into a stroke width.
			info += String.format(java.util.Locale.US, "%s: %.0f\n", ctx.activity.getString(R.string.outline), renderer.strokeWidth(ow, AppSettings.getOutlineColor()));
		}
		// Rotation is listed only if it is not a whole turn: 0 is hidden and pi/2 shows 90
		// degrees.
		if (this.rotation.value % (2 * (float) Math.PI) != 0)
		{
			info += String.format(java.util.Locale.US, "%s: %.0f\u00B0\n", ctx.activity.getString(R.string.rotation), Math.toDegrees(this.rotation.value));
		}
		// Trimming drops the trailing newline, so split gives no empty last line.
		info = info.trim();

		// Measure text for bounding rect
		float margin = Utils.dp(5);
		// Label offsets: 5dp to the right of the anchor and 10dp above it, matching where
		// drawForeground starts the text.
		float lineH = 0f;
		float offsetXLocal = -Utils.dp(10);
		float textSize = Utils.sp(MainMenuDialog.smallTextSize);

		Paint p = this.paint;
		p.setTextSize(textSize);
		p.setTypeface(Typeface.DEFAULT);
		p.setStyle(Paint.Style.FILL);
		p.setPathEffect(null);

		// Measure each line for bounds
		String[] lines = info.split("\n");
		// Width and height are the maximum over all lines, so the background fits the widest and
		// tallest line.
		float maxW = 0;
		float maxH = 0;
		for (String line : lines)
		{
			int len = line.length();
			Rect rect = textBoundsInt;
			p.getTextBounds(line, 0, len, rect);
			maxW = Math.max(maxW, rect.width());
			maxH = Math.max(maxH, rect.height());
		}

		// Expand text rect for background drawing
		lineH = maxH + Utils.dp(1);
		// The background grows upward from the first baseline, since drawForeground stacks later
		// lines at smaller y values.
		float totalH = lineH * lines.length + 1f;
		RectF bgRect = this.textRect;
		bgRect.set(0, -totalH, maxW, 0);
		// The second argument is a vertical shift of -10dp, matching the first baseline in
		// drawForeground.
		bgRect.offset(margin, offsetXLocal);
		// Negative insets add 7dp padding on every side.
		bgRect.inset(-Utils.dp(7), -Utils.dp(7));
		// The top is moved down by 30% of the text size, and a further 1.5dp for several lines, to
		// take back part of that padding.
		bgRect.top += p.getTextSize() * 0.3f;
		if (lines.length > 1) bgRect.top += Utils.dp(1) * 1.5f;
		bgRect.right += Utils.dp(1);
		RectF textBoundsPadded = this.textBounds;
		// mapRect gives the screen-space axis-aligned bounds of the rotated label, padded by 1dp
		// for use as a hit area.
		this.textMatrix.mapRect(textBoundsPadded, bgRect);
		textBoundsPadded.inset(-Utils.dp(1), -Utils.dp(1));
		this.lineHeight = lineH;
		return lines;
	}

	/**
	 * Update the dirty rect (screen-space bounding box) for invalidation.
	 */
	public final void updateBounds()
	{
		// Depends on current layout, viewport matrices and rotation matrices, so all three are
		// refreshed first.
		this.updatePaint();
		DrawCore ctx = this.context;
		ctx.viewport.updateMatrix();
		this.updateMatrices();

		RectF handle = this.getHandleRect();
		float[] pts = cornerBuffer; // get corners

		// The four corners of the handle rectangle, which spans at least 200dp on screen, in local
		// coordinates.
		pts[0] = handle.left;
		pts[1] = handle.top;
		pts[2] = handle.right;
		pts[3] = handle.top;
		pts[4] = handle.right;
		pts[5] = handle.bottom;
		pts[6] = handle.left;
		pts[7] = handle.bottom;

		// Map to screen space
		this.rotationMatrix.mapPoints(pts);
		// Second step takes the corners from image space to screen space.
		ctx.viewport.imageMatrix.mapPoints(pts);

		// Find bounding box
		float minX = pts[0];
		// A rotated box needs all four corners to find its axis-aligned extent.
		float minY = pts[1];
		float maxX = minX;
		float maxY = minY;
		int i = 2;
		while (i < pts.length)
		{
			minX = Math.min(minX, pts[i]);
			minY = Math.min(minY, pts[i + 1]);
			maxX = Math.max(maxX, pts[i]);
			maxY = Math.max(maxY, pts[i + 1]);
			i += 2;
		}

		// Rounded outward, so 10.3 to 50.2 becomes 10 to 51 and no partly covered pixel is left
		// out.
		float left = (int) Math.floor(minX);
		float top = (int) Math.floor(minY);
		float right = (int) Math.ceil(maxX);
		float bottom = (int) Math.ceil(maxY);
		this.dirtyRect.set(left, top, right, bottom);
	}

	/**
	 * Update the renderer's text layout, font and frame settings.
	 */
	public final void updatePaint()
	{
		Typeface tf = this.typeface;
		if (tf == null)
		{
			tf = Typeface.DEFAULT_BOLD;
			this.typeface = tf;
		}

		float frame = AppSettings.getFrameValue();
		// A fill color with alpha below 10 turns the frame off, the same check applyText uses.
		if (Color.alpha(AppSettings.getFillColor()) < 10) frame = 0f;

		// Hands text, unrotated size, frame, font, scale and alignment to the fitter, which lays
		// out the lines.
		renderer.setContent(this.text, this.width, this.height, frame, tf, this.textScale, this.gravity);
	}

	/**
	 * Update the rotation matrix and its inverse.
	 */
	public final void updateMatrices()
	{
		float degrees = (float) Math.toDegrees(this.rotation.value);
		Matrix m = this.rotationMatrix;
		// Rotate about the origin, then translate to the center, so the local origin lands on the
		// box center.
		m.setRotate(degrees);
		TouchPoint c = this.center;
		m.postTranslate(c.x, c.y);
		Matrix inv = this.inverseMatrix;
		// If inversion fails the inverse becomes identity, so later mappings still return a
		// defined point.
		if (!m.invert(inv))
		{
			inv.reset();
		}
	}

	/**
	 * Get the local rect, enlarged to at least 200dp on screen so that
	 * small text-boxes stay easy to grab.
	 */
	public final RectF getHandleRect()
	{
		// The 200dp screen minimum converted to image units: at zoom 2 a 60 by 300 box gets a grab
		// area of plus or minus 100 by 150.
		float minSize = Utils.dp(200) / this.context.viewport.scale;
		float hw = Math.max(this.width, minSize) / 2f;
		float hh = Math.max(this.height, minSize) / 2f;
		RectF r = this.localBounds;
		r.set(-hw, -hh, hw, hh);
		return r;
	}

	@Override
	public final boolean isActive()
	{
		// Also active when the viewport is the current instrument and is acting for this tool
		// during two-finger navigation.
		DrawCore ctx = this.context;
		if (ctx == null) return false;
		Tool instrument = ctx.activeInstrument;
		if (instrument == this) return true;
		PanScaleTool pst = ctx.viewport;
		return instrument == pst && pst != null && pst.delegateTool == this;
	}

	@Override
	public final void drawPreview(Canvas c)
	{
		String currentText = this.text;
		DrawCore ctx = this.context;
		if (currentText != null && currentText.length() != 0)
		{
			// ── Sync slider values and draw the panel ─────────────────
			OverlayRenderer panel = this.panel;
			// Panel sliders are synced from settings on each frame before drawing.
			if (panel != null)
			{
				// Opacity
				PanScaleTool pst = ctx.viewport;
				if (pst != null && pst.isPixelArtMode())
				{
					this.opacitySlider.currentValue = AppSettings.getPixelOpacity();
				}
				else
				{
					this.opacitySlider.currentValue = AppSettings.getOpacity();
				}

				RangeValue contour = this.contourSlider;
				boolean outlineVisible = Color.alpha(AppSettings.getOutlineColor()) >= 10;
				// The contour slider is flagged animated only when the outline color is visible,
				// and then shows at least its minimum value.
				contour.animated = outlineVisible;
				float w = this.outlineWidth;
				contour.currentValue = outlineVisible ? Math.max(w, contour.minValue) : w;

				RangeValue frame = this.frameSlider;
				boolean frameVisible = Color.alpha(AppSettings.getFillColor()) >= 10;
				// Same alpha check as for the outline, applied to the fill color.
				frame.animated = frameVisible;
				frame.currentValue = AppSettings.getFrameValue();

				this.updatePaint();
				this.alignButton.keepAlive = true;
				// The height slider is flagged animated only when the fitter lays out more than
				// one line.
				this.heightSlider.animated = renderer.lines.length > 1;

				// The panel is centered horizontally below the box's screen bounds, 5dp under
				// them.
				float cw = panel.contentWidth();
				this.updateBounds();
				RectF dr = this.dirtyRect;
				panel.setPanelPos(dr.centerX() - cw / 2f, dr.bottom + Utils.dp(5));
				panel.setViewSize(ctx.view.getWidth(), ctx.view.getHeight());
				// Selection rectangles and this tool's own box and label bounds are passed to the
				// panel as blocked areas.
				panel.clearBlockedRects();
				panel.add(ctx.getSelectionRects());
				panel.add(getItems());
				panel.draw(c);
			}

			// ── Move hint bubble ──────────────────────────────────────
			HintBubble hint = this.moveHint;
			// The moving hint is built once with its text and key, then reused.
			if (hint == null)
			{
				hint = new HintBubble(ctx, ctx.activity.getString(R.string.hint_text_moving), "TEXT_MOVE");
				this.moveHint = hint;
			}
			hint.draw(c);
		}
		else
		{
			// ── Show hint bubble when no text ─────────────────────────
			HintBubble hint = this.addHint;
			// The adding hint is built once with its text and key, then reused.
			if (hint == null)
			{
				hint = new HintBubble(ctx, ctx.activity.getString(R.string.hint_text_adding), "TEXT_ADD");
				this.addHint = hint;
			}
			hint.draw(c);
		}

		// ── Draw cursor crosshair ─────────────────────────────────────
		HoverTracker cursor = this.crosshair;
		Paint p = cursor.paint;
		// The crosshair appears only while the pen has hovered recently.
		if (cursor.isRecentlyHovered())
		{
			// Arms reach 10dp each way: a 3-pixel black line with a 1-pixel white line on top,
			// each end 1 pixel shorter, so it shows on both light and dark pixels.
			float armLength = Utils.dp(20) / 2.0f;
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3.0f);
			p.setColor(Color.BLACK);
			c.drawLine(cursor.x - armLength, cursor.y, cursor.x + armLength, cursor.y, p);
			c.drawLine(cursor.x, cursor.y - armLength, cursor.x, cursor.y + armLength, p);
			p.setStrokeWidth(1.0f);
			p.setColor(Color.WHITE);
			c.drawLine(cursor.x - armLength + 1.0f, cursor.y, cursor.x + armLength - 1.0f, cursor.y, p);
			c.drawLine(cursor.x, cursor.y - armLength + 1.0f, cursor.x, cursor.y + armLength - 1.0f, p);
		}
	}

	@Override
	public final void attachTo(View scrollView)
	{
		// Clears every gesture flag and pointer state, so a gesture interrupted by a tool switch
		// cannot carry into the next one.
		this.panel.reset(scrollView);
		this.dragging = false;
		this.topLeftHandle.reset();
		this.topRightHandle.reset();
		this.bottomLeftHandle.reset();
		this.bottomRightHandle.reset();
		this.handleDragging = false;
		this.touchOnText = false;
		this.longPressThread = null;
		this.pointerCount = 0;
		this.downTouch.reset();
		this.lastTouch.reset();
	}

	@Override
	public final String getDescription()
	{
		return this.context.activity.getString(R.string.instrumentText);
	}

	@Override
	public final boolean onTouchDown(MotionEvent e)
	{
		TouchPoint touch = this.downTouch;
		TouchPoint lastTouch = this.lastTouch;
		try
		{
			// Pen hover events only update the crosshair and request a redraw.
			boolean stylus = Utils.isDrawingInput(e);
			DrawCore ctx = this.context;
			if (stylus)
			{
				this.crosshair.onMotionEvent(e);
				int action = e.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_HOVER_ENTER ||
						action == MotionEvent.ACTION_HOVER_MOVE ||
						action == MotionEvent.ACTION_HOVER_EXIT)
				{
					ctx.invalidateView();
				}
			}
			String currentText = this.text;
			TouchPoint down = this.downPoint;
			float[] pts = this.pointBuffer;

			// Branch: no text → tap or drag to place the text box
			if (currentText == null || currentText.length() == 0)
			{
				// No text yet: the gesture places a new box.
				int action = e.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_DOWN)
				{
					// Only pen input can become a tap that places a box.
					this.touchOnText = stylus;
					down.x = e.getX(0);
					down.y = e.getY(0);
					this.dragging = false;
					// placed stays false until moveTo or startAt forms the box, so clamping has
					// nothing to act on yet.
					this.placed = false;

					// Record start in image coords
					pts[0] = e.getX(0);
					// The down point is stored in image coordinates as the fixed corner for
					// moveTo.
					pts[1] = e.getY(0);
					ctx.viewport.updateMatrix();
					ctx.viewport.inverseMatrix.mapPoints(pts);
					this.touchStart.x = pts[0];
					this.touchStart.y = pts[1];
				}
				else if (action == MotionEvent.ACTION_MOVE)
				{
					// Once the pen moves more than 5dp the gesture is no longer a tap, and each
					// move resizes the box.
					if (this.touchOnText && !this.isNearDownPoint(e.getX(0), e.getY(0)))
					{
						this.touchOnText = false;
					}
					if (!this.touchOnText && stylus && e.getPointerCount() == 1)
					{
						moveTo(e.getX(0), e.getY(0));
						this.dragging = true;
						ctx.invalidateView();
					}
				}
				else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL)
				{
					// A second finger or a cancel stops the placement.
					this.touchOnText = false;
					this.dragging = false;
					this.placed = false;
				}

				// Moving more than 10dp from the down point drops the long-press thread reference.
				this.pointerCount = e.getPointerCount();
				lastTouch.setFrom(e);
				float dist = touch.distanceTo(lastTouch);
				if (dist > (float) Utils.dp(10))
				{
					this.longPressThread = null;
				}

				// Begin long-press detection
				if (action == MotionEvent.ACTION_DOWN && stylus)
				{
					// Long press starts only for a pen down while this tool is the active
					// instrument and long press is enabled.
					touch.setFrom(e);
					if (ctx.activeInstrument == this && AppSettings.isLongPressEnabled())
					{
						this.longPressThread = new Thread(new EditorAction(this, 4));
						this.longPressThread.start();
					}
				}
				// The gesture ended or was cut short, so all pointer and long-press state is
				// cleared.
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN)
				{
					this.pointerCount = 0;
					touch.reset();
					lastTouch.reset();
					this.longPressThread = null;
				}

				// Two fingers: hand over to the viewport for scrolling
				if (e.getPointerCount() > 1 && (Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey()))
				{
					// With multi-touch navigation, a second finger switches to the viewport,
					// passes this event on, and marks the text tool as the viewport's delegate.
					this.dragging = false;
					this.placed = false;
					ctx.setInstrument(ctx.viewport);
					ctx.viewport.onTouchDown(e);
					ctx.viewport.delegateTool = ctx.textTool;
					return true;
				}

				// Non-pen input goes to the viewport
				if (!stylus)
				{
					// Non-pen input only pans the viewport here; the instrument stays this tool.
					this.dragging = false;
					this.placed = false;
					ctx.viewport.onTouchDown(e);
					return true;
				}

				// ACTION_UP: a quick tap places the text box, a drag sizes it
				if (action == MotionEvent.ACTION_UP)
				{
					long duration = e.getEventTime() - e.getDownTime();
					// A tap needs touchOnText, a time under the system tap timeout, and an end
					// within 5dp of the start.
					if (this.touchOnText && duration < ViewConfiguration.getTapTimeout() && this.isNearDownPoint(e.getX(), e.getY()))
					{
						// Quick tap near starting point: place the text box at the tap location
						pts[0] = e.getX();
						pts[1] = e.getY();
						ctx.viewport.updateMatrix();
						ctx.viewport.inverseMatrix.mapPoints(pts);

						// A tap places a box only strictly inside the active layer's bounds; taps
						// on or past an edge are ignored.
						TiledBitmap tiles = ctx.project.getCurrentPage().getActiveLayer().getTiles();
						float px = pts[0];
						if (px < tiles.width)
						{
							float py = pts[1];
							if (py < tiles.height && px > 0 && py > 0)
							{
								this.startAt(px, py);
								this.showInputDialog();
							}
						}
					}
					else if (this.dragging)
					{
						// After a drag the final pointer position sets the size, then the input
						// dialog opens.
						moveTo(e.getX(), e.getY());
						this.dragging = false;
						this.showInputDialog();
					}
					this.touchOnText = false;
				}
				// Every placement event is consumed.
				return true;
			}

			// ── Have text: manipulate existing text-box ──────────────────

			// Forward to panel for button handling
			this.panel.handlePointerEvent(e);
			// Handles get events unless it is a down on a box under 30dp on screen, so a small box
			// cannot start a handle drag, while a drag already begun still gets its moves and ups.
			int action2 = e.getAction() & MotionEvent.ACTION_MASK;
			if (action2 != MotionEvent.ACTION_DOWN || this.isLargeEnough())
			{
				// Short-circuit order: the first handle that claims the event wins and the rest
				// are skipped.
				if (this.topLeftHandle.onTouchEvent(e) || this.topRightHandle.onTouchEvent(e) || this.bottomLeftHandle.onTouchEvent(e) || this.bottomRightHandle.onTouchEvent(e))
				{
					ctx.invalidateView();
					return true;
				}
			}

			// Handle resize/move touch
			int action3 = e.getAction() & MotionEvent.ACTION_MASK;
			TouchPoint startPos = this.startPoint;
			TouchPoint centerPos = this.center;
			TouchPoint tmpPoint = this.tmpPoint;
			if (action3 == MotionEvent.ACTION_DOWN)
			{
				// ── ACTION_DOWN ──────────────────────────────────────
				this.touchOnText = false;
				// The down point in box-local coordinates, tested against the box grown by a 2dp
				// tolerance.
				this.mapToLocal(e.getX(0), e.getY(0), tmpPoint);

				float threshold = Utils.dp(2) / ctx.viewport.scale;
				// Small boxes also accept touches anywhere in their enlarged grab area.
				boolean inHandleRect = this.isSmall() && this.getHandleRect().contains(tmpPoint.x, tmpPoint.y);

				// Touch outside the text box → pan the viewport instead
				if (!this.getExpandedRect(threshold).contains(tmpPoint.x, tmpPoint.y) && !inHandleRect
						&& (Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey())
						&& AppSettings.isOutsideTouchNavigation())
				{
					// A touch outside the box pans the viewport only when both navigation settings
					// allow it; clearing delegateTool keeps the viewport from treating this as
					// text-tool navigation.
					this.handleDragging = true;
					PanScaleTool pst = ctx.viewport;
					pst.delegateTool = null;
					pst.onTouchDown(e);
					return true;
				}

				// Inside the box: start a possible tap or single-finger move from the current
				// center.
				this.handleDragging = false;
				this.touchOnText = true;
				down.x = e.getX(0);
				down.y = e.getY(0);
				startPos.copyFrom(centerPos);
				return true;
			}

			if (this.handleDragging)
			{
				// Once a pan began outside the box, every event goes to the viewport until up or
				// cancel.
				ctx.viewport.onTouchDown(e);
				if (action3 != MotionEvent.ACTION_UP && action3 != MotionEvent.ACTION_CANCEL)
				{
					return true;
				}
				this.handleDragging = false;
				return true;
			}

			SpringAnimation rot = this.rotation;
			if (action3 == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2)
			{
				// ── Two-finger resize/rotate ──────────────────────────
				this.touchOnText = false;
				// Stops any running spring at its current angle and starts the raw angle from
				// there.
				rot.snapTo(this.startRotation = rot.value);

				float dx = e.getX(1) - e.getX(0);
				float dy = e.getY(1) - e.getY(0);
				// Finger distance and angle are the reference for later scale and rotation; the
				// angle is of the vector from the second finger to the first.
				this.startDistance = (float) Math.sqrt(dx * dx + dy * dy);
				this.startWidth = this.width;
				this.startHeight = this.height;
				this.startAngle = (float) Math.atan2(e.getY(0) - e.getY(1), e.getX(0) - e.getX(1));
				this.startRotationAngle = rot.value;

				// Midpoint
				float mx = (e.getX(0) + e.getX(1)) / 2f;
				// The finger midpoint becomes the new reference for translation, and the center is
				// snapshotted.
				float my = (e.getY(0) + e.getY(1)) / 2f;
				down.x = mx;
				down.y = my;
				startPos.copyFrom(centerPos);

				// Midpoint in image coords
				pts[0] = down.x;
				pts[1] = down.y;
				ctx.viewport.updateMatrix();
				ctx.viewport.inverseMatrix.mapPoints(pts);

				// Offset from the midpoint to the center
				this.deltaCache.x = centerPos.x - pts[0];
				// Offset from the midpoint to the center, later scaled and rotated so the box
				// turns around the fingers.
				this.deltaCache.y = centerPos.y - pts[1];
				return true;
			}

			if (action3 != MotionEvent.ACTION_MOVE)
			{
				if (action3 == MotionEvent.ACTION_POINTER_UP && e.getPointerCount() == 2)
				{
					// ── One of two fingers lifted ─────────────────────
					this.touchOnText = false;
					// The count still includes the lifting finger; the other index remains, so
					// lifting index 1 keeps 0 and lifting 0 keeps 1.
					int remaining = Utils.getActionIndex(e) == 1 ? 0 : 1;
					down.x = e.getX(remaining);
					down.y = e.getY(remaining);
					// Re-basing down and start at the current state lets the remaining finger
					// continue moving the box without a jump.
					startPos.copyFrom(centerPos);
					return true;
				}

				if (action3 == MotionEvent.ACTION_UP)
				{
					// ── Finger lifted → possible tap/edit ─────────────
					long duration = e.getEventTime() - e.getDownTime();
					// A tap edits the text only if it was quick, stayed within 5dp, and began
					// inside the box.
					if (duration < ViewConfiguration.getTapTimeout() && this.isNearDownPoint(e.getX(), e.getY()) && this.touchOnText)
					{
						// Check if tap is inside bounds (on text)
						RectF hitArea = this.getExpandedRect(Utils.dp(2) / ctx.viewport.scale);

						// Inside the up point
						this.mapToLocal(e.getX(), e.getY(), tmpPoint);
						// Both the lift point and the down point must lie inside the box grown by
						// 2dp, with both mapped through the current matrices.
						boolean inUp = hitArea.contains(tmpPoint.x, tmpPoint.y);

						// Inside the down point
						this.mapToLocal(down.x, down.y, tmpPoint);
						boolean inDown = hitArea.contains(tmpPoint.x, tmpPoint.y);

						// Only then does the input dialog open.
						if (inUp && inDown) this.showInputDialog();
					}
					this.touchOnText = false;
					this.handleDragging = false;
					return true;
				}
				if (action3 == MotionEvent.ACTION_CANCEL)
				{
					this.touchOnText = false;
					this.handleDragging = false;
					return true;
				}
				return true;
			}

			TouchPoint panDelta = this.delta;
			// Single-finger drag: the center is the snapshot plus the full screen drag mapped to
			// image units, so 100 screen pixels at zoom 2 move it 50 image pixels when the view is
			// not rotated.
			if (e.getPointerCount() == 1)
			{
				// ── Single-finger drag ────────────────────────────────
				if (this.touchOnText && !this.isNearDownPoint(e.getX(0), e.getY(0)))
				{
					this.touchOnText = false;
				}
				// Convert the screen delta to bitmap coordinates
				ctx.viewport.mapVectorToImage(e.getX(0) - down.x, e.getY(0) - down.y, panDelta);

				// Move center
				centerPos.x = startPos.x + panDelta.x;
				// The clamp keeps part of the box on the page after each step.
				centerPos.y = startPos.y + panDelta.y;
				this.clampToBounds();
				ctx.invalidateView();
				return true;
			}
			// Three or more fingers are ignored.
			if (e.getPointerCount() != 2)
			{
				return true;
			}

			this.touchOnText = false;
			// ── Two-finger resize ─────────────────────────────────────
			float dx = e.getX(1) - e.getX(0);
			float dy = e.getY(1) - e.getY(0);
			float newDist = (float) Math.sqrt(dx * dx + dy * dy);
			// Scale factor is the ratio of finger distances, or 1 if the start distance was 0; 200
			// growing to 300 pixels turns a 120 by 60 box into 180 by 90.
			float factor = this.startDistance == 0 ? 1f : newDist / this.startDistance;

			// Calculate new size
			float minSize = Utils.dp(24) / ctx.viewport.scale;
			// Each side stays at least 24dp on screen.
			float newW = Math.max(minSize, this.startWidth * factor);
			float newH = Math.max(minSize, this.startHeight * factor);

			// Shrinking too far: binary search for the smallest scale that still fits
			if (!this.fitsBounds(newW, newH) && this.fitsBounds(this.startWidth, this.startHeight) && factor < 1f)
			{
				// Search only when shrinking makes the text stop fitting but the start size fit;
				// hi always fits, so after 10 halvings the gap from factor 0.5 is about 0.0005 and
				// hi is the smallest fitting scale found.
				float lo = factor;
				float hi = 1f;
				for (int i = 0; i < 10; i++)
				{
					float mid = (lo + hi) / 2f;
					if (this.fitsBounds(Math.max(minSize, this.startWidth * mid), Math.max(minSize, this.startHeight * mid)))
						hi = mid;
					else lo = mid;
				}
				newW = Math.max(minSize, this.startWidth * hi);
				newH = Math.max(minSize, this.startHeight * hi);
				// factor takes the searched value so the center offset below matches the size
				// actually used.
				factor = hi;
			}
			this.width = newW;
			this.height = newH;

			// ── Two-finger translation ────────────────────────────────
			float mx = (e.getX(0) + e.getX(1)) / 2f;
			float my = (e.getY(0) + e.getY(1)) / 2f;
			// Midpoint movement since the second finger landed, in image units.
			ctx.viewport.mapVectorToImage(mx - down.x, my - down.y, panDelta);

			// ── Rotation ──────────────────────────────────────────────
			float currentAngle = (float) Math.atan2(e.getY(0) - e.getY(1), e.getX(0) - e.getX(1));
			// Total angle change since the second finger landed.
			float diff = currentAngle - this.startAngle;

			// Angle change since the last move event
			float baseAngle = diff + this.startRotationAngle - this.startRotation;

			// Normalize to [-PI, PI]
			if (baseAngle > Math.PI) baseAngle -= 2 * (float) Math.PI;
			// Adding startRotationAngle and subtracting the raw angle so far leaves only the step
			// since the last event; this brings a wrap from 179 to -179 degrees, a -358 degree
			// step, back to +2 degrees.
			if (baseAngle < -Math.PI) baseAngle += 2 * (float) Math.PI;

			// Was the rotation already snapped to a multiple of 90°?
			float rotStart = Math.round(this.startRotation / (float) (Math.PI / 2)) * (float) (Math.PI / 2);
			// Whether the raw angle was already in the snap zone, so the haptic pulse fires only
			// on entering it.
			boolean rotStartSnapped = Math.abs(rotStart - this.startRotation) < ROTATION_SNAP;

			// Apply raw rotation then check for 90° snap
			this.startRotation += baseAngle;
			// The spring value moves by the raw step so it follows the fingers before settling on
			// its target.
			rot.value += baseAngle;

			// Within 3 degrees of a quarter turn the target snaps to it: a raw 88.5 degrees aims
			// at 90, while 85 degrees stays at 85.
			float rounded = Math.round(this.startRotation / (float) (Math.PI / 2)) * (float) (Math.PI / 2);
			boolean snapped = Math.abs(rounded - this.startRotation) < ROTATION_SNAP;
			if (snapped && !rotStartSnapped) Utils.performHaptic(ctx.view);

			if (snapped)
			{
				rot.setTarget(rounded);
			}
			else
			{
				rot.setTarget(this.startRotation);
			}

			// Rotate the scaled midpoint-to-center offset around the midpoint
			float rotDelta = rot.value - this.startRotationAngle;
			// Rotation since the gesture began, using the spring value so the box pivots with any
			// snap.
			TouchPoint offset = this.deltaCache;
			float offsetX = offset.x * factor;
			float offsetY = offset.y * factor;
			double cosR = Math.cos(rotDelta);
			double sinR = Math.sin(rotDelta);
			float rotatedX = (float) (cosR * offsetX - sinR * offsetY);
			// The midpoint-to-center offset is scaled and rotated; an offset (10, 0) with factor 2
			// and a quarter turn becomes (0, 20).
			float rotatedY = (float) (offsetY * cosR + sinR * offsetX);

			// Center equals start center plus midpoint movement plus the change in offset, so the
			// box scales and turns about the finger midpoint; the example above moves it by (-10,
			// 20).
			centerPos.x = startPos.x + panDelta.x + rotatedX - offset.x;
			centerPos.y = startPos.y + panDelta.y + rotatedY - offset.y;
			this.clampToBounds();
			ctx.invalidateView();
			return true;
		}
		catch (Exception ex)
		{
			// Errors are logged and the event is still reported as consumed.
			Logger.error(ex);
		}
		return true;
	}

	@Override
	public final boolean onTouchMove(MotionEvent e)
	{
		try
		{
			// The hint bubble for the current state gets the event first; with text, UI input may
			// go on to the panel.
			String currentText = this.text;
			if (currentText != null && currentText.length() != 0)
			{
				HintBubble hint = this.moveHint;
				if (hint != null && hint.onTouch(e)) return true;
				if (Utils.isUiInput(e) && this.panel.handleTouch(e)) return true;
			}
			else
			{
				HintBubble hint = this.addHint;
				if (hint != null && hint.onTouch(e)) return true;
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
		// false when neither the hint nor the panel took the event, and also after a logged error.
		return false;
	}

	@Override
	public final String getName()
	{
		return "text";
	}

	@Override
	public final View createView(int orientation, Context ctx)
	{
		// Size regulator from 1 to 60dp; getter, saver and pixel-mode logo each get their own
		// ToolSizeSetting.
		RegulatorView regulator = new RegulatorView(ctx);
		DrawCore ctrl = this.context;
		FrameRenderer preview = new FrameRenderer(ctrl);
		regulator.setMinValue(1);
		regulator.setMaxValue(Utils.dp(60));
		regulator.setToolResId(R.drawable.menu_brush);
		regulator.setHint(ctx.getString(R.string.diameter));
		ToolSizeSetting sizeSetting = new ToolSizeSetting(this);
		regulator.setGetter(sizeSetting);

		ToolSizeSetting setter = new ToolSizeSetting(this);
		regulator.setSaver(setter);
		regulator.setPreviewDrawer(preview);
		ActionAdapter actionHandler = new ActionAdapter(ctrl);
		regulator.setApplier(actionHandler);
		ToolSizeSetting pixelSetting = new ToolSizeSetting(this);
		regulator.setPixelModeLogoEnabled(pixelSetting);
		regulator.setMinimumWidth(Utils.dp(280));

		// Choose the regulator height
		if (orientation == 2)
		{
			// Orientation value 2 gives a taller regulator, a vertical container and more vertical
			// padding.
			regulator.setMinimumHeight(Utils.dp(54));
		}
		else
		{
			regulator.setMinimumHeight(Utils.dp(44));
		}

		// Build the container layout
		LinearLayout container = new LinearLayout(ctx);
		container.setOrientation(orientation == 2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams regulatorLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		container.addView(regulator, regulatorLp);

		View separator = new View(ctx);
		LinearLayout.LayoutParams separatorLp = new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4));
		container.addView(separator, separatorLp);

		final int vPad;
		if (orientation == 2)
			vPad = Utils.dp(23);
		else vPad = Utils.dp(4);
		container.setPadding(Utils.dp(8), vPad, Utils.dp(8), vPad);
		container.setMinimumWidth(Utils.dp(310));
		return container;
	}

	@Override
	public final void drawOverlay(Canvas canvas)
	{
		// Advances the rotation spring each frame; while it moves, clamping and a new invalidate
		// keep it going until it settles.
		boolean animating = this.rotation.update();
		DrawCore ctx = this.context;
		if (animating)
		{
			this.clampToBounds();
			ctx.view.invalidate();
		}

		String currentText = this.text;
		if (currentText != null && currentText.length() != 0 && ctx != null && ctx.project != null)
		{
			this.updatePaint();

			// Tool opacity scaled by the layer opacity
			PanScaleTool pst = ctx.viewport;
			int opacity = (pst != null && pst.isPixelArtMode()) ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
			// Tool opacity scaled by the layer's percent opacity in integer math: 200 at 50% gives
			// 100.
			int alpha = opacity * ctx.project.getCurrentPage().getActiveLayer().opacity / 100;

			ctx.viewport.updateMatrix();
			this.updateMatrices();

			// Save canvas state
			int saveCount = canvas.save();
			// Draw order: into image space, clip to the page, then into box-local space, where the
			// fitter draws around the origin.
			canvas.concat(ctx.viewport.imageMatrix);
			canvas.clipRect(0, 0, ctx.project.getCurrentPage().getWidth(), ctx.project.getCurrentPage().getHeight());
			canvas.concat(this.rotationMatrix);

			// Set up paint for anti-aliasing
			Paint p = this.paint;
			pst = ctx.viewport;
			if (pst != null && pst.isPixelArtMode())
			{
				p.setAntiAlias(AppSettings.isPixelAntialias());
			}
			else
			{
				p.setAntiAlias(AppSettings.isAntialias());
			}

			// Get colors
			int textColor = AppSettings.getBrushColor();
			int fillColor = AppSettings.getFillColor();
			int outlineColor = AppSettings.getOutlineColor();
			float outline = this.getOutlineWidth();

			// Draw the text on the canvas
			renderer.draw(canvas, p, alpha, textColor, fillColor, outlineColor, outline);
			// Restores the canvas so later overlays are not transformed or clipped.
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	public final void reset2()
	{
		// Runs only while no font is chosen: a stored path naming an existing file is loaded,
		// otherwise the default bold face is used.
		if (this.typeface == null)
		{
			SharedPreferences prefs = AppSettings.prefs;
			String path = "";
			if (prefs == null)
			{
				MenuUtils.logError("prefs is NULL, can't load. Initialize Data first.");
			}
			else
			{
				path = prefs.getString("LastUsedFontPath", "");
			}

			File fontFile = new File(path);
			if (fontFile.exists())
			{
				this.typeface = Typeface.createFromFile(fontFile);
				return;
			}
			this.typeface = Typeface.DEFAULT_BOLD;
		}
	}

	@Override
	public final View.OnClickListener getClickListener()
	{
		return new TextClickListener(this, 0);
	}

	@Override
	public final boolean isSelectable()
	{
		return true;
	}

	@Override
	public final Integer getIcon(boolean isPixelArtMode)
	{
		// Tool icon color is the brush color with the opacity of the current mode.
		int alpha = isPixelArtMode ? AppSettings.getPixelOpacity() : AppSettings.getOpacity();
		return Utils.withAlpha(AppSettings.getBrushColor(), alpha);
	}

	@Override
	public final boolean onKey(KeyEvent event)
	{
		return false;
	}

	@Override
	public final void drawForeground(Canvas canvas)
	{
		// Nothing is drawn while the panel is panning.
		if (!this.panel.panning)
		{
			String currentText = this.text;
			boolean hasText = (currentText != null && currentText.length() != 0);
			// Also draws during a placement drag, when there is no text yet.
			if (hasText || this.dragging)
			{
				// Update the text layout before drawing
				if (hasText) this.updatePaint();
				Typeface tf = this.typeface;
				if (tf == null)
				{
					tf = Typeface.DEFAULT_BOLD;
					this.typeface = tf;
				}
				Paint p = this.paint;
				p.setTypeface(tf);

				DrawCore ctx = this.context;
				ctx.viewport.updateMatrix();
				this.updateMatrices();
				RectF rect = this.getExpandedRect(0);

				// Step 1: Draw the box frame (black + white dashed)
				int saveCount = canvas.save();
				canvas.concat(ctx.viewport.imageMatrix);
				canvas.concat(this.rotationMatrix);
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.STROKE);

				// Stroke width, limited to half of the box
				float baseStroke = this.dragging ? Utils.dp(3) : Utils.dp(1);
				// 3dp while dragging, otherwise 1dp, turned into image units, but never thicker
				// than half the shorter side: at zoom 0.5, 1dp is 2 pixels, and a 3-pixel-high box
				// caps it at 1.5.
				float screenStroke = baseStroke / ctx.viewport.scale;
				float minSide = Math.min(rect.width(), rect.height());
				float maxStroke = Math.max(0f, minSide / 2f);
				float strokeWidth = Math.min(screenStroke, maxStroke);

				// Draw black frame
				RectF frameRect = this.strokeRect;
				frameRect.set(rect);
				// Inset by half the stroke so the frame stays inside the box.
				frameRect.inset(strokeWidth / 2f, strokeWidth / 2f);
				p.setStrokeWidth(strokeWidth);
				p.setColor(Color.argb(255, 0, 0, 0));
				p.setAlpha(255);
				p.setPathEffect(null);
				canvas.drawRect(frameRect, p);

				// Cached dash path effect, invalidated on zoom change
				DashPathEffect dashed;
				// Dashes stay 5dp on and 5dp off on screen at any zoom; the effect is rebuilt only
				// when the scale changes.
				if (this.dashEffect != null && this.lastScale == ctx.viewport.scale)
				{
					dashed = this.dashEffect;
				}
				else
				{
					this.lastScale = ctx.viewport.scale;
					this.dashIntervals[0] = Utils.dp(5) / this.lastScale;
					this.dashIntervals[1] = Utils.dp(5) / this.lastScale;
					dashed = this.dashEffect = new DashPathEffect(this.dashIntervals, 0f);
				}

				// Draw white dashed overlay on top
				p.setPathEffect(dashed);
				// The white dashes over the black line keep the frame visible on any background.
				p.setColor(Color.argb(255, 255, 255, 255));
				canvas.drawRect(frameRect, p);
				p.setPathEffect(null);

				// ── Step 2: Draw enlarged touch area for small text-boxes ────
				if (hasText && this.isSmall())
				{
					// Small boxes get a thin, 0.3dp on screen, outline at the enlarged grab area,
					// rounded by 6dp unless square corners are set.
					RectF handleRect = this.getHandleRect();
					float strokeW = Utils.dp(1) * 0.3f / ctx.viewport.scale;
					float strokeOffset = strokeW / 2f;
					this.strokeRect.set(handleRect);
					this.strokeRect.inset(strokeOffset, strokeOffset);
					float radius = AppSettings.isSquareCorners() ? 0 : Math.max(0, Utils.dp(6) / ctx.viewport.scale - strokeOffset);
					p.setStrokeWidth(strokeW);
					p.setColor(Color.argb(255, 0, 0, 0));
					if (radius <= 0)
					{
						canvas.drawRect(this.strokeRect, p);
					}
					else
					{
						canvas.drawRoundRect(this.strokeRect, radius, radius, p);
					}
					// Reuses the dash effect cached above for this scale.
					p.setPathEffect(this.dashEffect);
					p.setColor(Color.argb(255, 255, 255, 255));
					if (radius <= 0)
					{
						canvas.drawRect(this.strokeRect, p);
					}
					else
					{
						canvas.drawRoundRect(this.strokeRect, radius, radius, p);
					}
					p.setPathEffect(null);
				}
				canvas.restoreToCount(saveCount);

				if (hasText)
				{
					// Step 3: Draw info overlay text
					String[] lines = this.buildInfoLines();
					// buildInfoLines has just set textMatrix, textRect and lineHeight, which the
					// label drawing below reads.
					int infoSaveCount = canvas.save();
					canvas.concat(this.textMatrix);

					float startX = Utils.dp(5);
					float startY = -Utils.dp(10);
					p.setColor(MainMenuDialog.scrimColor);
					p.setStyle(Paint.Style.FILL);
					p.setAntiAlias(true);
					float corner = OverlayRenderer.cornerRadius();
					RectF bgRect = this.textRect;
					if (AppSettings.isSquareCorners())
					{
						canvas.drawRect(bgRect, p);
					}
					else
					{
						canvas.drawRoundRect(bgRect, corner, corner, p);
					}

					// Draw info text border
					p.setColor(Color.argb(70, 255, 255, 255));
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(Utils.dp(1));
					if (AppSettings.isSquareCorners())
					{
						canvas.drawRect(bgRect, p);
					}
					else
					{
						canvas.drawRoundRect(bgRect, corner, corner, p);
					}

					// Draw info text
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.FILL);
					float y = startY;
					// The first line sits at the lowest baseline and each later line is drawn one
					// lineHeight above it.
					for (String line : lines)
					{
						canvas.drawText(line, startX, y, p);
						y -= this.lineHeight;
					}
					canvas.restoreToCount(infoSaveCount);

					// Step 4: Draw resize handle circles
					boolean anyTouched = (this.topLeftHandle.pointerId != -1
							|| this.topRightHandle.pointerId != -1
							|| this.bottomLeftHandle.pointerId != -1
							|| this.bottomRightHandle.pointerId != -1);
					// Handles show when the box is at least 30dp on screen, or while any handle is
					// held, so a handle being dragged does not vanish as the box shrinks.
					if (this.isLargeEnough() || anyTouched)
					{
						this.topLeftHandle.draw(canvas);
						this.topRightHandle.draw(canvas);
						this.bottomLeftHandle.draw(canvas);
						this.bottomRightHandle.draw(canvas);
					}
				}
			}
		}
	}

	@Override
	public final int getOrder()
	{
		return R.drawable.ic_text;
	}

	@Override
	public final void bindView(View menuView, DrawCore ctx)
	{
		MenuUtils.addMenuToView(this, menuView);
	}

	@Override
	public final View.OnLongClickListener getLongClickListener()
	{
		return null;
	}

	@Override
	public final Tool copy()
	{
		return this.nextTool;
	}

	@Override
	public final void release()
	{
		this.panel.resetTouch();
	}

	public final void applyText(boolean closeAfterFinish)
	{
		// Refused while another drawing thread runs; the field is set below and later cleared
		// elsewhere.
		if (this.context.drawingThread != null)
		{
			return;
		}

		Project project = context.project;
		String currentText = this.text;
		// Needs a project and non-null text.
		if (project != null && currentText != null)
		{
			Page page = project.getCurrentPage();
			Layer layer = page.getActiveLayer();
			TiledBitmap tiledBitmap = layer.getTiles();
			CanvasDrawer tiledCanvas = this.context.tileCache;
			// Every value is copied here on the calling thread, so later edits to the tool do not
			// change the text being applied.
			String applyText = this.text;
			Typeface applyTypeface = this.typeface;
			applyTypeface = applyTypeface == null ? Typeface.DEFAULT_BOLD : applyTypeface;
			float centerX = this.center.x;
			float centerY = this.center.y;
			float localW = this.width;
			float localH = this.height;
			float rotValue = this.rotation.value;
			float scale = this.textScale;
			int alignment = this.gravity;
			int textCol = AppSettings.getBrushColor();

			int fillColor = AppSettings.getFillColor();
			int outlineColor = AppSettings.getOutlineColor();
			float outline = getOutlineWidth();

			// Nearly transparent fill disables the frame, as in updatePaint.
			float frameSize = Color.alpha(fillColor) < 10 ? 0f : AppSettings.getFrameValue();
			PanScaleTool pst = this.context.viewport;
			boolean pixelArtMode = pst != null && pst.isPixelArtMode();
			int finalOpacity = pixelArtMode
					? AppSettings.getPixelOpacity()
					: AppSettings.getOpacity();
			boolean finalAAMode = pixelArtMode
					? AppSettings.isPixelAntialias()
					: AppSettings.isAntialias();

			// Easter egg: compare the SHA-256 of a three-letter word
			if (currentText.trim().length() == 3)
			{
				// The trimmed, lower-cased UTF-8 bytes are hashed and compared in constant time
				// with a fixed digest; a match only shows a toast and does not affect applying.
				try
				{
					byte[] data = currentText.trim().toLowerCase(Locale.US).getBytes("UTF-8");
					byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
					byte[] expectedHash = {-48, 86, 97, -56, 29, -11, 63, 84, -23, -105, 61, -116, -51, -69, 6, 102, -51, -111, -110, 93, -119, -78, 74, -65, -83, 88, -95, 7, 61, 63, 10, 46};
					if (MessageDigest.isEqual(hash, expectedHash))
					{
						Toast.makeText(this.context.activity, R.string.text_easter_egg_message, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e)
				{
					Logger.error(e);
				}
			}
			JobDialog progress = new JobDialog(R.string.applying_, this.context.activity);
			// The background task gets every copied value plus the progress dialog and the close
			// flag.
			Thread thread = new Thread(new ApplyTextTask(this, applyText, localW, localH, frameSize, applyTypeface, scale, alignment, finalAAMode, tiledBitmap, tiledCanvas, centerX, centerY, rotValue, finalOpacity, textCol, fillColor, outlineColor, outline, page, layer, project, closeAfterFinish, progress), this.context.activity.getString(R.string.applying_));
			// Set before starting, so a second applyText returns early.
			this.context.drawingThread = thread;
			this.context.viewHelper.saving.set(false);

			try
			{
				progress.show();
				thread.start();
				this.context.invalidateView();
			}
			catch (RuntimeException | OutOfMemoryError e)
			{
				// If showing or starting fails, the guard is cleared and the progress dialog
				// completed so the editor is not left blocked, then the error is passed on.
				this.context.drawingThread = null;
				progress.complete();
				throw e;
			}
		}
	}

	/**
	 * Whether the box is big enough on screen to show the resize handles.
	 */
	public final boolean isLargeEnough()
	{
		// Shorter side on screen compared with 30dp: 50 by 10 at zoom 2 gives 20, below 30.
		return Math.min(this.width, this.height) * this.context.viewport.scale >= Utils.dp(30);
	}

	/**
	 * Move the text-box so that at least a small part of it stays on the page.
	 */
	public final void clampToBounds()
	{
		// Only a placed box on an existing page is clamped.
		if (this.placed)
		{
			DrawCore ctx = this.context;
			if (ctx.project == null || ctx.project.getCurrentPage() == null) return;

			this.updateMatrices();
			RectF bounds = getExpandedRect(0f);
			float[] pts = cornerBuffer; // corners

			pts[0] = bounds.left;
			pts[1] = bounds.top;
			pts[2] = bounds.right;
			pts[3] = bounds.top;
			pts[4] = bounds.right;
			pts[5] = bounds.bottom;
			pts[6] = bounds.left;
			pts[7] = bounds.bottom;

			this.rotationMatrix.mapPoints(pts);

			// Axis-aligned bounds of the rotated box
			float minX = pts[0];
			// Axis-aligned extent of the rotated box in image coordinates; unlike updateBounds
			// this uses the real box, not the grab area.
			float minY = pts[1];
			float maxX = minX;
			float maxY = minY;
			int i = 2;
			while (i < pts.length)
			{
				minX = Math.min(minX, pts[i]);
				minY = Math.min(minY, pts[i + 1]);
				maxX = Math.max(maxX, pts[i]);
				maxY = Math.max(maxY, pts[i + 1]);
				i += 2;
			}

			// Keep at least 8dp of the box on the page, but no more than half the page.
			float w = ctx.project.getCurrentPage().getWidth();
			float h = ctx.project.getCurrentPage().getHeight();
			// Margin is 8dp in image units, at least 1 pixel and at most half of the page's
			// shorter side.
			float margin = Math.min(Math.max(1f, Utils.dp(8) / ctx.viewport.scale), Math.min(w, h) / 2f);

			// A box wholly left of the margin moves right until its right edge reaches it: maxX
			// -20 with margin 8 shifts the center by 28.
			if (maxX < margin)
			{
				this.center.x = margin - maxX + this.center.x;
			}
			else if (minX > w - margin)
			{
				this.center.x -= minX - (w - margin);
			}

			if (maxY < margin)
			{
				this.center.y = margin - maxY + this.center.y;
				// Returning skips nothing: since the margin is at most half the height, minY here
				// is below margin, which is no more than h minus margin.
				return;
			}
			if (minY > h - margin)
			{
				this.center.y -= minY - (h - margin);
			}
		}
	}

	/**
	 * Get the effective outline width in local coordinates.
	 */
	public final float getOutlineWidth()
	{
		// Outline color alpha below 10 means no outline.
		if (Color.alpha(AppSettings.getOutlineColor()) < 10) return 0f;
		float w = outlineWidth;
		RangeValue slider = this.contourSlider;
		if (slider != null)
		{
			// Otherwise the width is at least the slider minimum, or 0.01 before the slider
			// exists.
			return Math.max(w, slider.minValue);
		}
		return Math.max(w, 0.01f);
	}

	@Override
	public final ArrayList getItems()
	{
		ArrayList<RectF> items = this.hitAreas;
		// Cleared on each call; the added rectangles are shared fields updated in place.
		items.clear();
		if (this.text != null && this.text.length() != 0 && this.context.viewport != null)
		{
			this.updateBounds();
			items.add(this.dirtyRect);
			if (!this.panel.panning)
			{
				// The label bounds are left out while the panel pans; buildInfoLines also
				// refreshes textBounds before it is added.
				this.buildInfoLines();
				items.add(this.textBounds);
			}
		}
		return items;
	}

}
