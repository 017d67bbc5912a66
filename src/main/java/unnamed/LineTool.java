/*
 * Implements a straight-line drawing tool. A touch converted to document coordinates fixes the
 * start point. Moves update the end point, which snaps to horizontal, vertical or exact diagonal
 * directions once the line is long enough. Lifting the finger draws the line into the editor's
 * tile cache and records a history step. While dragging, drawOverlay renders the same stroke into
 * a private TiledBitmap covering the line's bounds plus a margin, and redraws that tile only when
 * a hash of the drawing inputs changes. Both paths go through drawStroke, and downTime seeds the
 * brush randomness so that preview and committed stroke match within one gesture.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.List;

public final class LineTool implements Tool {
    /* ------------------------------------------------------------------ */
    /*  Fields                                                            */
    /* ------------------------------------------------------------------ */
    
    public final DrawCore editor;
    
    // Geometry
    public final TouchPoint startPoint = new TouchPoint();
    /**
     * End of the line in document coordinates. While startPoint is unset no line is in progress,
     * and drawOverlay and the ACTION_UP branch both check that before using either point.
     */
    public final TouchPoint endPoint = new TouchPoint();
    
    // Parameters
    public float lineWidth = 0f;
    /**
     * drawStroke has branches only for 0, 1, 2 and 4; any other value draws no line, only the
     * optional length label.
     */
    public int mode = 0; // 0: regular, 1: dashed, 2: dotted, 4: dimension line
    /**
     * Also folded into the overlay cache key, so toggling it forces the preview tile to be
     * redrawn.
     */
    public boolean showLength = false; // draws the length label in pixels
    
    // Painters
    public final Paint textPaint = new Paint();
    /**
     * Used by drawOverlay to blit the cached tile onto the screen canvas.
     */
    public final Paint linePaint = new Paint(); 
    /**
     * Reused each frame: the viewport's image matrix pre-translated by the cache tile's document
     * offset.
     */
    public final Matrix matrix = new Matrix();
    /**
     * Overlay bounds in document coordinates: the line's bounding box grown by a margin, then
     * limited to the page plus that margin.
     */
    public final RectF dirtyRect = new RectF();
    /**
     * Tile-local copies of the endpoints, shifted by the tile's left/top so the overlay stroke
     * lands inside cacheTile.
     */
    public final TouchPoint scratchStart = new TouchPoint();
    public final TouchPoint scratchEnd = new TouchPoint();
    
    // Cache for tiled overlay rendering
    public TiledBitmap cacheTile = null;
    /**
     * Drawer over cacheTile. It is null whenever cacheTile is null, and clearCache resets both
     * together.
     */
    public CanvasDrawer tileCanvas = null;
    /**
     * Size of the current cache tile. A mismatch with the newly computed size makes drawOverlay
     * reallocate the tile.
     */
    public int cacheWidth = 0;
    public int cacheHeight = 0;
    
    // Position of the cache tile within the document
    public int offsetX = 0, offsetY = 0;
    
    // Key for caching (mix of parameters and data)
    public int cacheKey = Integer.MIN_VALUE;
    
    // Seed source so that the brush randomness stays the same during one stroke
    public long downTime = 0L;
    
    // UI
    public final OverlayRenderer toolPanel;
    /**
     * Panel buttons. drawPreview sets each one's cancelled flag from the current mode or
     * showLength on every frame.
     */
    public final BitmapJob solidButton, dottedButton, dashedButton, dimensionButton, lengthButton;
    
    /**
     * Created lazily by drawPreview. Once it exists, onTouchDown offers it each drawing event
     * before the line logic sees it.
     */
    public HintBubble hintView = null;
    /**
     * Tracks the hover position. drawForeground uses it to outline the brush size under the
     * pointer.
     */
    public final HoverTracker ripple = new HoverTracker();
    
    /**
     * Set by createView and cleared by attachTo, so they only refer to sliders of the view
     * currently built.
     */
    public RegulatorView sizeSlider = null;
    public RegulatorView opacitySlider = null;
    
    /**
     * Started on a drawing-input press when long press is enabled. The reference is dropped once
     * the finger moves more than 10dp away or the gesture ends.
     */
    public Thread longPressThread = null;
    public float pointerCount = 0;
    /**
     * pressPoint is where the current press began; touchPoint is the latest event position,
     * compared against it for the long-press distance.
     */
    public final TouchPoint pressPoint = new TouchPoint();
    public final TouchPoint touchPoint = new TouchPoint();
    
    /**
     * Collects every point drawStroke touches, each with a radius, and is committed against the
     * target bitmap's size when drawStroke finishes.
     */
    public final DirtyRegion strokeBuffer = new DirtyRegion();
    
    /* ------------------------------------------------------------------ */
    /*  Static Logic: Pen Stroke                                          */
    /* ------------------------------------------------------------------ */
    
    public static void drawPenStroke(
            CanvasDrawer tc,
            BrushTip dp,
            final boolean isPixelMode,
            final int color,
            final float brushSize,
            final float x0, final float y0,
            final float x1, final float y1,
            final long seed
    ) {
        // Draws a straight brush stroke as a start point plus 40 evenly spaced points. Pressure
        // ramps linearly from 0 to 1 at the midpoint and back to 0 at the end, so t=0.25 gives
        // 1-|0.5-1| = 0.5. Seeding the brush's random source makes repeated calls with equal
        // inputs produce the same pixels. A null drawer draws nothing.
        if (tc == null) return;
        // Brush size is rounded and clamped to 1 to 60dp in pixels, so a width of 0.3 still draws
        // at size 1.
        final int sz = Utils.clampInt(Math.round(brushSize), 1, Utils.dpToPx(60));
        Brush br = new Brush(tc, dp, isPixelMode, color, sz, false, 1.0f, false);
        br.random.setSeed(seed);
        br.startBranch(x0, y0, 0f, false, 0f, false, true);
        int steps = 40;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            float pressure = 1.0f - Math.abs(2.0f * t - 1.0f);
            float cx = (x1 - x0) * t + x0;
            float cy = (y1 - y0) * t + y0;
            br.addPoint(cx, cy, 0f, false, 0f, false, pressure, true);
        }
        br.endBranch(x1, y1);
    }
    
    /* ------------------------------------------------------------------ */
    /*  Constructor                                                       */
    /* ------------------------------------------------------------------ */
    
    public LineTool(DrawCore ed) {
        // Builds the floating tool panel on the editor's view with five buttons. Each button
        // carries a PipetteTask with its own number from 1 to 5 as the action run on press.
        editor = ed;
        
        // 1. Initialize Tool Panel and its base UI components
        toolPanel = new OverlayRenderer(editor.view);
        toolPanel.owner = editor;
        
        solidButton = toolPanel.addButton(R.drawable.ic_line_simple,
                editor.activity.getString(R.string.regular_line),
                new PipetteTask(this, 1), true);
        
        dottedButton = toolPanel.addButton(R.drawable.ic_line_with_circles,
                editor.activity.getString(R.string.dotted_line),
                new PipetteTask(this, 2), true);
        
        dashedButton = toolPanel.addButton(R.drawable.ic_line_dashed,
                editor.activity.getString(R.string.dashed_line),
                new PipetteTask(this, 3), true);
        
        dimensionButton = toolPanel.addButton(R.drawable.ic_dimension_line,
                editor.activity.getString(R.string.dimension_line),
                new PipetteTask(this, 4), true);
        
        lengthButton = toolPanel.addButton(R.drawable.ic_line_length_px,
                editor.activity.getString(R.string.add_length_text),
                new PipetteTask(this, 5), true);
    }
    
    /* ------------------------------------------------------------------ */
    /*  Interface Methods                                                 */
    /* ------------------------------------------------------------------ */
    
    @Override
    public boolean isActive() {
        // True when this tool is selected directly, or when the viewport is active and is
        // delegating back to this tool. The second case is set up by the multi-finger and
        // non-drawing branches of onTouchDown.
        return editor != null && (editor.activeInstrument == this ||
                (editor.activeInstrument == editor.viewport && editor.viewport != null && editor.viewport.delegateTool == this));
    }
    
    @Override
    public String getName() {
        return "line";
    }
    
    @Override
    public String getDescription() {
        // If the string lookup throws, the error is logged and the literal fallback is returned.
        try {
            return editor.activity.getString(R.string.instrumentLine);
        } catch (Exception e) {
            Logger.error(e);
        }
        return "Line";
    }
    
    @Override
    public int getOrder() {
        return R.drawable.ic_line_with_circles;
    }
    
    @Override
    public Integer getIcon(boolean isPixelMode) {
        // Returns the brush color with the line preset's opacity, pixel-art or normal, clamped to
        // 5..255; a stored 0 becomes alpha 5. onTouchDown also uses this value as the drawing
        // color.
        BrushTip dp = AppSettings.getLinePreset();
        int alpha = Utils.clampInt((isPixelMode ? dp.stampOpacityPixelMode255 : dp.stampOpacity255), 5, 255);
        return Utils.withAlpha(AppSettings.getBrushColor(), alpha);
    }
    
    @Override
    public boolean isSelectable() {
        return true;
    }
    
    /**
     * The line width comes from the stored pixel-art or normal line width, depending on the
     * zoom tool's mode.
     */
    @Override
    public void reset2() {
        if (editor.viewport != null && editor.viewport.isPixelArtMode()) {
            lineWidth = AppSettings.getLineWidthAlt();
        } else {
            lineWidth = AppSettings.getLineWidth();
        }
        // Drops any in-progress line so a reset never leaves a stale overlay.
        startPoint.reset();
        toolPanel.layoutPanel();
    }
    
    @Override
    public void release() {
        // Frees the overlay tile and forgets the stroke seed, so a later stroke starts fresh.
        clearCache();
        downTime = 0L;
    }
    
    @Override
    public void attachTo(View view) {
        // Rebinds the panel to the new view. Slider references are dropped because createView
        // builds new ones. The line, overlay cache and long-press tracking are all cleared.
        toolPanel.reset(view);
        sizeSlider = null;
        opacitySlider = null;
        
        startPoint.reset();
        clearCache();
        
        longPressThread = null;
        pointerCount = 0;
        pressPoint.reset();
        touchPoint.reset();
    }
    
    @Override
    public View.OnLongClickListener getLongClickListener() {
        return new LongClickHandler3(this, 4);
    }
    
    @Override
    public View.OnClickListener getClickListener() {
        return new ToolClickListener2(this, 1);
    }
    
    @Override
    public void bindView(View view, DrawCore core) {
        TipsTransfer tips = editor.activity.tipsState;
        // Opens this tool's preset menu in a popup, built from the given view and the activity's
        // tips state.
        ToolPresetMenu menu = new ToolPresetMenu(this, editor, tips, view, true, false, 3);
        new ToolPopup(editor, menu).show();
    }
    
    @Override
    public Tool copy() {
        return null;
    }
    
    /* ------------------------------------------------------------------ */
    /*  Touch & Drawing Logic                                             */
    /* ------------------------------------------------------------------ */
    
    @Override
    public boolean onTouchDown(MotionEvent event) {
        // Masked action used for long-press bookkeeping. The line itself is driven by the
        // transformed event further down.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        
        pointerCount = event.getPointerCount();
        touchPoint.setFrom(event);
        
        // Moving more than 10dp from the press point abandons the long-press reference.
        if (pressPoint.distanceTo(touchPoint) > Utils.dpToPx(10)) {
            longPressThread = null;
        }
        
        // Only a fresh drawing press records the press point. The long-press thread starts only
        // when this tool is directly active, not when reached through viewport delegation.
        if ((action == MotionEvent.ACTION_DOWN) && Utils.isDrawingInput(event)) {
            pressPoint.setFrom(event);
            if (editor.activeInstrument == this && AppSettings.isLongPressEnabled()) {
                longPressThread = new Thread(new PipetteTask(this, 0));
                longPressThread.start();
            }
        }
        
        // Up, cancel, or a second finger landing all end long-press tracking.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            pointerCount = 0;
            pressPoint.reset();
            touchPoint.reset();
            longPressThread = null;
        }
        
        // With more than one finger, the line is abandoned and the gesture goes to the viewport.
        // Its delegateTool is pointed at editor.lineTool, which isActive compares with this
        // instance.
        if (event.getPointerCount() > 1) {
            startPoint.reset();
            clearCache();
            downTime = 0L;
            editor.setInstrument(editor.viewport);
            editor.viewport.onTouchDown(event);
            editor.viewport.delegateTool = editor.lineTool;
            return true;
        }
        
        // The hint bubble gets first chance at the event; if it consumes it, the line is
        // untouched.
        if (hintView != null && hintView.onTouch(event)) {
            return true;
        }
        
        // Input that Utils.isDrawingInput rejects is handed to the viewport the same way as a
        // multi-finger gesture.
        if (!Utils.isDrawingInput(event)) {
            startPoint.reset();
            clearCache();
            downTime = 0L;
            editor.setInstrument(editor.viewport);
            editor.viewport.onTouchDown(event);
            editor.viewport.delegateTool = editor.lineTool;
            return true;
        }
        
        ripple.onMotionEvent(event);
        
        // Converts screen coordinates to document coordinates. If a new event object is returned,
        // it is recycled after handling on the normal path.
        MotionEvent mEvent = editor.viewport.transformEvent(event);
        
        try {
            int action2 = mEvent.getAction();
            int maskedAction = action2 & MotionEvent.ACTION_MASK;
            
            if (maskedAction == MotionEvent.ACTION_DOWN) {
                // A fully transparent draw color only triggers a warning; the line still starts.
                int drawColor = editor.viewport != null && editor.viewport.isPixelArtMode() ? getIcon(true) : getIcon(false);
                if (Color.alpha(drawColor) == 0) {
                    Logger.showMessage(R.string.transparent_color_warning, editor.activity);
                }
                
                // The press time becomes the seed for the whole stroke. The overlay cache is
                // cleared so the first preview is drawn from scratch.
                downTime = System.nanoTime();
                clearCache();
                
                // Set starting points to exactly where the cursor/finger is
                startPoint.x = mEvent.getX();
                startPoint.y = mEvent.getY();
                
                // End equals start, so the overlay begins as a zero-length line.
                endPoint.x = mEvent.getX();
                endPoint.y = mEvent.getY();
                
            } else if (maskedAction == MotionEvent.ACTION_MOVE) {
                endPoint.x = mEvent.getX();
                endPoint.y = mEvent.getY();
                
                // Snapping Logic (Angles)
                if (startPoint.distanceTo(endPoint) > Utils.dpToPx(100) / editor.viewport.scale) {
                    float threshold = Utils.dpToPx(5) / editor.viewport.scale;
                    float dx = endPoint.x - startPoint.x;
                    float dy = endPoint.y - startPoint.y;
                    
                    // dx and dy come from the raw event position, so snapping is recomputed from
                    // scratch on each move and never accumulates.
                    if (Math.abs(dx) < threshold) endPoint.x = startPoint.x;
                    if (Math.abs(dy) < threshold) endPoint.y = startPoint.y;
                    
                    // When both offsets are significant and nearly equal, x is set so |dx| equals
                    // |dy|, giving an exact diagonal. For dx=100, dy=-97 and threshold 5, endX
                    // becomes startX+97.
                    if (Math.abs(dx) > threshold && Math.abs(dy) > threshold) {
                        if (Math.abs(Math.abs(dx) - Math.abs(dy)) < threshold) {
                            endPoint.x = startPoint.x + Math.signum(dx) * Math.abs(dy);
                        }
                    }
                }
            } else if (maskedAction == MotionEvent.ACTION_UP) {
                // A press that never set a start point commits nothing.
                if (!startPoint.isUnset()) {
                    int drawColor = editor.viewport != null && editor.viewport.isPixelArtMode() ? getIcon(true) : getIcon(false);
                    
                    // The stroke is drawn between startRecording and stopRecording. Only if the
                    // cache then reports dirty is the edit finished and a history step added from
                    // its snapshot and dirty rect, after which the snapshots are cleared.
                    editor.tileCache.startRecording();
                    drawStroke(editor.tileCache, startPoint, endPoint, drawColor, lineWidth);
                    editor.tileCache.stopRecording();
                    
                    if (editor.tileCache.isDirty()) {
                        editor.project.onEditFinished(true);
                        Bitmap snap = editor.tileCache.makeSnapshot();
                        editor.project.getCurrentPage().addHistoryStep(snap, editor.tileCache.dirtyRect, editor.statusText);
                        editor.tileCache.clearSnapshots();
                    }
                    // Cleared only after drawStroke, because drawStroke reads downTime through
                    // getSeedTime to reproduce the preview's randomness.
                    startPoint.reset();
                    clearCache();
                    downTime = 0L;
                }
            } else if (maskedAction == MotionEvent.ACTION_CANCEL) {
                startPoint.reset();
                clearCache();
                downTime = 0L;
            }
            
            // Redraws after every event so the overlay follows the finger.
            editor.invalidateView();
            
            if (mEvent != event) mEvent.recycle();
            return true;
            
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            return true;
        }
    }
    
    @Override
    public boolean onTouchMove(MotionEvent event) {
        // Only the panel gets this event, and only while the tool is directly active. The return
        // value says whether the panel consumed it.
        if (editor.activeInstrument == this) {
            if (toolPanel.handleTouch(event)) return true;
        }
        return false;
    }
    
    @Override
    public boolean onKey(KeyEvent key) {
        return false;
    }
    
    @Override
    public List getItems() {
        return Collections.EMPTY_LIST;
    }
    
    @Override
    public View createView(int orientation, Context context) {
        // Builds the size slider (1 to 60dp in pixels, matching drawStroke's clamp) and the
        // opacity slider (1 to 255). Each slider's saver is given the other slider. Both are
        // stored in fields for later access.
        final DrawCore ed = this.editor;
        FrameRenderer previewDrawer = new FrameRenderer(ed, new EdgeEffectHelper(8));
        
        final RegulatorView sizeControl = new RegulatorView(context);
        final RegulatorView opacityControl = new RegulatorView(context);
        this.sizeSlider = sizeControl;
        this.opacitySlider = opacityControl;
        
        sizeControl.setMinValue(1);
        sizeControl.setMaxValue(Utils.dpToPx(60));
        sizeControl.setToolResId(R.drawable.ic_list);
        sizeControl.setHint(context.getString(R.string.size));
        sizeControl.setGetter(new OverlayDrawer(this, 4));
        sizeControl.setSaver(new SliderListener3(this, opacityControl, 1));
        sizeControl.setPreviewDrawer(previewDrawer);
        sizeControl.setApplier(new ActionAdapter(ed));
        sizeControl.setOnClickListener(new ToolClickListener2(this, 0));
        sizeControl.setPixelModeLogoEnabled(new OverlayDrawer(this, 0));
        sizeControl.setMinimumWidth(Utils.dpToPx(280));
        sizeControl.setMinimumHeight(Utils.dpToPx(44));
        
        opacityControl.setApplier(new ActionAdapter(ed));
        opacityControl.setPixelModeLogoEnabled(new OverlayDrawer(this, 1));
        opacityControl.setMinValue(1);
        opacityControl.setMaxValue(255);
        opacityControl.setToolResId(R.drawable.ic_opacity);
        opacityControl.setHint(context.getString(R.string.opacity));
        opacityControl.setGetter(new OverlayDrawer(this, 2));
        opacityControl.setSaver(new SliderListener3(this, sizeControl, 0));
        opacityControl.setPreviewDrawer(new OverlayDrawer(this, 3));
        opacityControl.setRegulationMode(1);
        opacityControl.setMinimumWidth(Utils.dpToPx(280));
        opacityControl.setMinimumHeight(Utils.dpToPx(44));
        
        LinearLayout wrapper = new LinearLayout(context);
        // Landscape stacks the sliders vertically; otherwise they sit side by side with equal
        // weight and a 15dp spacer.
        wrapper.setOrientation((orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        wrapper.addView(sizeControl, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        wrapper.setPadding(Utils.dpToPx(8), Utils.dpToPx(4), Utils.dpToPx(8), Utils.dpToPx(4));
        
        View spacer = new View(context);
        wrapper.addView(spacer, new LinearLayout.LayoutParams(Utils.dpToPx(15), Utils.dpToPx(4)));
        wrapper.addView(opacityControl, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        wrapper.setMinimumWidth(Utils.dpToPx(310));
        
        return wrapper;
    }
    
    @Override
    public void drawPreview(Canvas canvas) {
        // Draws nothing while the tool is only active through viewport delegation.
        if (editor.activeInstrument != this) return;
        
        // Highlights the button for the current mode: dashed is mode 1 and dotted is mode 2. The
        // length button mirrors showLength.
        solidButton.cancelled = mode == 0;
        dashedButton.cancelled = mode == 1;
        dottedButton.cancelled = mode == 2;
        dimensionButton.cancelled = mode == 4;
        lengthButton.cancelled = showLength;
        
        float viewWidth = editor.view.getWidth();
        float viewHeight = editor.view.getHeight();
        // The panel is re-laid out for the current view size on every frame. The editor's
        // selection rectangles are then registered as areas it must avoid.
        toolPanel.setViewSize(viewWidth, viewHeight);
        toolPanel.layoutPanel();
        toolPanel.clearBlockedRects();
        
        toolPanel.add(editor.getSelectionRects());
        toolPanel.add(Collections.EMPTY_LIST);
        
        toolPanel.draw(canvas);
        
        if (hintView == null) {
            String hint = editor.activity.getString(R.string.hint_line);
            hintView = new HintBubble(editor, hint, "LINE_DRAWING");
        }
        
        hintView.draw(canvas);
    }
    
    @Override
    public void drawForeground(final Canvas canvas) {
        // Draws a brush-size outline at the hover point as a white circle with a black circle 1px
        // inside it. The radius is half the stored line width times the zoom; width 10 at scale 2
        // gives radii 10 and 9.
        if (ripple.isRecentlyHovered()) {
            final float brushWidth = (editor.viewport.isPixelArtMode() ?
                    AppSettings.getLineWidthAlt() : AppSettings.getLineWidth())
                    * editor.viewport.scale;
            
            ripple.paint.setColor(Color.BLACK);
            ripple.paint.setStyle(Paint.Style.STROKE);
            ripple.paint.setStrokeWidth(1f);
            canvas.drawCircle(ripple.x, ripple.y, brushWidth / 2f - 1f, ripple.paint);
            
            ripple.paint.setColor(Color.WHITE);
            canvas.drawCircle(ripple.x, ripple.y, brushWidth / 2f, ripple.paint);
        }
    }
    
    @Override
    public void drawOverlay(final Canvas canvas) {
        // Only render if we have a valid start point
        if (startPoint.isUnset()) return;
        if (editor == null || editor.project == null || editor.viewport == null) return;
        
        // Layer opacity is a percentage that scales the preset alpha: 200 at 50% gives 100.
        int docOpacity = editor.project.getCurrentPage().getActiveLayer().opacity;
        int baseAlpha = (editor.viewport.isPixelArtMode() ?
                (Utils.clampInt(AppSettings.getLinePreset().stampOpacityPixelMode255, 5, 255)) :
                (Utils.clampInt(AppSettings.getLinePreset().stampOpacity255, 5, 255)));
        
        baseAlpha = (baseAlpha * docOpacity) / 100;
        
        final int finalColor = Utils.withAlpha(AppSettings.getBrushColor(), baseAlpha);
        final float width = lineWidth;
        
        if (canvas == null) return;
        if (startPoint.isUnset()) return;
        if (editor == null || editor.project == null || editor.viewport == null) return;
        
        // 1. Calculate Dirty Rect
        final float textPad = width * 6f;
        // The margin leaves room for the length label (6 times the width) or 80dp on screen,
        // whichever is larger. The scale is floored at 0.01 to keep the division finite. For width
        // 10 at scale 2 with dpToPx(80)=240, the margin is max(60, 120) = 120.
        final float guiPad = Utils.dpToPx(80) / Math.max(0.01f, editor.viewport.scale);
        final float margin = Math.max(textPad, guiPad);
        
        dirtyRect.set(
                Math.min(startPoint.x, endPoint.x) - margin,
                Math.min(startPoint.y, endPoint.y) - margin,
                Math.max(startPoint.x, endPoint.x) + margin,
                Math.max(startPoint.y, endPoint.y) + margin
        );
        
        final int w = editor.project.getCurrentPage().getWidth();
        final int h = editor.project.getCurrentPage().getHeight();
        
        // The box is limited to the page grown by the margin, so the tile never extends far past
        // the document. A page without size skips the overlay entirely.
        if (w > 0 && h > 0) {
            dirtyRect.left = Math.max(-margin, dirtyRect.left);
            dirtyRect.top = Math.max(-margin, dirtyRect.top);
            dirtyRect.right = Math.min(w + margin, dirtyRect.right);
            dirtyRect.bottom = Math.min(h + margin, dirtyRect.bottom);
            
            // Floor and ceil make the integer box cover the whole float box. Width and height are
            // at least 1, so an allocation never gets a zero size.
            final int left = (int) Math.floor(dirtyRect.left);
            final int top = (int) Math.floor(dirtyRect.top);
            final int right = (int) Math.ceil(dirtyRect.right);
            final int bot = (int) Math.ceil(dirtyRect.bottom);
            
            final int tw = Math.max(1, right - left);
            final int th = Math.max(1, bot - top);
            final boolean isPixelMode = editor.viewport.isPixelArtMode();
            
            // 2. Cache Key Calculation
            int newKey = AppSettings.getLinePreset().computeHash(isPixelMode);
            newKey = 31 * newKey + finalColor;
            newKey = 31 * newKey + mode;
            newKey = 31 * newKey + (showLength ? 1 : 0); // Included in hash
            newKey = 31 * newKey + Math.round(width);
            // Folds the 64-bit seed into an int the same way Long.hashCode does.
            newKey = 31 * newKey + (int) (downTime ^ (downTime >>> 32));
            newKey = 31 * newKey + Math.round(startPoint.x * 10);
            newKey = 31 * newKey + Math.round(startPoint.y * 10);
            newKey = 31 * newKey + Math.round(endPoint.x * 10);
            newKey = 31 * newKey + Math.round(endPoint.y * 10);
            newKey = 31 * newKey + tw;
            newKey = 31 * newKey + th;
            
            // The tile is reallocated only when missing, recycled or resized. If allocation fails,
            // the error is logged and this frame's overlay is skipped. Resetting the key forces
            // the new tile to be drawn.
            if (cacheTile == null || cacheTile.recycled || cacheWidth != tw || cacheHeight != th) {
                clearCache();
                cacheWidth = tw;
                cacheHeight = th;
                try {
                    cacheTile = new TiledBitmap(cacheWidth, cacheHeight);
                    tileCanvas = new CanvasDrawer(cacheTile);
                } catch (Exception | OutOfMemoryError e) {
                    clearCache();
                    Logger.error(e);
                    return;
                }
                cacheKey = Integer.MIN_VALUE;
            }
            
            // 3. Draw to Cache if needed
            if (tileCanvas != null && newKey != cacheKey) {
                tileCanvas.flushTiles();
                scratchStart.x = startPoint.x - left;
                scratchStart.y = startPoint.y - top;
                scratchEnd.x = endPoint.x - left;
                scratchEnd.y = endPoint.y - top;
                
                drawStroke(tileCanvas, scratchStart, scratchEnd, finalColor, width);
                
                offsetX = left;
                offsetY = top;
                cacheKey = newKey;
            }
            
            // 4. Render from Cache to Screen
            if (cacheTile != null && !cacheTile.recycled) {
                // Filtering and anti-aliasing are off and alpha is full, because the color's alpha
                // is already baked into the tile pixels.
                linePaint.setFilterBitmap(false);
                linePaint.setAntiAlias(false);
                linePaint.setAlpha(255);
                matrix.set(editor.viewport.imageMatrix);
                // Pre-translating by the offset maps tile pixel (0,0) to document point (offsetX,
                // offsetY), which the image matrix then maps to the screen.
                matrix.preTranslate(offsetX, offsetY);
                cacheTile.drawTransformed(canvas, matrix, linePaint, false);
            }
        }
    }
    
    public long getSeedTime() {
        // During a gesture this returns the press time, so the preview and the committed stroke
        // share a seed. Outside a gesture every call gets a fresh value.
        return downTime == 0 ? System.nanoTime() : downTime;
    }
    
    public void drawStroke(CanvasDrawer tc, TouchPoint start, TouchPoint end, int color, float width) {
        // Draws the line from start to end into the drawer's tiled bitmap using the current mode,
        // and the pixel length label if enabled. Coordinates are in the drawer's own space:
        // tile-local for the overlay, document space for the committed stroke. Points are recorded
        // in strokeBuffer, which is committed at the end.
        strokeBuffer.state = -9876;
        if (tc == null || start == null || end == null) return;
        TiledBitmap bitmap = tc.tiledBitmap;
        boolean isPixelMode = (this.editor != null && this.editor.viewport != null) && this.editor.viewport.isPixelArtMode();
        BrushTip dp = AppSettings.getLinePreset();
        
        // Same 1 to 60dp clamp as the size slider. The label below uses the unclamped width for
        // its text size.
        float size = Utils.clampFloat(width, 1.0f, Utils.dpToPx(60));
        strokeBuffer.addPoint((int) start.x, (int) start.y, size);
        strokeBuffer.addPoint((int) end.x, (int) end.y, size);
        
        // Mode 0: Regular Line
        if (mode == 0) {
            drawPenStroke(tc, dp, isPixelMode, color, size, start.x, start.y, end.x, end.y, getSeedTime());
        }
        // Mode 2: Dotted Line
        else if (mode == 2) {
            // Mode 2 puts a round dot at each end and draws a full stroke between them.
            drawDot(tc, dp, isPixelMode, color, size, start.x, start.y);
            drawPenStroke(tc, dp, isPixelMode, color, size, start.x, start.y, end.x, end.y, getSeedTime());
            drawDot(tc, dp, isPixelMode, color, size, end.x, end.y);
            strokeBuffer.addPoint((int) start.x, (int) start.y, size);
            strokeBuffer.addPoint((int) end.x, (int) end.y, size);
        }
        // Mode 1: Dashed Line
        else if (mode == 1) {
            // Dashes are 2 times size long, separated by gaps of the same length, and only whole
            // dash-plus-gap cycles are drawn. For size 5 and length 47, the cycle is 20 and n=2,
            // giving dashes over 0..10 and 20..30 with nothing drawn after 40. A line shorter than
            // 4 times size draws no dashes.
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            float dist = (float) Math.hypot(dx, dy);
            if (dist > 0) {
                float dashLength = size * 2;
                float lrgstRd = dashLength;
                float cycle = lrgstRd + lrgstRd;
                int n = (int) (dist / cycle);
                float cos = dx / dist;
                float sin = dy / dist;
                long seed = getSeedTime();
                
                for (int i = 0; i < n; i++) {
                    float startOffset = i * cycle;
                    float startX = start.x + startOffset * cos;
                    float startY = start.y + startOffset * sin;
                    float endX = startX + dashLength * cos;
                    float endY = startY + dashLength * sin;
                    // Each dash adds i times a fixed constant to the seed, so dashes vary from one
                    // another but repeat identically between overlay and commit.
                    drawPenStroke(tc, dp, isPixelMode, color, size, startX, startY, endX, endY, seed + (i * -7046029254386353131L));
                    strokeBuffer.addPoint((int) startX, (int) startY, size / 2.0f);
                    strokeBuffer.addPoint((int) endX, (int) endY, size / 2.0f);
                }
            }
        }
        // Mode 4: Dimension Line
        else if (mode == 4) {
            // The main stroke runs from end to start. When the line has length, a cap 2 times size
            // long is centred on each endpoint, perpendicular to the line.
            float x1 = end.x;
            float y1 = end.y;
            float x2 = start.x;
            float y2 = start.y;
            
            drawPenStroke(tc, dp, isPixelMode, color, size, x1, y1, x2, y2, getSeedTime());
            strokeBuffer.addPoint((int) x1, (int) y1, size / 2.0f);
            strokeBuffer.addPoint((int) x2, (int) y2, size / 2.0f);
            
            float dx = x2 - x1;
            float dy = y2 - y1;
            float dist = (float) Math.hypot(dx, dy);
            if (dist > 0) {
                float capLen = size * 2;
                float dxp = dx / dist;
                float dyp = dy / dist;
                float halfCapLen = capLen / 2.0f;
                // The perpendicular is the unit direction rotated a quarter turn, scaled to half
                // the cap length. For a horizontal line with size 4 that is (0, 4), so each cap
                // spans y-4 to y+4.
                float perpDx = -dyp * halfCapLen;
                float perpDy = dxp * halfCapLen;
                
                float cap1X1 = x1 + perpDx;
                float cap1Y1 = y1 + perpDy;
                float cap1X2 = x1 - perpDx;
                float cap1Y2 = y1 - perpDy;
                float cap2X1 = x2 + perpDx;
                float cap2Y1 = y2 + perpDy;
                float cap2X2 = x2 - perpDx;
                float cap2Y2 = y2 - perpDy;
                
                drawPenStroke(tc, dp, isPixelMode, color, size, cap1X1, cap1Y1, cap1X2, cap1Y2, getSeedTime());
                strokeBuffer.addPoint((int) cap1X1, (int) cap1Y1, size / 2.0f);
                strokeBuffer.addPoint((int) cap1X2, (int) cap1Y2, size / 2.0f);
                
                drawPenStroke(tc, dp, isPixelMode, color, size, cap2X1, cap2Y1, cap2X2, cap2Y2, getSeedTime());
                strokeBuffer.addPoint((int) cap2X1, (int) cap2Y1, size / 2.0f);
                strokeBuffer.addPoint((int) cap2X2, (int) cap2Y2, size / 2.0f);
            }
        }
        
        // Length label
        if (showLength) {
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            float realLength = (float) Math.hypot(dx, dy);
            if (realLength > 0) {
                float midX = (end.x + start.x) / 2f;
                float midY = (end.y + start.y) / 2f;
                String lengthText = ((int) realLength) + "px";
                
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(width * 1.8f);
                
                Rect bounds = new Rect();
                textPaint.getTextBounds(lengthText, 0, lengthText.length(), bounds);
                float textW = textPaint.measureText(lengthText);
                float textH = bounds.height();
                // Padding of 30% of the text height on every side sets the background rectangle's
                // size.
                float padding = textH * 0.3f;
                float rectW = textW + padding * 2;
                float rectH = textH + padding * 2;
                float cx = midX;
                float cy = midY;
                float halfRW = rectW / 2f;
                float halfRH = rectH / 2f;
                
                // Background rectangle behind the label
                textPaint.setColor(color);
                textPaint.setStyle(Paint.Style.FILL);
                RectF r = new RectF(cx - halfRW, cy - halfRH, cx + halfRW, cy + halfRH);
                r.offset(0, -textH * 0.09f); // Adjust for visual centering
                float cornerRadius = rectH / 4f;
                
                // Affected region, clipped to the bitmap
                float strokeStart = (textPaint.getStyle() != Paint.Style.FILL) ? textPaint.getStrokeWidth() / 2f : 0f;
                float furthestFromFill = strokeStart + 2.0f;
                int left = (int) Math.floor(r.left - furthestFromFill);
                int top = (int) Math.floor(r.top - furthestFromFill);
                int right = (int) Math.ceil(r.right + furthestFromFill);
                int bottom = (int) Math.ceil(r.bottom + furthestFromFill);
                
                int bw = bitmap.width;
                int bh = bitmap.height;
                int l = Math.max(0, left);
                int t = Math.max(0, top);
                int ri = Math.min(bw, right);
                int b = Math.min(bh, bottom);
                
                if (l < ri && t < b) {
                    // Walks every tile column and row overlapping the area. floorDiv keeps
                    // negative coordinates in the right tile, and the last tile uses the exclusive
                    // edge minus 1.
                    int startTx = Math.floorDiv(l, TiledBitmap.TILE_SIZE), endTx = Math.floorDiv(ri - 1, TiledBitmap.TILE_SIZE);
                    int startTy = Math.floorDiv(t, TiledBitmap.TILE_SIZE), endTy = Math.floorDiv(b - 1, TiledBitmap.TILE_SIZE);
                    
                    for (int ty = startTy; ty <= endTy; ty++) {
                        for (int tx = startTx; tx <= endTx; tx++) {
                            BitmapBuffer tile = bitmap.getTileIfPresent(tx, ty);
                            // snapshotTile runs for every tile, present or not, before a missing
                            // tile is created and drawn on.
                            tc.snapshotTile(tile, tx, ty, l, t, ri, b);
                            if (tile == null) tile = bitmap.getOrCreateTile(tx, ty);
                            
                            Canvas tileC = tile.canvas;
                            int tileLeft = tx * TiledBitmap.TILE_SIZE;
                            int tileTop = ty * TiledBitmap.TILE_SIZE;
                            tileC.save();
                            // Each tile's canvas is clipped to the part of the area inside that
                            // tile, then translated so document coordinates can be used directly.
                            tileC.clipRect(Math.max(0, l - tileLeft), Math.max(0, t - tileTop),
                                    Math.min(TiledBitmap.TILE_SIZE, ri - tileLeft),
                                    Math.min(TiledBitmap.TILE_SIZE, b - tileTop));
                            tileC.translate(-tileLeft, -tileTop);
                            tileC.drawRoundRect(r, cornerRadius, cornerRadius, textPaint);
                            tileC.restore();
                            tile.reset();
                        }
                    }
                }
                
                // Draw inverted contrasting text (Black on light bg, White on dark bg)
                float baseline = cy - ((bounds.top + bounds.bottom) / 2f);
                textPaint.setColor(Utils.isLightColor(color) ? Color.BLACK : Color.WHITE);
                float startX = cx - bounds.width() / 2f;
                
                // The text is drawn left-aligned from startX with the same tile walk. Its area
                // runs vertically from the font's ascent to its descent around the baseline.
                if (lengthText.length() != 0) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    Paint.FontMetrics fm = textPaint.getFontMetrics();
                    float textWidth = textPaint.measureText(lengthText);
                    float finalLeft = startX;
                    float finalTop = baseline + fm.ascent;
                    float finalRight = startX + textWidth;
                    float finalBottom = baseline + fm.descent;
                    float strokeStartText = (textPaint.getStyle() != Paint.Style.FILL) ? textPaint.getStrokeWidth() / 2f : 0f;
                    float furthestFromFillText = strokeStartText + 2.0f;
                    int leftText = (int) Math.floor(finalLeft - furthestFromFillText);
                    int topText = (int) Math.floor(finalTop - furthestFromFillText);
                    int rightText = (int) Math.ceil(finalRight + furthestFromFillText);
                    int bottomText = (int) Math.ceil(finalBottom + furthestFromFillText);
                    int bwtext = bitmap.width;
                    int bhtext = bitmap.height;
                    int ltext = Math.max(0, leftText);
                    int ttext = Math.max(0, topText);
                    int ritext = Math.min(bwtext, rightText);
                    int btext = Math.min(bhtext, bottomText);
                    if (ltext < ritext && ttext < btext) {
                        int startTxtext = Math.floorDiv(ltext, TiledBitmap.TILE_SIZE), endTxtext = Math.floorDiv(ritext - 1, TiledBitmap.TILE_SIZE);
                        int startTytext = Math.floorDiv(ttext, TiledBitmap.TILE_SIZE), endTytext = Math.floorDiv(btext - 1, TiledBitmap.TILE_SIZE);
                        for (int ty = startTytext; ty <= endTytext; ty++) {
                            for (int tx = startTxtext; tx <= endTxtext; tx++) {
                                BitmapBuffer tile = bitmap.getTileIfPresent(tx, ty);
                                tc.snapshotTile(tile, tx, ty, ltext, ttext, ritext, btext);
                                if (tile == null) tile = bitmap.getOrCreateTile(tx, ty);
                                Canvas tileC = tile.canvas;
                                int tileLeft = tx * TiledBitmap.TILE_SIZE;
                                int tileTop = ty * TiledBitmap.TILE_SIZE;
                                tileC.save();
                                tileC.clipRect(Math.max(0, ltext - tileLeft),
                                        Math.max(0, ttext - tileTop),
                                        Math.min(TiledBitmap.TILE_SIZE, ritext - tileLeft),
                                        Math.min(TiledBitmap.TILE_SIZE, btext - tileTop));
                                tileC.translate(-tileLeft, -tileTop);
                                tileC.drawText(lengthText, startX, baseline, textPaint);
                                tileC.restore();
                                tile.reset();
                            }
                        }
                    }
                }
            }
        }
        
        // Commits the collected points against the bitmap size. This is skipped only by the early
        // return for null arguments.
        strokeBuffer.commit(bitmap.width, bitmap.height);
    }
    
    public void drawDot(CanvasDrawer tc, BrushTip dp, final boolean isPixelMode, final int color, final float brushSize, final float cx, final float cy) {
        // Draws a round dot as a circle of radius max(1, size/2) traced with 64 points, starting
        // at angle 0 and going a full turn. Pressure rises to 1 halfway round and falls back, as
        // in drawPenStroke; size 10 gives radius 5. The seed comes from getSeedTime.
        if (tc == null) return;
        int sz = Math.round(brushSize);
        sz = Utils.clampInt(sz, 1, Utils.dpToPx(60));
        float rd = Math.max(1, brushSize / 2);
        float amx = cx + rd, ay = cy;
        Brush br = new Brush(tc, dp, isPixelMode, color, sz, false, 1.0f, false);
        long sd = getSeedTime();
        br.random.setSeed(sd);
        br.startBranch(amx, ay, 0.0f, false, 0.0f, false, true);
        int st = 64;
        for (int i = 1; i <= st; i++) {
            float t = (float) i / st;
            float pr = 1.0f - Math.abs(2.0f * t - 1.0f);
            float ang = 6.2831855f * t;
            float px = (float) Math.cos(ang) * rd + cx;
            float py = (float) Math.sin(ang) * rd + cy;
            br.addPoint(px, py, 0.0f, false, 0.0f, false, pr, true);
        }
        br.endBranch(amx, ay);
    }
    
    public void clearCache() {
        // The tile is recycled only if not already recycled. Every field returns to its empty
        // state, so the next drawOverlay reallocates and redraws.
        if (cacheTile != null && !cacheTile.recycled) {
            cacheTile.recycle();
        }
        cacheTile = null;
        tileCanvas = null;
        cacheWidth = 0;
        cacheHeight = 0;
        cacheKey = Integer.MIN_VALUE;
    }
}
