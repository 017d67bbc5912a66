/*
 * Erases by turning touch input into Brush strokes blended with PorterDuff DST_OUT. For each
 * pointer id it keeps one Brush plus the last raw position and time, in four maps that are filled
 * and cleared together. A first touch starts recording in the host's tile cache, moves feed points
 * to the strokes, and the final lift stops recording and, if anything changed, pushes a history
 * step to the current page. Multi-finger navigation and input that Utils.isDrawingInput rejects
 * are handed to the viewport, which is told this eraser is its delegate so isActive stays true.
 * The class also builds the size and opacity slider panel and draws a hover outline of the eraser
 * size.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class EraserTool implements Tool {
    /**
     * Active Brush per pointer id; a pointer stays in this map from its down until its up, a
     * cancel, or clearStrokes.
     */
    public final HashMap strokesByPointer = new HashMap();
    /**
     * Last raw (untransformed) x per pointer id, read on move to compute speed; the y and time
     * maps below use the same keys.
     */
    public final HashMap lastXByPointer = new HashMap();
    public final HashMap lastYByPointer = new HashMap();
    public final HashMap lastTimeByPointer = new HashMap();
    public final DrawCore host;
    /**
     * Fed each accepted drawing event so drawForeground can place the size outline at the pointer.
     */
    public final HoverTracker strokeCursor = new HoverTracker();
    /**
     * Set by createView and set back to null by attachTo.
     */
    public RegulatorView opacitySlider = null;
    public HintBubble eraserPreview;
    public RegulatorView sizeSlider = null;

    public EraserTool(DrawCore host) {
        this.host = host;
    }

    @Override
    public boolean isActive() {
        DrawCore host = this.host;
        // True when the eraser is the instrument, or when the viewport is the instrument and
        // reports this eraser as its delegate, which is the state onTouchDown leaves after a
        // handoff.
        if (host == null || !(host.activeInstrument == this || (host.viewport != null && host.activeInstrument == host.viewport && host.viewport.delegateTool == this))) {
            return false;
        }
        return true;
    }

    @Override
    public void drawPreview(Canvas canvas) {
        // The bubble shows only while the eraser itself is the instrument, not during a viewport
        // handoff; it is created on first use and then kept.
        if (host.activeInstrument != this) {
            return;
        }
        HintBubble bubble = eraserPreview;
        if (bubble == null) {
            bubble = new HintBubble(host, host.activity.getString(R.string.hint_eraser), "ERASER");
            eraserPreview = bubble;
        }
        bubble.draw(canvas);
    }

    @Override
    public void attachTo(View view) {
        // Drops references to sliders from an earlier createView and discards any strokes in
        // progress; the tile-cache recording is left as it is.
        this.sizeSlider = null;
        this.opacitySlider = null;
        clearStrokes();
    }

    @Override
    public String getDescription() {
        DrawCore host = this.host;
        return (host != null && host.activity != null) ? this.host.activity.getString(R.string.instrumentEraser) : "Eraser";
    }

    @Override
    public List getItems() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean onKey(KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        try {
            int action = Utils.getActionMasked(event);
            DrawCore host = this.host;

            // Action 3 is ACTION_CANCEL: strokes are dropped and the tile-cache recording is
            // rolled back rather than committed as a history step.
            if (action == 3) {
                clearStrokes();
                if (host.tileCache != null) {
                    host.tileCache.rollbackRecording();
                }
                host.invalidateView();
                return true;
            }

            // Multi-touch gestures go to the viewport for navigation
            if (event.getPointerCount() > 1
                    && ((Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey()) || AppSettings.useOnlySPen())) {
                // Strokes are cleared and the recording rolled back before the switch, discarding
                // the stroke the first finger had begun; the viewport gets this same event before
                // delegateTool is set.
                clearStrokes();
                if (host.tileCache != null) {
                    host.tileCache.rollbackRecording();
                }
                host.setInstrument(host.viewport);
                host.viewport.onTouchDown(event);
                host.viewport.delegateTool = host.eraserTool;
                return true;
            }

            // Events that Utils.isDrawingInput rejects also go to the viewport, but strokes are kept
            // here.
            if (!Utils.isDrawingInput(event)) {
                // Unlike the multi-touch case, strokes and the recording are left untouched here.
                host.setInstrument(host.viewport);
                host.viewport.onTouchDown(event);
                host.viewport.delegateTool = host.eraserTool;
                return true;
            }

            // Brush coordinates come from transformEvent, while speed and last positions use the
            // raw event, so speed is measured in view pixels whatever the zoom.
            MotionEvent transformEvent = host.viewport.transformEvent(event);
            this.strokeCursor.onMotionEvent(event);
            HashMap map = this.strokesByPointer;
            HashMap hashMap = this.lastXByPointer;
            HashMap hashMap2 = this.lastYByPointer;
            HashMap hashMap3 = this.lastTimeByPointer;

            BrushTip currentTip;
            int pointerIndex;
            PanScaleTool viewport;

            // Code 211 is treated like 0: it starts recording and uses pointer index 0. Code 5
            // (ACTION_POINTER_DOWN) adds a stroke without starting a new recording, so every
            // finger of one gesture shares a single recording.
            if (action == 0 || action == 5 || action == 211) {
                currentTip = AppSettings.getEraserPreset();
                boolean pixelMode = host.viewport != null && host.viewport.isPixelArtMode();
                int iconColorValue = getIcon(pixelMode);
                if (action == 5) {
                    // The pointer index sits in bits 8–15 of the action; for example, 0x0105 gives
                    // 1. An out-of-range result falls back to 0 below.
                    pointerIndex = (transformEvent.getAction() & 0xFF00) >> 8;
                } else {
                    pointerIndex = 0;
                }
                if (pointerIndex < 0 || pointerIndex >= transformEvent.getPointerCount()) {
                    pointerIndex = 0;
                }
                int pointerId = transformEvent.getPointerId(pointerIndex);
                if (action == 0 || action == 211) {
                    host.tileCache.startRecording();
                }
                host.project.onEditFinished(true);
                viewport = host.viewport;
                float currentScale;
                if (viewport == null) {
                    currentScale = 1.0f;
                } else {
                    currentScale = viewport.scale;
                }
                // Pixel-art mode uses the alternate size setting, and a missing viewport uses
                // scale 1.0; the colour from getIcon carries the eraser opacity in its alpha.
                Brush brush = new Brush(host.tileCache, currentTip, pixelMode, iconColorValue, pixelMode ? AppSettings.getEraserSizeAlt() : AppSettings.getEraserSize(), AppSettings.isSizeRelativeToScreen(), currentScale, true);
                // With DST_OUT the result is the destination times (1 − source alpha), so only
                // alpha matters: opacity 255 removes pixels fully, and about 128 leaves roughly
                // half.
                brush.setBlendMode(PorterDuff.Mode.DST_OUT);
                HashMap strokesMap = map;
                strokesMap.put(pointerId, brush);

                int toolType;
                // getToolType exists from API 14 on; older devices are treated as tool type 1, the
                // finger value, and the tool type selects which calibration ranges apply.
                if (Build.VERSION.SDK_INT >= 14) {
                    toolType = transformEvent.getToolType(pointerIndex);
                } else {
                    toolType = 1;
                }

                HashMap lastXMap = hashMap;
                lastXMap.put(pointerId, event.getX(pointerIndex));
                HashMap lastYMap = hashMap2;
                lastYMap.put(pointerId, event.getY(pointerIndex));
                HashMap lastTimeMap = hashMap3;
                lastTimeMap.put(pointerId, event.getEventTime());

                float pressureMin = AppSettings.getPressureWorkingMin(toolType);
                float pressureMax = AppSettings.getPressureWorkingMax(toolType);
                float sizeMin = AppSettings.getSizeWorkingMin(toolType);
                float sizeMax = AppSettings.getSizeWorkingMax(toolType);
                float tiltMin = AppSettings.getTiltMin(toolType);
                float tiltMax = AppSettings.getTiltMax(toolType);
                float speedMin = AppSettings.getSpeedMin(toolType);
                float speedMax = AppSettings.getSpeedMax(toolType);

                // Only whether the tilt and speed ranges are calibrated reaches the brush; no tilt
                // reading is taken here.
                boolean hasTilt = (tiltMin != -1.0f && tiltMax != -1.0f && tiltMin != tiltMax);
                boolean hasSpeed = (speedMin != -1.0f && speedMax != -1.0f && speedMin != speedMax);

                // -1 marks an uncalibrated range
                float normalizedPressure = 0.0f;
                // Equal bounds are skipped as well, which avoids dividing by zero. For example,
                // with min 0.2 and max 0.8, a raw 0.5 gives (0.5 − 0.2) / 0.6 = 0.5, and a raw 0.9
                // gives 1.17, which is clamped to 1.
                if (pressureMin != -1.0f && pressureMax != -1.0f && pressureMin != pressureMax) {
                    normalizedPressure = transformEvent.getPressure(pointerIndex);
                    float range = pressureMax - pressureMin;
                    normalizedPressure = Utils.clampFloat((normalizedPressure - pressureMin) / range, 0.0f, 1.0f);
                }

                float normalizedSize = 0.0f;
                // Contact size uses the same mapping; an uncalibrated size passes 0.
                if (sizeMin != -1.0f && sizeMax != -1.0f && sizeMin != sizeMax) {
                    normalizedSize = transformEvent.getSize(pointerIndex);
                    float range = sizeMax - sizeMin;
                    normalizedSize = Utils.clampFloat((normalizedSize - sizeMin) / range, 0.0f, 1.0f);
                }

                brush.startBranch(transformEvent.getX(pointerIndex), transformEvent.getY(pointerIndex), normalizedPressure, hasTilt, normalizedSize, hasSpeed, false);
            } else {
                float pointSpeed;
                long eventTime;
                Float lastXValue;
                Float lastYValue;
                Long lastTimeValue;
                Brush m;

                if (action == 2 || action == 213) {
                    // Every pointer in the event is visited, but only ids that have a Brush get
                    // points, so pointers this tool did not start are ignored.
                    for (int i2 = 0; i2 < transformEvent.getPointerCount(); i2++) {
                        int pointerId2 = transformEvent.getPointerId(i2);
                        m = (Brush) map.get(pointerId2);
                        if (m != null) {
                            host.project.onEditFinished(true);
                            float x = event.getX(i2);
                            float y = event.getY(i2);
                            eventTime = event.getEventTime();
                            lastXValue = (Float) hashMap.get(pointerId2);
                            lastYValue = (Float) hashMap2.get(pointerId2);
                            lastTimeValue = (Long) hashMap3.get(pointerId2);
                            // Pointer speed in pixels per millisecond since the previous event
                            if (lastXValue != null && lastYValue != null && lastTimeValue != null) {
                                // Elapsed time is at least 1 ms, so equal timestamps do not divide
                                // by zero. For example, moving 3 px across and 4 px down in 10 ms
                                // gives 5 / 10 = 0.5 px per ms.
                                long elapsed = eventTime - lastTimeValue;
                                if (elapsed <= 0L) {
                                    elapsed = 1L;
                                }
                                float dx = x - lastXValue;
                                float dy = y - lastYValue;
                                pointSpeed = (float) Math.sqrt(dy * dy + dx * dx) / elapsed;
                            } else {
                                pointSpeed = 0.0f;
                            }
                            // The new position and time are stored after use, so the next move
                            // measures from this point.
                            hashMap.put(pointerId2, x);
                            hashMap2.put(pointerId2, y);
                            hashMap3.put(pointerId2, eventTime);

                            int toolType;
                            if (Build.VERSION.SDK_INT >= 14) {
                                toolType = transformEvent.getToolType(i2);
                            } else {
                                toolType = 1;
                            }

                            float pressureMin = AppSettings.getPressureWorkingMin(toolType);
                            float pressureMax = AppSettings.getPressureWorkingMax(toolType);
                            float sizeMin = AppSettings.getSizeWorkingMin(toolType);
                            float sizeMax = AppSettings.getSizeWorkingMax(toolType);
                            float maxSpeed = AppSettings.getBrushSpeedWorkingMax();
                            float tiltMin = AppSettings.getTiltMin(toolType);
                            float tiltMax = AppSettings.getTiltMax(toolType);
                            float speedMin = AppSettings.getSpeedMin(toolType);
                            float speedMax = AppSettings.getSpeedMax(toolType);

                            boolean hasTilt = (tiltMin != -1.0f && tiltMax != -1.0f && tiltMin != tiltMax);
                            boolean hasSpeed = (speedMin != -1.0f && speedMax != -1.0f && speedMin != speedMax);
                            boolean hasMaxSpeed = (maxSpeed != -1.0f && maxSpeed != 0.0f);

                            float normalizedPressure = 0.0f;
                            if (pressureMin != -1.0f && pressureMax != -1.0f && pressureMin != pressureMax) {
                                normalizedPressure = transformEvent.getPressure(i2);
                                float range = pressureMax - pressureMin;
                                normalizedPressure = Utils.clampFloat((normalizedPressure - pressureMin) / range, 0.0f, 1.0f);
                            }

                            float normalizedSize = 0.0f;
                            if (sizeMin != -1.0f && sizeMax != -1.0f && sizeMin != sizeMax) {
                                normalizedSize = transformEvent.getSize(i2);
                                float range = sizeMax - sizeMin;
                                normalizedSize = Utils.clampFloat((normalizedSize - sizeMin) / range, 0.0f, 1.0f);
                            }

                            float normalizedSpeed = 0.0f;
                            // Speed is divided by the working maximum and clamped; for example,
                            // 0.5 with a maximum of 2 gives 0.25. A maximum of -1 or 0 leaves the
                            // speed at 0.
                            if (maxSpeed != -1.0f && maxSpeed != 0.0f) {
                                normalizedSpeed = Utils.clampFloat(pointSpeed / maxSpeed, 0.0f, 1.0f);
                            }
                            m.addPoint(transformEvent.getX(i2), transformEvent.getY(i2), normalizedPressure, hasTilt, normalizedSize, hasSpeed, normalizedSpeed, hasMaxSpeed);
                        }
                    }
                } else if (transformEvent.getAction() == 1 || action == 6 || action == 212) {
                    // Compares the raw transformEvent action with 1, the MotionEvent.ACTION_UP
                    // value, alongside the codes from Utils.getActionMasked.
                    if (action == 6) {
                        // Pointer-up takes its index from bits 8–15, as pointer-down does; a plain
                        // up uses index 0.
                        pointerIndex = (transformEvent.getAction() & 0xFF00) >> 8;
                    } else {
                        pointerIndex = 0;
                    }
                    if (pointerIndex < 0 || pointerIndex >= transformEvent.getPointerCount()) {
                        pointerIndex = 0;
                    }
                    int pointerId3 = transformEvent.getPointerId(pointerIndex);
                    Brush finishedBrush = (Brush) map.get(pointerId3);
                    // Only this pointer's state is removed, so other fingers keep erasing;
                    // endBranch runs only if the pointer had a Brush.
                    map.remove(pointerId3);
                    hashMap.remove(pointerId3);
                    hashMap2.remove(pointerId3);
                    hashMap3.remove(pointerId3);
                    if (finishedBrush != null) {
                        finishedBrush.endBranch(transformEvent.getX(pointerIndex), transformEvent.getY(pointerIndex));
                    }

                    // On the final lift (raw action 1, or code 212) the recording stops. Only a
                    // dirty cache adds a history step from its snapshot and dirty rect, after
                    // which the snapshots are cleared.
                    if (transformEvent.getAction() == 1 || action == 212) {
                        if (host.tileCache != null && host.tileCache.recording) {
                            host.tileCache.stopRecording();
                            if (host.tileCache.isDirty()) {
                                host.project.getCurrentPage().addHistoryStep(host.tileCache.makeSnapshot(), host.tileCache.dirtyRect, host.statusText);
                                host.tileCache.clearSnapshots();
                                host.project.onEditFinished(true);
                            }
                        }
                        // All maps are emptied even if other pointers still had entries, so no
                        // stroke carries into the next gesture.
                        map.clear();
                        hashMap.clear();
                        hashMap2.clear();
                        hashMap3.clear();
                    }
                }
            }

            // Only a separate transformed copy is recycled; the original event belongs to the
            // caller.
            if (transformEvent != event) {
                transformEvent.recycle();
            }
            host.invalidateView();
            return true;
        } catch (Exception e) {
            Logger.error(e);
        } catch (OutOfMemoryError e2) {
            Logger.error(e2);
        }

        return true;
    }

    @Override
    public boolean onTouchMove(MotionEvent event) {
        // Only the hint bubble receives these events; false is returned until drawPreview has
        // created it.
        HintBubble bubble = eraserPreview;
        return bubble != null && bubble.onTouch(event);
    }

    @Override
    public String getName() {
        return "eraser";
    }

    @Override
    public View createView(int orientation, Context context) {
        RegulatorView sizeRegulator = new RegulatorView(context);
        RegulatorView opacityRegulator = new RegulatorView(context);
        this.sizeSlider = sizeRegulator;
        this.opacitySlider = opacityRegulator;
        EdgeEffectHelper preview = new EdgeEffectHelper(6);
        FrameRenderer previewRenderer = new FrameRenderer(this.host, preview);
        // The size range of 1 px to 90 dp in pixels matches the clamp in drawForeground.
        sizeRegulator.setMinValue(1);
        sizeRegulator.setMaxValue(Utils.dpToPx(90));
        sizeRegulator.setToolResId(R.drawable.ic_list);
        sizeRegulator.setHint(context.getString(R.string.diameter));
        sizeRegulator.setGetter(new AlphaPreviewDrawer(this, 0));
        sizeRegulator.setSaver(new SliderChangeListener(this, opacityRegulator, 0));
        sizeRegulator.setPreviewDrawer(previewRenderer);
        sizeRegulator.setApplier(new ActionAdapter(this.host));
        sizeRegulator.setPixelModeLogoEnabled(new AlphaPreviewDrawer(this, 1));
        sizeRegulator.setMinimumWidth(Utils.dpToPx(280));
        sizeRegulator.setMinimumHeight(Utils.dpToPx(44));
        sizeRegulator.setOnClickListener(new ActionClickHandler(this, 1));
        opacityRegulator.setApplier(new ActionAdapter(this.host));
        opacityRegulator.setPixelModeLogoEnabled(new AlphaPreviewDrawer(this, 2));
        // The opacity range of 5–255 matches the clamp in getIcon, so the slider cannot reach
        // fully transparent.
        opacityRegulator.setMinValue(5);
        opacityRegulator.setMaxValue(255);
        opacityRegulator.setToolResId(R.drawable.ic_opacity);
        opacityRegulator.setHint(context.getString(R.string.opacity));
        opacityRegulator.setGetter(new AlphaPreviewDrawer(this, 3));
        opacityRegulator.setSaver(new SliderChangeListener(this, sizeRegulator, 1));
        opacityRegulator.setPreviewDrawer(new AlphaPreviewDrawer(this, 4));
        opacityRegulator.setRegulationMode(1);
        opacityRegulator.setMinimumWidth(Utils.dpToPx(280));
        opacityRegulator.setMinimumHeight(Utils.dpToPx(44));
        LinearLayout layout = new LinearLayout(context);
        // An orientation argument of 2 gives a vertical layout (1); any other value gives a
        // horizontal one (0). Gravity 17 is CENTER.
        layout.setOrientation(orientation == 2 ? 1 : 0);
        layout.setGravity(17);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 shares space equally with the
        // other slider, with a 15 × 4 dp spacer between them.
        layout.addView(sizeRegulator, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        layout.setPadding(Utils.dpToPx(8), Utils.dpToPx(4), Utils.dpToPx(8), Utils.dpToPx(4));
        layout.addView(new View(context), new LinearLayout.LayoutParams(Utils.dpToPx(15), Utils.dpToPx(4)));
        layout.addView(opacityRegulator, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        layout.setMinimumWidth(Utils.dpToPx(310));
        return layout;
    }

    @Override
    public void drawOverlay(Canvas canvas) {
    }

    @Override
    public void reset2() {
        // Unlike release, this drops strokes without stopping or committing the tile-cache
        // recording.
        clearStrokes();
    }

    @Override
    public View.OnClickListener getClickListener() {
        return new ActionClickHandler(this, 0);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public Integer getIcon(boolean pixelMode) {
        BrushTip brushTip = AppSettings.getEraserPreset();
        // Alpha is the preset's stamp opacity for the current mode, clamped to 5–255; RGB comes
        // from the brush colour, which DST_OUT ignores.
        int opacity = pixelMode ? brushTip.stampOpacityPixelMode255 : brushTip.stampOpacity255;
        opacity = Utils.clamp(opacity, 5, 255);
        int mainColor = AppSettings.getBrushColor();
        int red = Color.red(mainColor);
        int green = Color.green(mainColor);
        int blue = Color.blue(mainColor);
        return Color.argb(opacity, red, green, blue);
    }

    // Outlines the eraser size under the hovering pointer
    @Override
    public void drawForeground(Canvas canvas) {
        HoverTracker tracker = this.strokeCursor;
        Paint paint = tracker.paint;
        if (tracker.isRecentlyHovered()) {
            DrawCore dc = this.host;
            PanScaleTool tool = dc.viewport;
            // For example, a diameter of 40 at scale 2 draws an 80-px circle when sizes are
            // absolute, and a 40-px circle when they are relative to the screen, because 40 / 2 =
            // 20 is scaled back up to 40. The max with 1 keeps tiny relative sizes visible at high
            // zoom: a diameter of 4 at scale 10 still draws 10 px.
            float diameter = Utils.clamp(tool != null && tool.isPixelArtMode() ? AppSettings.getEraserSizeAlt() : AppSettings.getEraserSize(), 1, Utils.dpToPx(90));
            float screenSize;
            if (AppSettings.isSizeRelativeToScreen()) {
                screenSize = Math.max(diameter / dc.viewport.scale, 1.0f);
            } else {
                screenSize = diameter;
            }
            float viewEstimate = screenSize * dc.viewport.scale;
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            float x = tracker.x;
            float strokeY = tracker.y;
            float radius = viewEstimate / 2.0f;
            // A black ring one pixel inside a white ring keeps the outline visible over both light
            // and dark pixels.
            canvas.drawCircle(x, strokeY, radius - 1.0f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(tracker.x, tracker.y, radius, paint);
        }
    }

    @Override
    public int getOrder() {
        return R.drawable.menu_eraser;
    }

    @Override
    public void bindView(View view, DrawCore anchor) {
        DrawCore dc = this.host;
        TipsTransfer actions = dc.activity.tipsState;
        ToolPresetMenu menu = new ToolPresetMenu(this, dc, actions, view, true, false, 2);
        new ToolPopup(dc, menu).show();
    }

    @Override
    public View.OnLongClickListener getLongClickListener() {
        return new LongClickHandler3(this, 3);
    }

    @Override
    public Tool copy() {
        return null;
    }

    @Override
    public void release() {
        // Commits any open recording the same way as the final lift in onTouchDown, then clears
        // strokes.
        DrawCore host = this.host;
        if (host.tileCache != null && host.tileCache.recording) {
            host.tileCache.stopRecording();
            if (host.tileCache.isDirty()) {
                host.project.getCurrentPage().addHistoryStep(host.tileCache.makeSnapshot(), host.tileCache.dirtyRect, host.statusText);
                host.tileCache.clearSnapshots();
                host.project.onEditFinished(true);
            }
        }
        clearStrokes();
    }

    public final void clearStrokes() {
        HashMap map = this.strokesByPointer;
        // Each Brush drops its stroke data before the map is emptied; null entries are skipped.
        for (Brush brush : (Collection<Brush>) map.values()) {
            if (brush != null) {
                brush.clearStrokeData();
            }
        }
        map.clear();
        this.lastXByPointer.clear();
        this.lastYByPointer.clear();
        this.lastTimeByPointer.clear();
    }
}
