/*
 * Draws the editor's canvas and handles its calibration and key input. It renders a checkerboard,
 * the page fill, a watermark, an optional grid, the cached layer composites around the live active
 * layer, and the active tool's overlay and foreground. It learns per-tool-type touch size and
 * pressure ranges, and a drawing speed range, from raw touch events. It maps the volume keys and
 * the stylus eraser to temporary tool switches. reset2 builds backgroundCache and foregroundCache
 * from the visible layers below and above the active layer, and drawForeground draws them around
 * that layer. One shared Paint serves every drawing step, so steps reset state such as the shader
 * and text alignment after use.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements Tool with empty, false or null results for many menu and selection hooks. The real
 * work is in onTouchDown, onKey, drawForeground and reset2, which share the fields below.
 */
public final class SystemTool implements Tool {

	/**
	 * Editor core whose project, viewport, view and tool fields every drawing and input path
	 * reads. Its setInstrument call performs all temporary tool switches.
	 */
	public final DrawCore editor;
	/**
	 * Single Paint reused by the checkerboard, page fill, watermark, grid, layer drawing and the
	 * no-project message, and by reset2 while compositing. Each user overwrites the colour, style,
	 * alpha and flags it relies on.
	 */
	public final Paint paint = new Paint();
    /**
     * Screen rectangle of the no-project message box, reused instead of allocated per frame.
     */
    public final RectF textRect = new RectF();

    // Cached composition of the visible layers below and above the current layer
    public TiledBitmap backgroundCache = null;
	/**
	 * Hash of the layer ids and opacities baked into backgroundCache. Zero marks an unusable
	 * cache, and drawForeground then skips it.
	 */
	public int backgroundCacheHash = 0;
    /**
     * Wall-clock milliseconds of the last reset2 build. A layer whose lastModified is newer makes
     * reset2 redraw this side.
     */
    public long backgroundCacheTime = 0L;

    /**
     * Composite of the visible layers above the active layer, drawn over the live layer and the
     * tool overlay.
     */
    public TiledBitmap foregroundCache = null;
	/**
	 * Same role as backgroundCacheHash, for the layers above the active one.
	 */
	public int foregroundCacheHash = 0;
    /**
     * Build time of foregroundCache, compared with the newest lastModified of its layers.
     */
    public long foregroundCacheTime = 0L;

    /**
     * Reused path holding the watermark text outline on API 26 and later.
     */
    public final Path textPath = new Path();
    /**
     * Page bounds in view pixels, clamped to the view. It is also the viewport area the grid code
     * inverse-maps, and part of the grid cache key.
     */
    public final Rect clipRect = new Rect();
    /**
     * Page rectangle mapped through the image matrix before it is rounded and clamped into
     * clipRect.
     */
    public final RectF bounds = new RectF();
    /**
     * The four view corners as x,y pairs, inverse-mapped to page coordinates to test whether the
     * view shows space beyond the page.
     */
    public final float[] cornerPoints = new float[8];
    // Checkerboard shader, rebuilt only when gray or size changes
    public BitmapShader patternShader = null;
    /**
     * Translation applied to the shader on each call, so the checkerboard shifts by the offset
     * passed to drawCheckerboard.
     */
    public final Matrix patternMatrix = new Matrix();
    /**
     * Gray shade and square size the current patternShader was built for. The -1 start cannot
     * match a real call before the shader exists.
     */
    public int patternGray = -1;
    public int patternSize = 0;
    /**
     * Cached watermark colour and the background colour it was derived from.
     */
    public Integer gridColor = null;
    public Integer cachedGridColorInt = null;
    /**
     * Measured watermark width and the pixel text size it was measured at. The text is remeasured
     * only when that size changes.
     */
    public Float textWidth = null;
    public Float textSize = null;
    /**
     * Grid colour and the hash of background colour and grid opacity it was derived from.
     */
    public Integer stripeColor = null;
    public Integer stripeHash = null;
    /**
     * Scratch array for four x,y corners. The grid code uses it both for the viewport rectangle
     * and for the page outline.
     */
    public final float[] tmpPoints = new float[8];
    /**
     * Grid geometry as page-space x,y pairs, rewritten in place to screen pixels. A grid that
     * needs more floats than it holds causes a reallocation with spare room.
     */
    public float[] lineBuffer = new float[4000]; // grows on demand
    /**
     * Page outline in screen pixels. Every grid mode clips to it, so lines stay inside a rotated
     * or partly visible page.
     */
    public final Path clipPath = new Path();
    /**
     * Number of floats (not lines or points) in lineBuffer that belong to the cached grid. It is
     * passed as the count to drawLines or drawPoints.
     */
    public int lineCount = 0;
    // Grid cache key: the grid is only recomputed when mode, page size,
    // clip rect, grid size or view transform changed.
    public int cachedMode = -1;
    /**
     * The -1 start of cachedMode matches none of modes 1 to 5, so the first frame with a grid
     * always computes it. These fields record the page size and clipRect edges it was built for.
     */
    public int cachedWidth = 0, cachedHeight = 0;
    public int cachedLeft = 0, cachedTop = 0, cachedRight = 0, cachedBottom = 0;
    /**
     * Grid size after each mode's own minimum: 20 for hexagons, 10 for dots, and the raw setting
     * for crosses, squares and lines.
     */
    public float cachedScale = 0f;
    /**
     * Viewport scale, offsets and rotation, compared with exact float equality. Any pan, zoom or
     * rotation therefore rebuilds the grid.
     */
    public float cachedViewScale = 0f, cachedViewTx = 0f, cachedViewTy = 0f, cachedViewRot = 0f;

    /**
     * Tool to restore when a temporary switch ends. It is shared by the stylus eraser path and
     * both volume keys, and is null when no switch is pending.
     */
    public Tool savedTool = null;
    /**
     * True from a volume-down DOWN until its UP, so key auto-repeat does not switch tools again.
     */
    public boolean volumeDownHeld = false;
    // Set while the stylus eraser button/tip switched to the eraser tool.
    public boolean eraserActive = false;

    /**
     * Touch-size calibration for the current gesture's tool type. A value of -1 means no data yet,
     * and trackMax, trackMin and the inline minimum updates take the first sample as is.
     */
    public float sizeWorkingMax = 0, sizeWorkingMin = 0;
    public float sizeAbsoluteMax = 0, sizeAbsoluteMin = 0;

    /**
     * Pressure calibration, kept with the same working and absolute scheme as size.
     */
    public float pressureWorkingMax = 0, pressureWorkingMin = 0;
    public float pressureAbsoluteMax = 0, pressureAbsoluteMin = 0;

    /**
     * Speed in view pixels per millisecond. Unlike size and pressure, it is loaded and saved
     * without a tool type.
     */
    public float brushSpeedWorkingMax = 0;
    public float brushSpeedAbsoluteMax = 0;

    /**
     * Pointer id that calibration follows. ACTION_DOWN sets it to the first pointer; UP, CANCEL or
     * the lifting of that pointer reset it to -1.
     */
    public int activePointerId = -1;
    /**
     * Tool type captured at ACTION_DOWN. It selects which per-type settings are loaded at the
     * start of a gesture and saved at its end.
     */
    public int toolType = MotionEvent.TOOL_TYPE_FINGER;
    /**
     * Position and time of the last sample of the tracked pointer, the base of the speed estimate.
     */
    public float lastX = 0, lastY = 0;
    public long lastEventTime = 0;
    /**
     * Set once a single-pointer move was measured. Settings are persisted at UP or CANCEL only
     * when this is true.
     */
    public boolean moved = false;
    /**
     * When non-zero, drawForeground fills the whole canvas with this colour after the layers and
     * before the active tool's foreground.
     */
    public int backgroundColor = 0;
	
    public SystemTool(DrawCore editor) {
        this.editor = editor;
    }

    /**
     * Absolute maximum: -1 means "no data yet", otherwise jumps up to any larger value.
     */
    public static float trackMax(float current, float value) {
        // Returns value when current is -1. A larger value returns MenuUtils.mapValue(value,
        // current, 1, current); an equal or smaller value keeps current. It is used for the
        // absolute maxima of size, pressure and speed.
        if (current == -1f || value > current) {
            return current == -1f ? value : MenuUtils.mapValue(value, current, 1f, current);
        }
        return current;
    }

    /**
     * Working maximum: -1 means "no data yet", otherwise moves quickly towards larger
     * values (0.05) and slowly towards smaller ones (0.0002).
     */
    public static float trackMin(float current, float value) {
        // Used for the working maxima. A value above current passes rate 0.05 to
        // MenuUtils.mapValue, and any other value passes 0.0002. For example, with current 0.5, a
        // sample of 0.8 picks 0.05 and a sample of 0.3 picks 0.0002.
        if (current == -1f) return value;
        float decay = (value > current) ? 0.05f : 0.0002f;
        return MenuUtils.mapValue(value, current, decay, current);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void drawPreview(Canvas canvas) {
    }

    /**
     * Attaching to a view clears both held-state flags, so a key or stylus press begun before the
     * switch cannot leave a stale flag; savedTool is left untouched.
     */
    @Override
    public void attachTo(View newView) {
        this.volumeDownHeld = false;
        this.eraserActive = false;
    }

	@Override
	public String getDescription() {
        return "system";
	}

    @Override
    public List getItems() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Handles down, move, up, cancel and pointer-up actions. It first applies the stylus eraser
     * switch, then updates the size, pressure and speed calibration for the tracked pointer, and
     * persists the result at the end of a gesture. It always returns false.
     */
    @Override
    public boolean onTouchDown(MotionEvent event) {
        // Stylus secondary button or eraser tip switches to the eraser while pressed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The button state is compared with ==, so these values match only when that single
            // button is down.
            boolean penSecondary = (event.getButtonState() == MotionEvent.BUTTON_SECONDARY)
                                || (event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY)
                                || (MotionEventTools.getToolType(event) == MotionEvent.TOOL_TYPE_ERASER);

            // This test runs on every event that reaches this method. The eraser therefore stays
            // on from the first event with the button or eraser tip until the first event without
            // it.
            if (penSecondary) {
                // The eraserActive flag makes savedTool get captured once per press. Without it, a
                // second down would save editor.eraserTool as the tool to restore. savedTool is
                // shared with the volume-key handling in onKey.
                if (!this.eraserActive) {
                    Logger.log("Set eraser on...");
                    // Captures the current tool before the switch, so it can be restored when the
                    // button is released.
                    this.savedTool = editor.activeInstrument;
                    editor.setInstrument(editor.eraserTool);
                    this.eraserActive = true;
                }
            } else {
                if (this.eraserActive) {
                    Logger.log("Set eraser off...");
                    editor.setInstrument(this.savedTool);
                    this.savedTool = null;
                    this.eraserActive = false;
                }
            }
        }

        // Masking out the pointer-index bits lets the branches below compare only the kind of
        // action.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // Starts a gesture: tracks the first pointer and loads the stored calibration for its tool
        // type. Each tool type therefore keeps its own size and pressure ranges.
        if (action == MotionEvent.ACTION_DOWN) {
            // Below API 14 the tool type cannot be queried, so finger is assumed.
            int type = MotionEvent.TOOL_TYPE_FINGER;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) type = MotionEventTools.getToolType(event);
            
            activePointerId = event.getPointerId(0);
            toolType = type;
            
            sizeWorkingMax = AppSettings.getSizeWorkingMax(type);
            sizeWorkingMin = AppSettings.getSizeWorkingMin(type);
            sizeAbsoluteMax = AppSettings.getSizeAbsoluteMax(type);
            sizeAbsoluteMin = AppSettings.getSizeAbsoluteMin(type);

            pressureWorkingMax = AppSettings.getPressureWorkingMax(type);
            pressureWorkingMin = AppSettings.getPressureWorkingMin(type);
            pressureAbsoluteMax = AppSettings.getPressureAbsoluteMax(type);
            pressureAbsoluteMin = AppSettings.getPressureAbsoluteMin(type);
            
            // The speed bounds are shared by all tool types.
            brushSpeedWorkingMax = AppSettings.getBrushSpeedWorkingMax();
            brushSpeedAbsoluteMax = AppSettings.getBrushSpeedAbsoluteMax();

            lastX = event.getX();
            lastY = event.getY();
            lastEventTime = event.getEventTime();
            // Cleared so that a tap without a measured move saves nothing.
            moved = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Finds where the tracked pointer sits in this event. -1 means it is absent, and the
            // event is then ignored.
            int index = event.findPointerIndex(activePointerId);

            if (index != -1) {
                // Multitouch gestures are not used for calibration
                if (event.getPointerCount() > 1) {
                    // Only position and time are updated here, so the next single-pointer move
                    // measures its speed from this point instead of across the multitouch stretch.
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                    lastEventTime = event.getEventTime();
                    return false;
                }
                // Raw size and pressure of the tracked pointer at this event. Historical batched
                // samples are not read.
                float size = event.getSize(index);
                float pressure = event.getPressure(index);

                // Absolute extremes
                sizeAbsoluteMax = trackMax(sizeAbsoluteMax, size);
                // The absolute minimum mirrors trackMax. The first sample is taken as is, smaller
                // samples go through mapValue with factor 1, and larger ones leave it unchanged.
                if (sizeAbsoluteMin == -1f || size < sizeAbsoluteMin) {
                    sizeAbsoluteMin = (sizeAbsoluteMin == -1f) ? size
                        : MenuUtils.mapValue(size, sizeAbsoluteMin, 1f, sizeAbsoluteMin);
                }
                pressureAbsoluteMax = trackMax(pressureAbsoluteMax, pressure);
                if (pressureAbsoluteMin == -1f || pressure < pressureAbsoluteMin) {
                    pressureAbsoluteMin = (pressureAbsoluteMin == -1f) ? pressure
                        : MenuUtils.mapValue(pressure, pressureAbsoluteMin, 1f, pressureAbsoluteMin);
                }
                
                // Working band
                sizeWorkingMax = trackMin(sizeWorkingMax, size);
                // The working minimum mirrors trackMin. A size below it picks rate 0.05 and a size
                // above it picks 0.0002; for example, working minimum 0.2 with size 0.1 picks
                // 0.05.
                sizeWorkingMin = sizeWorkingMin != -1f
                        ? MenuUtils.mapValue(size, sizeWorkingMin, size < sizeWorkingMin ? 0.05f : 0.0002f, sizeWorkingMin)
                        : size;
                // Pressure gets the same working max and min treatment as size.
                pressureWorkingMax = trackMin(pressureWorkingMax, pressure);
                pressureWorkingMin = pressureWorkingMin != -1f
                        ? MenuUtils.mapValue(pressure, pressureWorkingMin, pressure < pressureWorkingMin ? 0.05f : 0.0002f, pressureWorkingMin)
                        : pressure;

                moved = true;

                // Milliseconds since the last sample. It is clamped to 1, so two events with the
                // same timestamp cannot divide by zero.
                long timeDelta = event.getEventTime() - lastEventTime;
                if (timeDelta <= 0) timeDelta = 1;
                
                float distDx = event.getX(index) - lastX;
                float distDy = event.getY(index) - lastY;
                // Straight-line distance in view pixels. For example, dx 30 and dy 40 give 50,
                // which over 10 ms is a speed of 5 px/ms.
                float distance = (float)Math.sqrt(distDy * distDy + distDx * distDx);
                float speed = distance / timeDelta;

                // Zero-speed samples, such as a move reporting the same position, stay out of the
                // speed bounds.
                if (speed > 0) {
                    brushSpeedAbsoluteMax = trackMax(brushSpeedAbsoluteMax, speed);
                    brushSpeedWorkingMax = trackMin(brushSpeedWorkingMax, speed);
                    moved = true;
                }
                
                // Updated on every move of the tracked pointer, so each delta covers one event
                // interval.
                lastX = event.getX(index);
                lastY = event.getY(index);
                lastEventTime = event.getEventTime();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // On UP or CANCEL, the values are persisted only if a move was measured during the
            // gesture.
            if (moved) {
                // Store the observed values per tool type and persist them
                int type = toolType;
                // Only tool types below 5 are written into the AppSettings arrays. save still runs
                // for every type, with a key built by MenuUtils.typedKey from the type and the
                // field name.
                if (type < 5) {
                    AppSettings.pressureWorkingMax[type] = pressureWorkingMax;
                }
                AppSettings.save(pressureWorkingMax, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "pressureWorkingMax")}, false);
                if (type < 5) {
                    AppSettings.pressureWorkingMin[type] = pressureWorkingMin;
                }
                AppSettings.save(pressureWorkingMin, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "pressureWorkingMin")}, false);
                if (type < 5) {
                    AppSettings.pressureAbsoluteMax[type] = pressureAbsoluteMax;
                }
                AppSettings.save(pressureAbsoluteMax, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "pressureAbsoluteMax")}, false);
                if (type < 5) {
                    AppSettings.pressureAbsoluteMin[type] = pressureAbsoluteMin;
                }
                AppSettings.save(pressureAbsoluteMin, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "pressureAbsoluteMin")}, false);
                if (type < 5) {
                    AppSettings.sizeWorkingMax[type] = sizeWorkingMax;
                }
                AppSettings.save(sizeWorkingMax, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "sizeWorkingMax")}, false);
                if (type < 5) {
                    AppSettings.sizeWorkingMin[type] = sizeWorkingMin;
                }
                AppSettings.save(sizeWorkingMin, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "sizeWorkingMin")}, false);
                if (type < 5) {
                    AppSettings.sizeAbsoluteMax[type] = sizeAbsoluteMax;
                }
                AppSettings.save(sizeAbsoluteMax, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "sizeAbsoluteMax")}, false);
                if (type < 5) {
                    AppSettings.sizeAbsoluteMin[type] = sizeAbsoluteMin;
                }
                AppSettings.save(sizeAbsoluteMin, new Object[]{3, -1.0F, MenuUtils.typedKey(type, "sizeAbsoluteMin")}, false);
                // Speed is stored only after a positive value was seen, so -1 or 0 keeps the
                // earlier setting.
                if (brushSpeedWorkingMax != -1f && brushSpeedWorkingMax > 0f) {
                    AppSettings.brushSpeedWorkingMax = brushSpeedWorkingMax;
                    AppSettings.save(brushSpeedWorkingMax, new Object[]{3, -1.0F, "brushSpeedWorkingMax"}, false);
                }
                if (brushSpeedAbsoluteMax != -1f && brushSpeedAbsoluteMax > 0f) {
                    AppSettings.brushSpeedAbsoluteMax = brushSpeedAbsoluteMax;
                    AppSettings.save(brushSpeedAbsoluteMax, new Object[]{3, -1.0F, "brushSpeedAbsoluteMax"}, false);
                }
            }
            // Stops tracking until the next ACTION_DOWN.
            activePointerId = -1;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Extracts the index of the pointer that lifted from the action's index bits.
            int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // Bounds check before calling getPointerId with that index.
            if (actionIndex >= 0 && actionIndex < event.getPointerCount()) {
                int pointerId = event.getPointerId(actionIndex);
                // Lifting a secondary pointer leaves tracking unchanged. Lifting the tracked one
                // ends it, so moves of the remaining fingers are not mixed into its samples.
                if (pointerId == activePointerId) {
                    activePointerId = -1; // reset, wait for next down
                }
            }
        }
        return false;
	}

    /**
     * Does nothing and returns false; move calibration runs in onTouchDown's ACTION_MOVE branch
     * instead.
     */
    @Override
    public boolean onTouchMove(MotionEvent event) {
        return false;
    }

    @Override
    public String getName() {
        return "system";
    }

    /**
     * Does nothing unless the volume-keys setting is on. With it on, every volume-up and
     * volume-down event, and its brand-specific scan code, returns true so the key does not reach
     * other handlers. All other keys return false.
     */
    @Override // volume keys temporarily switch tools while held
    public boolean onKey(KeyEvent event) {
        if (!(Boolean)AppSettings.get(AppSettings.volumeKeysKey())) {
            return false;
        }
        // The scan code counts as volume up only when Build.BRAND equals one manufacturer's name,
        // compared case-insensitively.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
            (event.getScanCode() == 106 && Build.BRAND.equalsIgnoreCase("sony"))) {
            
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Auto-repeat DOWN events find the eraser already active and fall through to the
                // consuming return. Because savedTool is only set while empty, the first saved
                // tool survives the repeats.
                Tool current = editor.activeInstrument;
                // On the eraser or the viewport, nothing is switched, but the key is still consumed
                // at the return below.
                if (current != editor.eraserTool && current != editor.viewport) {
                    // A tool already saved by a pending stylus or volume-down switch is kept, so
                    // releasing restores the tool from before the first switch.
                    if (savedTool == null) {
                        savedTool = current;
                    }
                    editor.setInstrument(editor.eraserTool);
                    return true; // consume
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // UP restores and clears savedTool. With nothing saved, for example when the press
                // started on the eraser or the viewport, it only consumes the key.
                if (savedTool != null) {
                    editor.setInstrument(savedTool);
                    savedTool = null;
                }
            }
            return true; // consume
            
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
                   (event.getScanCode() == 105 && Build.BRAND.equalsIgnoreCase("sony"))) {
            
            // volumeDownHeld ignores auto-repeat DOWN events while the key is held, so gestureTool
            // is set once per press.
            if (event.getAction() == KeyEvent.ACTION_DOWN && !volumeDownHeld) {
                volumeDownHeld = true;
                // Same rule as volume up: an already saved tool is kept.
                if (savedTool == null) {
                    savedTool = editor.activeInstrument;
                }
                editor.setInstrument(editor.gestureTool);
                return true; // consume
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // Cleared on UP even when nothing was saved, so the next DOWN switches again.
                volumeDownHeld = false;
                if (savedTool != null) {
                    editor.setInstrument(savedTool);
                    savedTool = null;
                    return true; // consume
                }
            }
            return true; // consume
        }
        return false;
    }

    /**
     * Draws one frame. With a project and no drawingThread it stacks, in order: a checkerboard
     * where space beyond the page shows, the page fill, the watermark, the grid, the background
     * composite, the live active layer, the tool overlay, the foreground composite, the viewport
     * grid, an optional colour wash and the tool's foreground. Otherwise it shows a checkerboard
     * with a centred message.
     */
    @Override
    public void drawForeground(Canvas canvas) {
        if (AppSettings.isDebug()) PoolAndProfiler.startTimer(1);
        int grayColor = AppSettings.getCheckerShade();
        // The checker square side is 15 dp converted to pixels.
        int squareSize = Utils.dp(15);
        // A non-null drawingThread takes precedence: while it exists, only the message screen is
        // drawn, showing the thread's name.
        if (editor.drawingThread == null && editor.project != null) {
            // The animation and matrix are updated first, so every mapping below uses the same
            // transform within this frame.
            editor.viewport.updateRotationAnimation();
            final Page page = editor.project.getCurrentPage();
            editor.viewport.updateMatrix();
            // Page rectangle in page units, mapped to its screen bounding box. With rotation this
            // box is larger than the page itself.
            bounds.set(0, 0, page.getWidth(), page.getHeight());
            editor.viewport.imageMatrix.mapRect(bounds);
            
            // Floor and ceil round outwards, then the result is clamped to the view. For example,
            // a mapped left of -20.4 and right of 530.2 in a 480 px view give left 0 and right
            // 480.
            clipRect.left = Utils.clamp((int)Math.floor(bounds.left), 0, editor.view.getWidth());
            clipRect.right = Utils.clamp((int)Math.ceil(bounds.right), 0, editor.view.getWidth());
            clipRect.top = Utils.clamp((int)Math.floor(bounds.top), 0, editor.view.getHeight());
            clipRect.bottom = Utils.clamp((int)Math.ceil(bounds.bottom), 0, editor.view.getHeight());
            // A page entirely off-screen gives an inverted or zero-width rectangle. It is
            // normalised to empty, so the grid bounds start from a zero-size area.
            if ((clipRect.left >= clipRect.right) || (clipRect.top >= clipRect.bottom)) {
                clipRect.setEmpty();
            }
            boolean noLimit = AppSettings.isUnlimitedCanvas();
            boolean outOfCanvas = false;
            // With an unlimited canvas the area around the page always counts as visible, so the
            // corner test is skipped.
            if (!noLimit) {
                // Does any view corner lie outside the page?
                cornerPoints[0] = 0;
                cornerPoints[1] = 0;
                cornerPoints[2] = editor.view.getWidth();
                cornerPoints[3] = 0;
                cornerPoints[4] = editor.view.getWidth();
                cornerPoints[5] = editor.view.getHeight();
                cornerPoints[6] = 0;
                cornerPoints[7] = editor.view.getHeight();
                // Maps the screen corners to page coordinates. A corner outside 0..width or
                // 0..height means the view shows space beyond the page. This also holds for
                // rotated views, where clipRect, a bounding box, can cover the whole view while
                // the page does not.
                editor.viewport.inverseMatrix.mapPoints(cornerPoints);
                for (int i = 0; i < 8; i += 2) {
                    float x = cornerPoints[i];
                    float y = cornerPoints[i + 1];
                    if (x < 0 || x > page.getWidth() || y < 0 || y > page.getHeight()) {
                        outOfCanvas = true;
                        break;
                    }
                }
            }
            boolean outsideVisible = (noLimit || outOfCanvas);
            if (outsideVisible) {
                // The checker offset is the screen position of the page centre: the viewport
                // offset plus half the scaled page size.
                int checkerOffsetX = (int) (editor.viewport.offsetX + page.getWidth() * editor.viewport.scale * 0.5f);
                int checkerOffsetY = (int) (editor.viewport.offsetY + page.getHeight() * editor.viewport.scale * 0.5f);
                
                // Integer division by 7 moves the pattern one pixel for every seven pixels of
                // offset, and the remainder wraps it into one period. For example, offset 700 with
                // 30 px squares gives 700 / 7 = 100 and 100 % 60 = 40. Negative offsets give
                // negative remainders, which the repeating shader handles.
                int pX = (checkerOffsetX / 7) % (squareSize * 2);
                int pY = (checkerOffsetY / 7) % (squareSize * 2);
                
                drawCheckerboard(canvas, grayColor, squareSize, pX, pY);
            }
            // The page fill lies under the layers, which are transparent where nothing is drawn.
            {
                // Drawn under the image matrix, so the fill follows rotation and scale and covers
                // exactly the page.
                paint.setColor(AppSettings.getBackgroundColor());
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(false);
                int restoreCount = canvas.save();
                canvas.concat(editor.viewport.imageMatrix);
                canvas.drawRect(0, 0, page.getWidth(), page.getHeight(), paint);
                canvas.restoreToCount(restoreCount);
            }
            
            // Watermark in the bottom right corner of the page
            if (AppSettings.isWatermarkEnabled() && (page.getWidth() > Utils.dp(110)) &&
                    (page.getHeight() > Utils.dp(80))) {
                // Reached only for pages over 110 dp wide and 80 dp tall, with both compared in
                // page units.
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                float textOffX = Utils.dp(5);
                float textOffY = Utils.dp(5);
                // The defaults are 17 pt text and 5 dp insets; the small variant halves all three.
                float textSizePt = 17f;
                if (AppSettings.isSmallWatermark()) {
                    textSizePt = 8.5f;
                    textOffX /= 2f;
                    textOffY /= 2f;
                }
                // Points are multiplied by the system scaledDensity, so the watermark follows the
                // user's font scale.
                float textSizePixels = textSizePt * Resources.getSystem().getDisplayMetrics().scaledDensity;
                paint.setTextSize(textSizePixels);
                // Measuring is skipped while the pixel size is unchanged; textSize is a boxed
                // Float compared with it.
                if (textWidth == null || textSizePixels != textSize) {
                    textWidth = paint.measureText("sDraw");
                    textSize = textSizePixels;
                }
                int currentUiColor = AppSettings.getBackgroundColor();
                // The watermark colour shows on the canvas colour at 5% alpha, recomputed only when the
                // canvas colour changes.
                if (gridColor == null || cachedGridColorInt != currentUiColor) {
                    gridColor = Utils.applyAlpha(0.05f, currentUiColor);
                    cachedGridColorInt = currentUiColor;
                }
                paint.setColor(gridColor);
            
                // Anchored at the bottom right in page units; x is where the left-aligned text
                // starts. For example, page width 1000, text width 60 and inset 15 give x 925.
                float footerX = page.getWidth() - textWidth - textOffX;
                float footerY = page.getHeight() - textOffY;
                int restoreCount = canvas.save();
                canvas.concat(editor.viewport.imageMatrix);
                // Below API 26 the text is drawn directly. From API 26 its outline is fetched as a
                // path and filled.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    canvas.drawText("sDraw", footerX, footerY, paint);
                } else{
                    textPath.reset();
                    paint.getTextPath("sDraw", 0, 5, footerX, footerY, textPath);
                    canvas.drawPath(textPath, paint);
                }
                canvas.restoreToCount(restoreCount);
            }
            if (AppSettings.isDebug()) PoolAndProfiler.stopTimer(1);

            if (AppSettings.isDebug()) PoolAndProfiler.startTimer(5);

            // The grid is skipped on API 11 to 17 with hardware acceleration, where
            // Canvas.clipPath, which every grid mode uses, is not supported. Software canvases
            // still get it.
            int sdk = Build.VERSION.SDK_INT;
            boolean gridAllowed = !(sdk >= Build.VERSION_CODES.HONEYCOMB && sdk < Build.VERSION_CODES.JELLY_BEAN_MR2) || !canvas.isHardwareAccelerated();
            if (AppSettings.isGridEnabled() && gridAllowed && AppSettings.getGridSize() > 1f) {

                float gridScale = AppSettings.getGridSize();
                if (gridScale <= 1f) {
                    return;
                }
                
                int effectiveColor  = AppSettings.getBackgroundColor();
                int gridOpacity = AppSettings.getGridOpacity();
                // A 17/31 hash of background colour and grid opacity keys stripeColor, so it is
                // recomputed only when either changes.
                int hash = 17;
                hash = 31 * hash + effectiveColor;
                hash = 31 * hash + gridOpacity;
                if (stripeColor == null || stripeHash != hash) {
                    // The opacity setting is divided by 100, so 40 becomes an alpha factor of 0.4.
                    float alpha = gridOpacity / 100f;
                    stripeColor = Utils.applyAlpha(alpha, effectiveColor);
                    stripeHash = hash;
                }

                // Grid lines are anti-aliased only above API 23.
                paint.setAntiAlias(sdk > Build.VERSION_CODES.M);
                paint.setAlpha(255);
                paint.setColor(stripeColor);
                paint.setStrokeWidth(1f);
                paint.setStyle(Paint.Style.STROKE);

                // grid step in screen pixels
                float scaledSize = gridScale * editor.viewport.scale;
                // Viewport area in screen pixels. Each mode maps its corners back to page units to
                // find the visible region.
                float minX = clipRect.left;
                float minY = clipRect.top;
                float maxX = clipRect.right;
                float maxY = clipRect.bottom;

                // Each mode compares against the cache key and rebuilds only on a mismatch. It
                // inverse-maps the clip rectangle, widens it by two grid steps and clamps it to
                // the page. It then generates page-space geometry under a 12000-cell limit, maps
                // it to screen pixels and rebuilds clipPath. Finally it draws lineCount floats
                // clipped to the page; other mode values draw nothing.
                switch(AppSettings.getGridMode()) {
                    case 5: { // hexagonal grid
                        // Hexagons are at least 20 page units across. They are skipped, without
                        // touching the cache, when one would span under 3 screen pixels.
                        if (gridScale < 20f) gridScale = 20f;
                        if (editor.viewport.scale * gridScale < 3.0f) break;
                        int pcw = page.getWidth();
                        int pch = page.getHeight();
                        if (cachedMode != 5 || cachedWidth != pcw || cachedHeight != pch
                                || cachedLeft != clipRect.left || cachedTop != clipRect.top
                                || cachedRight != clipRect.right || cachedBottom != clipRect.bottom
                                || cachedScale != gridScale
                                || cachedViewScale != editor.viewport.scale
                                || cachedViewTx != editor.viewport.offsetX
                                || cachedViewTy != editor.viewport.offsetY
                                || cachedViewRot != editor.viewport.getRotation()) {

                        // Flat-topped hexagon geometry: r is the centre-to-vertex radius and h the
                        // half height r·√3/2. Columns are 1.5r apart and rows 2h apart. For
                        // example, grid size 20 gives r 10, h about 8.66, hStep 15 and vStep about
                        // 17.32.
                        float r = gridScale / 2f;
                        double sq3 = Math.sqrt(3.0) / 2.0;
                        float h = (float)(r * sq3);
                        float hStep = 1.5f * r;
                        float vStep = 2f * h;

                        // Viewport corners in screen pixels, inverse-mapped to page units. Their
                        // bounding box covers the visible area even when the view is rotated.
                        tmpPoints[0] = minX; tmpPoints[1] = minY;
                        tmpPoints[2] = maxX; tmpPoints[3] = minY;
                        tmpPoints[4] = maxX; tmpPoints[5] = maxY;
                        tmpPoints[6] = minX; tmpPoints[7] = maxY;
                        editor.viewport.inverseMatrix.mapPoints(tmpPoints);
                        float vMinX = tmpPoints[0], vMaxX = tmpPoints[0];
                        float vMinY = tmpPoints[1], vMaxY = tmpPoints[1];
                        for (int i = 2; i < 8; i += 2) {
                            if (tmpPoints[i]   < vMinX) vMinX = tmpPoints[i];
                            if (tmpPoints[i]   > vMaxX) vMaxX = tmpPoints[i];
                            if (tmpPoints[i+1] < vMinY) vMinY = tmpPoints[i+1];
                            if (tmpPoints[i+1] > vMaxY) vMaxY = tmpPoints[i+1];
                        }
                        // visible part of the page in page coordinates, with a margin
                        float margin = gridScale * 2f;
                        float leftB   = Math.max(0,   vMinX - margin);
                        float topB    = Math.max(0,   vMinY - margin);
                        float rightB  = Math.min(pcw, vMaxX + margin);
                        float bottomB = Math.min(pch, vMaxY + margin);
                        // Column range with one extra column on each side. rowRange is the band
                        // height in rows plus 4 spare, used only to size the buffer.
                        int colMin = (int)Math.floor(leftB / hStep) - 1;
                        int colMax = (int)Math.ceil(rightB / hStep) + 1;
                        int colRange = colMax - colMin + 1;
                        int rowRange = (int)Math.ceil((bottomB - topB) / vStep) + 4;
                        int lc = 0;
                        // Above 12000 cells no geometry is built and lc stays 0, so nothing is
                        // drawn until the cache key changes.
                        if (colRange * rowRange <= 12000) {
                        // The worst case is 24 floats per cell: 12 for the lower half and 12 more
                        // for the upper half in a first row.
                        int needed = colRange * rowRange * 24;
                        // Reallocation adds 4000 spare floats on top of the need.
                        if (lineBuffer.length < needed) lineBuffer = new float[needed + 4000];
                        float rh = r / 2f;
                        for (int col = colMin; col <= colMax; col++) {
                            float cx = col * hStep;
                            // Odd columns shift down by h so they nest between even ones. Math.abs
                            // keeps the parity right for negative columns, where % returns -1.
                            float voffset = (Math.abs(col) % 2 != 0) ? h : 0f;
                            float r2 = cx + r,  r3 = cx + rh;
                            float l3 = cx - rh, l2 = cx - r;
                            // Per-column row range, shifted by the column's offset and widened by
                            // one row on each side.
                            int rowStart = (int)Math.floor((topB - voffset) / vStep) - 1;
                            int rowEnd   = (int)Math.ceil((bottomB - voffset) / vStep) + 1;
                            for (int row = rowStart; row <= rowEnd; row++) {
                                float cy = row * vStep + voffset;
                                // Skips cells whose centre lies more than h above or below the
                                // band, or more than r beside it.
                                if (cy < topB - h || cy > bottomB + h) continue;
                                if (cx < leftB  - r || cx > rightB  + r) continue;
                                // lower half of the hexagon; the top edge comes from the neighbouring cells
                                lineBuffer[lc++] = r2; lineBuffer[lc++] = cy;
                                lineBuffer[lc++] = r3; lineBuffer[lc++] = cy + h;
                                lineBuffer[lc++] = r3; lineBuffer[lc++] = cy + h;
                                lineBuffer[lc++] = l3; lineBuffer[lc++] = cy + h;
                                lineBuffer[lc++] = l3; lineBuffer[lc++] = cy + h;
                                lineBuffer[lc++] = l2; lineBuffer[lc++] = cy;
                                // The first row of each column has no cell above it to supply its
                                // top edges, so it adds its whole upper half. Other rows in the
                                // first column add only the upper-left edge, which would otherwise
                                // come from the column to its left.
                                if (row == rowStart) {
                                    lineBuffer[lc++] = l2; lineBuffer[lc++] = cy;
                                    lineBuffer[lc++] = l3; lineBuffer[lc++] = cy - h;
                                    lineBuffer[lc++] = l3; lineBuffer[lc++] = cy - h;
                                    lineBuffer[lc++] = r3; lineBuffer[lc++] = cy - h;
                                    lineBuffer[lc++] = r3; lineBuffer[lc++] = cy - h;
                                    lineBuffer[lc++] = r2; lineBuffer[lc++] = cy;
                                } else if (col == colMin) {
                                    lineBuffer[lc++] = l2; lineBuffer[lc++] = cy;
                                    lineBuffer[lc++] = l3; lineBuffer[lc++] = cy - h;
                                }
                            }
                        }
                        // map to screen pixels and clip to the page outline
                        if (lc > 0) {
                            // Converts page-space coordinates to screen pixels in place; lc / 2 is
                            // the number of points.
                            editor.viewport.imageMatrix.mapPoints(lineBuffer, 0, lineBuffer, 0, lc / 2);
                            // The page corners mapped to the screen form the clip outline, a
                            // quadrilateral that follows rotation.
                            tmpPoints[0] = 0;      tmpPoints[1] = 0;
                            tmpPoints[2] = pcw;    tmpPoints[3] = 0;
                            tmpPoints[4] = pcw;    tmpPoints[5] = pch;
                            tmpPoints[6] = 0;      tmpPoints[7] = pch;
                            editor.viewport.imageMatrix.mapPoints(tmpPoints);
                            clipPath.reset();
                            clipPath.moveTo(tmpPoints[0], tmpPoints[1]);
                            clipPath.lineTo(tmpPoints[2], tmpPoints[3]);
                            clipPath.lineTo(tmpPoints[4], tmpPoints[5]);
                            clipPath.lineTo(tmpPoints[6], tmpPoints[7]);
                            clipPath.close();
                        }
                        }
                        // The key is stored even when nothing was generated, so a view with too
                        // many cells is not rechecked every frame.
                        lineCount = lc;
                        cachedMode = 5;
                        cachedWidth = pcw;
                        cachedHeight = pch;
                        cachedLeft = clipRect.left;
                        cachedTop = clipRect.top;
                        cachedRight = clipRect.right;
                        cachedBottom = clipRect.bottom;
                        cachedScale = gridScale;
                        cachedViewScale = editor.viewport.scale;
                        cachedViewTx = editor.viewport.offsetX;
                        cachedViewTy = editor.viewport.offsetY;
                        cachedViewRot = editor.viewport.getRotation();
                        } // end compute
                        // Drawn every frame from the cached buffer under a saved clip.
                        // restoreToCount removes the clip before the layers are drawn.
                        if (lineCount > 0) {
                            int saveCount = canvas.save();
                            canvas.clipPath(clipPath);
                            paint.setStrokeWidth(1f);
                            canvas.drawLines(lineBuffer, 0, lineCount, paint);
                            canvas.restoreToCount(saveCount);
                        }
                        break;
                    }
                    case 4: { // dot grid
                        // Dots are at least 10 page units apart.
                        if (gridScale < 10f) gridScale = 10f;
                        float screenStep = editor.viewport.scale * gridScale;
                        int pcw = page.getWidth();
                        int pch = page.getHeight();
                        // Dot diameter follows zoom with a 1 px floor: scale 0.25 gives 1 px and
                        // scale 3 gives 6 px. It is computed every frame and is not part of the
                        // cache key.
                        float dotStrokeW = Math.max(1f, 2f * editor.viewport.scale);
                        if (cachedMode != 4 || cachedWidth != pcw || cachedHeight != pch
                                || cachedLeft != clipRect.left || cachedTop != clipRect.top
                                || cachedRight != clipRect.right || cachedBottom != clipRect.bottom
                                || cachedScale != gridScale
                                || cachedViewScale != editor.viewport.scale
                                || cachedViewTx != editor.viewport.offsetX
                                || cachedViewTy != editor.viewport.offsetY
                                || cachedViewRot != editor.viewport.getRotation()) {

                        int pc = 0;
                        // Dots closer than 3 screen pixels are not generated, which leaves
                        // lineCount at 0.
                        if (screenStep >= 3f) {
                            tmpPoints[0] = minX; tmpPoints[1] = minY;
                            tmpPoints[2] = maxX; tmpPoints[3] = minY;
                            tmpPoints[4] = maxX; tmpPoints[5] = maxY;
                            tmpPoints[6] = minX; tmpPoints[7] = maxY;
                            editor.viewport.inverseMatrix.mapPoints(tmpPoints);
                            float vMinX = tmpPoints[0], vMaxX = tmpPoints[0];
                            float vMinY = tmpPoints[1], vMaxY = tmpPoints[1];
                            for (int i = 2; i < 8; i += 2) {
                                if (tmpPoints[i]   < vMinX) vMinX = tmpPoints[i];
                                if (tmpPoints[i]   > vMaxX) vMaxX = tmpPoints[i];
                                if (tmpPoints[i+1] < vMinY) vMinY = tmpPoints[i+1];
                                if (tmpPoints[i+1] > vMaxY) vMaxY = tmpPoints[i+1];
                            }
                            float xStart = Math.max(0,   vMinX - gridScale * 2f);
                            float yStart = Math.max(0,   vMinY - gridScale * 2f);
                            float xEnd   = Math.min(pcw, vMaxX + gridScale * 2f);
                            float yEnd   = Math.min(pch, vMaxY + gridScale * 2f);
                            int dxMin = (int)Math.floor(xStart / gridScale) - 1;
                            int dxMax = (int)Math.ceil(xEnd / gridScale) + 1;
                            int dyMin = (int)Math.floor(yStart / gridScale) - 1;
                            int dyMax = (int)Math.ceil(yEnd / gridScale) + 1;
                            if ((dxMax - dxMin + 1) * (dyMax - dyMin + 1) <= 12000) {
                            // Two floats per dot, with 1000 spare floats added on reallocation.
                            int needed = (dxMax - dxMin + 1) * (dyMax - dyMin + 1) * 2;
                            if (lineBuffer.length < needed) lineBuffer = new float[needed + 1000];
                            for (int dy = dyMin; dy <= dyMax; dy++) {
                                float dy2 = dy * gridScale;
                                // Only lattice positions inside the band, which is clamped to the
                                // page, are stored, so no dot lies outside the page.
                                if (dy2 < yStart || dy2 > yEnd) continue;
                                for (int dx = dxMin; dx <= dxMax; dx++) {
                                    float dx2 = dx * gridScale;
                                    if (dx2 < xStart || dx2 > xEnd) continue;
                                    lineBuffer[pc++] = dx2;
                                    lineBuffer[pc++] = dy2;
                                }
                            }
                            if (pc > 0) {
                                editor.viewport.imageMatrix.mapPoints(lineBuffer, 0, lineBuffer, 0, pc / 2);
                                tmpPoints[0] = 0;      tmpPoints[1] = 0;
                                tmpPoints[2] = pcw;    tmpPoints[3] = 0;
                                tmpPoints[4] = pcw;    tmpPoints[5] = pch;
                                tmpPoints[6] = 0;      tmpPoints[7] = pch;
                                editor.viewport.imageMatrix.mapPoints(tmpPoints);
                                clipPath.reset();
                                clipPath.moveTo(tmpPoints[0], tmpPoints[1]);
                                clipPath.lineTo(tmpPoints[2], tmpPoints[3]);
                                clipPath.lineTo(tmpPoints[4], tmpPoints[5]);
                                clipPath.lineTo(tmpPoints[6], tmpPoints[7]);
                                clipPath.close();
                            }
                            }
                        }
                        lineCount = pc;
                        cachedMode = 4;
                        cachedWidth = pcw;
                        cachedHeight = pch;
                        cachedLeft = clipRect.left;
                        cachedTop = clipRect.top;
                        cachedRight = clipRect.right;
                        cachedBottom = clipRect.bottom;
                        cachedScale = gridScale;
                        cachedViewScale = editor.viewport.scale;
                        cachedViewTx = editor.viewport.offsetX;
                        cachedViewTy = editor.viewport.offsetY;
                        cachedViewRot = editor.viewport.getRotation();
                        } // end compute
                        if (lineCount > 0) {
                            int saveCount = canvas.save();
                            canvas.clipPath(clipPath);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(dotStrokeW);
                            // Round caps make each point a round dot as wide as the stroke.
                            paint.setStrokeCap(Paint.Cap.ROUND);
                            canvas.drawPoints(lineBuffer, 0, lineCount, paint);
                            canvas.restoreToCount(saveCount);
                        }
                        break;
                    }
                    case 3: { // grid of small crosses
                        // Crosses are at least 5 page units apart and need 5 screen pixels of
                        // spacing to be generated. The cache key still holds the unclamped
                        // gridScale.
                        float baseStep = Math.max(gridScale, 5f);
                        float screenStep = editor.viewport.scale * baseStep;
                        int pcw = page.getWidth();
                        int pch = page.getHeight();
                        if (cachedMode != 3 || cachedWidth != pcw || cachedHeight != pch
                                || cachedLeft != clipRect.left || cachedTop != clipRect.top
                                || cachedRight != clipRect.right || cachedBottom != clipRect.bottom
                                || cachedScale != gridScale
                                || cachedViewScale != editor.viewport.scale
                                || cachedViewTx != editor.viewport.offsetX
                                || cachedViewTy != editor.viewport.offsetY
                                || cachedViewRot != editor.viewport.getRotation()) {

                        int lc = 0;
                        if (screenStep >= 5f) {
                            // half length of each cross arm
                            float armLength = Math.max(1f / editor.viewport.scale, baseStep / 6f);
                            tmpPoints[0] = minX; tmpPoints[1] = minY;
                            tmpPoints[2] = maxX; tmpPoints[3] = minY;
                            tmpPoints[4] = maxX; tmpPoints[5] = maxY;
                            tmpPoints[6] = minX; tmpPoints[7] = maxY;
                            editor.viewport.inverseMatrix.mapPoints(tmpPoints);
                            float vMinX = tmpPoints[0], vMaxX = tmpPoints[0];
                            float vMinY = tmpPoints[1], vMaxY = tmpPoints[1];
                            for (int i = 2; i < 8; i += 2) {
                                if (tmpPoints[i]   < vMinX) vMinX = tmpPoints[i];
                                if (tmpPoints[i]   > vMaxX) vMaxX = tmpPoints[i];
                                if (tmpPoints[i+1] < vMinY) vMinY = tmpPoints[i+1];
                                if (tmpPoints[i+1] > vMaxY) vMaxY = tmpPoints[i+1];
                            }
                            float xStart = Math.max(0,   vMinX - baseStep * 2f);
                            float yStart = Math.max(0,   vMinY - baseStep * 2f);
                            float xEnd   = Math.min(pcw, vMaxX + baseStep * 2f);
                            float yEnd   = Math.min(pch, vMaxY + baseStep * 2f);
                            int dxMin = (int)Math.floor(xStart / baseStep) - 1;
                            int dxMax = (int)Math.ceil(xEnd / baseStep) + 1;
                            int rowMin = (int)Math.floor(yStart / baseStep) - 1;
                            int rowMax = (int)Math.ceil(yEnd / baseStep) + 1;
                            int xRepeat = dxMax - dxMin + 1;
                            int yRepeat = rowMax - rowMin + 1;
                            if (xRepeat * yRepeat <= 12000) {
                            // Eight floats per cross: one horizontal and one vertical segment.
                            int needed = xRepeat * yRepeat * 8;
                            if (lineBuffer.length < needed) lineBuffer = new float[needed + 4000];
                            for (int row = rowMin; row <= rowMax; row++) {
                                float py = row * baseStep;
                                // Crosses are kept while an arm can reach into the band, so
                                // crosses just outside it still draw their inner arms, and
                                // clipPath trims the rest.
                                if (py < yStart - armLength || py > yEnd + armLength) continue;
                                for (int col = dxMin; col <= dxMax; col++) {
                                    float px = col * baseStep;
                                    if (px < xStart - armLength || px > xEnd + armLength) continue;
                                    lineBuffer[lc++] = px - armLength; lineBuffer[lc++] = py;
                                    lineBuffer[lc++] = px + armLength; lineBuffer[lc++] = py;
                                    lineBuffer[lc++] = px;                lineBuffer[lc++] = py - armLength;
                                    lineBuffer[lc++] = px;                lineBuffer[lc++] = py + armLength;
                                }
                            }
                            if (lc > 0) {
                                editor.viewport.imageMatrix.mapPoints(lineBuffer, 0, lineBuffer, 0, lc / 2);
                                tmpPoints[0] = 0;   tmpPoints[1] = 0;
                                tmpPoints[2] = pcw; tmpPoints[3] = 0;
                                tmpPoints[4] = pcw; tmpPoints[5] = pch;
                                tmpPoints[6] = 0;   tmpPoints[7] = pch;
                                editor.viewport.imageMatrix.mapPoints(tmpPoints);
                                clipPath.reset();
                                clipPath.moveTo(tmpPoints[0], tmpPoints[1]);
                                clipPath.lineTo(tmpPoints[2], tmpPoints[3]);
                                clipPath.lineTo(tmpPoints[4], tmpPoints[5]);
                                clipPath.lineTo(tmpPoints[6], tmpPoints[7]);
                                clipPath.close();
                            }
                            }
                        }
                        lineCount = lc;
                        cachedMode = 3;
                        cachedWidth = pcw;
                        cachedHeight = pch;
                        cachedLeft = clipRect.left;
                        cachedTop = clipRect.top;
                        cachedRight = clipRect.right;
                        cachedBottom = clipRect.bottom;
                        cachedScale = gridScale;
                        cachedViewScale = editor.viewport.scale;
                        cachedViewTx = editor.viewport.offsetX;
                        cachedViewTy = editor.viewport.offsetY;
                        cachedViewRot = editor.viewport.getRotation();
                        } // end compute
                        if (lineCount > 0) {
                            int saveCount = canvas.save();
                            canvas.clipPath(clipPath);
                            paint.setStrokeWidth(1f);
                            canvas.drawLines(lineBuffer, 0, lineCount, paint);
                            canvas.restoreToCount(saveCount);
                        }
                        break;
                    }
                    case 2: { // square grid
                        int pcw = page.getWidth();
                        int pch = page.getHeight();
                        if (cachedMode != 2 || cachedWidth != pcw || cachedHeight != pch
                                || cachedLeft != clipRect.left || cachedTop != clipRect.top
                                || cachedRight != clipRect.right || cachedBottom != clipRect.bottom
                                || cachedScale != gridScale
                                || cachedViewScale != editor.viewport.scale
                                || cachedViewTx != editor.viewport.offsetX
                                || cachedViewTy != editor.viewport.offsetY
                                || cachedViewRot != editor.viewport.getRotation()) {

                        int lc = 0;
                        if (scaledSize >= 4f) { // lines closer than 4px are not drawn
                        tmpPoints[0] = minX; tmpPoints[1] = minY;
                        tmpPoints[2] = maxX; tmpPoints[3] = minY;
                        tmpPoints[4] = maxX; tmpPoints[5] = maxY;
                        tmpPoints[6] = minX; tmpPoints[7] = maxY;
                        editor.viewport.inverseMatrix.mapPoints(tmpPoints);
                        float vMinX = tmpPoints[0], vMaxX = tmpPoints[0];
                        float vMinY = tmpPoints[1], vMaxY = tmpPoints[1];
                        for (int i = 2; i < 8; i += 2) {
                            if (tmpPoints[i]   < vMinX) vMinX = tmpPoints[i];
                            if (tmpPoints[i]   > vMaxX) vMaxX = tmpPoints[i];
                            if (tmpPoints[i+1] < vMinY) vMinY = tmpPoints[i+1];
                            if (tmpPoints[i+1] > vMaxY) vMaxY = tmpPoints[i+1];
                        }
                        float xStart = Math.max(0,   vMinX - gridScale * 2f);
                        float yStart = Math.max(0,   vMinY - gridScale * 2f);
                        float xEnd   = Math.min(pcw, vMaxX + gridScale * 2f);
                        float yEnd   = Math.min(pch, vMaxY + gridScale * 2f);
                        // Row and column lattice indices covering the band, with one extra on each
                        // side.
                        int rowMin = (int)Math.floor(yStart / gridScale) - 1;
                        int rowMax = (int)Math.ceil(yEnd / gridScale) + 1;
                        int colMin = (int)Math.floor(xStart / gridScale) - 1;
                        int colMax = (int)Math.ceil(xEnd / gridScale) + 1;
                        int spanX = colMax - colMin + 1;
                        int spanY = rowMax - rowMin + 1;
                        // The square grid limits rows plus columns rather than their product,
                        // because each full-length line is a single segment.
                        if (spanY + spanX <= 12000) {
                        // Four floats per line.
                        int needed = (spanY + spanX) * 4;
                        if (lineBuffer.length < needed) lineBuffer = new float[needed + 4000];
                        for (int y = rowMin; y <= rowMax; y++) {
                            float py = y * gridScale;
                            if (py < yStart || py > yEnd) continue;
                            // Lines run the full page width or height rather than only across the
                            // band; the page clip trims the parts outside the view.
                            lineBuffer[lc++] = 0;     lineBuffer[lc++] = py;
                            lineBuffer[lc++] = pcw;  lineBuffer[lc++] = py;
                        }
                        for (int x = colMin; x <= colMax; x++) {
                            float px = x * gridScale;
                            if (px < xStart || px > xEnd) continue;
                            lineBuffer[lc++] = px;     lineBuffer[lc++] = 0;
                            lineBuffer[lc++] = px;     lineBuffer[lc++] = pch;
                        }
                        if (lc > 0) {
                            editor.viewport.imageMatrix.mapPoints(lineBuffer, 0, lineBuffer, 0, lc / 2);
                            tmpPoints[0] = 0;      tmpPoints[1] = 0;
                            tmpPoints[2] = pcw;    tmpPoints[3] = 0;
                            tmpPoints[4] = pcw;    tmpPoints[5] = pch;
                            tmpPoints[6] = 0;      tmpPoints[7] = pch;
                            editor.viewport.imageMatrix.mapPoints(tmpPoints);
                            clipPath.reset();
                            clipPath.moveTo(tmpPoints[0], tmpPoints[1]);
                            clipPath.lineTo(tmpPoints[2], tmpPoints[3]);
                            clipPath.lineTo(tmpPoints[4], tmpPoints[5]);
                            clipPath.lineTo(tmpPoints[6], tmpPoints[7]);
                            clipPath.close();
                        }
                        }
                        }
                        lineCount = lc;
                        cachedMode = 2;
                        cachedWidth = pcw;
                        cachedHeight = pch;
                        cachedLeft = clipRect.left;
                        cachedTop = clipRect.top;
                        cachedRight = clipRect.right;
                        cachedBottom = clipRect.bottom;
                        cachedScale = gridScale;
                        cachedViewScale = editor.viewport.scale;
                        cachedViewTx = editor.viewport.offsetX;
                        cachedViewTy = editor.viewport.offsetY;
                        cachedViewRot = editor.viewport.getRotation();
                        } // end compute
                        if (lineCount > 0) {
                            int saveCount = canvas.save();
                            canvas.clipPath(clipPath);
                            paint.setStrokeWidth(1f);
                            canvas.drawLines(lineBuffer, 0, lineCount, paint);
                            canvas.restoreToCount(saveCount);
                        }
                        break;
                    }
                    case 1: { // horizontal lines
                        int pcw = page.getWidth();
                        int pch = page.getHeight();
                        if (cachedMode != 1 || cachedWidth != pcw || cachedHeight != pch
                                || cachedLeft != clipRect.left || cachedTop != clipRect.top
                                || cachedRight != clipRect.right || cachedBottom != clipRect.bottom
                                || cachedScale != gridScale
                                || cachedViewScale != editor.viewport.scale
                                || cachedViewTx != editor.viewport.offsetX
                                || cachedViewTy != editor.viewport.offsetY
                                || cachedViewRot != editor.viewport.getRotation()) {

                        int lc = 0;
                        // Horizontal lines need 3 screen pixels of spacing, while squares need 4.
                        if (scaledSize >= 3f) {
                        tmpPoints[0] = minX; tmpPoints[1] = minY;
                        tmpPoints[2] = maxX; tmpPoints[3] = minY;
                        tmpPoints[4] = maxX; tmpPoints[5] = maxY;
                        tmpPoints[6] = minX; tmpPoints[7] = maxY;
                        editor.viewport.inverseMatrix.mapPoints(tmpPoints);
                        // Only y values matter here: the loop starts at index 3 and steps by 2 to
                        // read the y values at 3, 5 and 7.
                        float vMinY = tmpPoints[1], vMaxY = tmpPoints[1];
                        for (int i = 3; i < 8; i += 2) {
                            if (tmpPoints[i] < vMinY) vMinY = tmpPoints[i];
                            if (tmpPoints[i] > vMaxY) vMaxY = tmpPoints[i];
                        }
                        float yStart = Math.max(0,   vMinY - gridScale * 2f);
                        float yEnd   = Math.min(pch, vMaxY + gridScale * 2f);
                        int rowMin = (int)Math.floor(yStart / gridScale) - 1;
                        int rowMax = (int)Math.ceil(yEnd / gridScale) + 1;
                        int rows = rowMax - rowMin + 1;
                        if (rows <= 12000) {
                        int needed = rows * 4;
                        if (lineBuffer.length < needed) lineBuffer = new float[needed + 4000];
                        for (int i = rowMin; i <= rowMax; i++) {
                            float py = i * gridScale;
                            if (py < yStart || py > yEnd) continue;
                            lineBuffer[lc++] = 0;     lineBuffer[lc++] = py;
                            lineBuffer[lc++] = pcw;  lineBuffer[lc++] = py;
                        }
                        if (lc > 0) {
                            editor.viewport.imageMatrix.mapPoints(lineBuffer, 0, lineBuffer, 0, lc / 2);
                            tmpPoints[0] = 0;      tmpPoints[1] = 0;
                            tmpPoints[2] = pcw;    tmpPoints[3] = 0;
                            tmpPoints[4] = pcw;    tmpPoints[5] = pch;
                            tmpPoints[6] = 0;      tmpPoints[7] = pch;
                            editor.viewport.imageMatrix.mapPoints(tmpPoints);
                            clipPath.reset();
                            clipPath.moveTo(tmpPoints[0], tmpPoints[1]);
                            clipPath.lineTo(tmpPoints[2], tmpPoints[3]);
                            clipPath.lineTo(tmpPoints[4], tmpPoints[5]);
                            clipPath.lineTo(tmpPoints[6], tmpPoints[7]);
                            clipPath.close();
                        }
                        }
                        }
                        lineCount = lc;
                        cachedMode = 1;
                        cachedWidth = pcw;
                        cachedHeight = pch;
                        cachedLeft = clipRect.left;
                        cachedTop = clipRect.top;
                        cachedRight = clipRect.right;
                        cachedBottom = clipRect.bottom;
                        cachedScale = gridScale;
                        cachedViewScale = editor.viewport.scale;
                        cachedViewTx = editor.viewport.offsetX;
                        cachedViewTy = editor.viewport.offsetY;
                        cachedViewRot = editor.viewport.getRotation();
                        } // end compute
                        if (lineCount > 0) {
                            int saveCount = canvas.save();
                            canvas.clipPath(clipPath);
                            paint.setStrokeWidth(1f);
                            canvas.drawLines(lineBuffer, 0, lineCount, paint);
                            canvas.restoreToCount(saveCount);
                        }
                        break;
                    }
                }
            }
            if (AppSettings.isDebug()) PoolAndProfiler.stopTimer(5);
            
            
            if (AppSettings.isDebug()) PoolAndProfiler.startTimer(2);
            
            // The active layer is drawn live rather than from a composite, so edits to it show
            // without rebuilding the caches.
            Layer curLayer = page.getActiveLayer();
            paint.setAntiAlias(false);
            paint.setDither(false);
            // Bitmap filtering is used only when zoomed out; at scale 1 or more, pixels are drawn
            // unfiltered.
            paint.setFilterBitmap(editor.viewport.scale < 1.0f);
            
            // The composites already carry each layer's opacity from reset2, so they are drawn at
            // full alpha. A zero hash marks a cache cleared by clearCaches or a page resize.
            if (backgroundCache != null && backgroundCacheHash != 0) {
                paint.setAlpha(255);
                backgroundCache.drawTransformed(canvas, editor.viewport.imageMatrix, paint, AppSettings.isDebug());
            }
            
            // The tiles are drawn while holding their monitor, the same lock reset2 takes when
            // compositing them.
            if (curLayer != null && curLayer.visible && curLayer.opacity > 0) {
                paint.setAlpha(Utils.opacityToAlpha(curLayer.opacity));
                if(curLayer.getTiles() != null) {
                    synchronized (curLayer.getTiles()) {
                        curLayer.getTiles().drawTransformed(canvas, editor.viewport.imageMatrix, paint, AppSettings.isDebug());
                    }
                }
            }
            
            // The tool overlay sits between the active layer and the layers above it.
            if (editor.activeInstrument != null) {
                editor.activeInstrument.drawOverlay(canvas);
            }
            
            if(foregroundCache != null && foregroundCacheHash != 0) {
                paint.setAlpha(255);
                foregroundCache.drawTransformed(canvas, editor.viewport.imageMatrix, paint, AppSettings.isDebug());
            }
            
            if (AppSettings.isDebug()) PoolAndProfiler.stopTimer(2);
            
            // The viewport's own grid is drawn only above 10x zoom.
            if(editor.viewport.scale > 10f){
                editor.viewport.drawGrid(canvas);
            }
            // A non-zero backgroundColor washes the entire canvas, layers included, before the
            // tool foreground is drawn on top.
            int color = this.backgroundColor;
            if(color != 0){
                canvas.drawColor(color);
            }
            if (editor.activeInstrument != null) {
                editor.activeInstrument.drawForeground(canvas);
            }
        } else {
            // Without offsets the checkerboard fills the whole view.
            drawCheckerboard(canvas, grayColor, squareSize, 0, 0);
            
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // Centre alignment makes drawText at centerX centre the message. The alignment is
            // reset to LEFT at the end because the watermark positions its text for left
            // alignment.
            paint.setTextSize(Utils.sp(MainMenuDialog.mediumTextSize));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            
            // The default message is the no-project string; a non-null drawingThread's name
            // replaces it.
            String msg = editor.activity.getString(R.string.no_opened_project);
            if(editor.drawingThread != null) {
                msg = editor.drawingThread.getName();
            }
            
            int centerX = editor.view.getWidth() / 2;
            float centerY = (editor.view.getHeight() / 2f);
            // Vertical centring: ascent is negative, so ascent -30 and descent 8 give halfHeight
            // -11, and the baseline sits 11 px below the view centre.
            float halfHeight = (paint.ascent() + paint.descent()) / 2f;
            int baselineY = (int)(centerY - halfHeight);
            
            float textHalfWidth = paint.measureText(msg) / 2f;
            float padH = Utils.dp(12);
            float padV = Utils.dp(8);
            // The box spans the text width plus 12 dp on each side and runs from ascent to descent
            // around the baseline, plus 8 dp above and below.
            textRect.set(centerX - textHalfWidth - padH,
                    paint.ascent() + baselineY - padV,
                    textHalfWidth + centerX + padH,
                    paint.descent() + baselineY + padV);

            // Corner radius from OverlayRenderer, unused when square corners are set.
            float cr = OverlayRenderer.cornerRadius();

            // The box is filled with the scrim colour, outlined by a 1 dp white stroke at alpha
            // 70, and then the text is drawn in white.
            paint.setColor(MainMenuDialog.scrimColor);
            if (AppSettings.isSquareCorners()) {
                canvas.drawRect(textRect, paint);
            } else {
                canvas.drawRoundRect(textRect, cr, cr, paint);
            }

            paint.setColor(Color.argb(70, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dp(1));
            if (AppSettings.isSquareCorners()) {
                canvas.drawRect(textRect, paint);
            } else {
                canvas.drawRoundRect(textRect, cr, cr, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(msg, centerX, baselineY, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {
    }

    @Override
    public Integer getIcon(boolean forMenu){
        return MenuUtils.getMenuIconTint(forMenu);
    }

    @Override
    public int getOrder() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public View createView(int iconSize, Context ctx) {
        return null;
    }

    /**
     * Adds this tool's menu to the given view through MenuUtils; the core argument is not used.
     */
    @Override
    public void bindView(View view, DrawCore core) { MenuUtils.addMenuToView(this, view); }

    @Override
    public View.OnClickListener getClickListener() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public View.OnLongClickListener getLongClickListener() {
        return null;
    }

	@Override
    public Tool copy() {
    	return null;
    }
    
    /**
     * Calls runAutoSaveAsync on the editor's viewHelper for the current project.
     */
    @Override
	public void release() {
        editor.viewHelper.runAutoSaveAsync(editor.project);
	}

    // Fills the whole canvas with a checkerboard pattern
    public void drawCheckerboard(android.graphics.Canvas canvas, int gray, int size, int offsetX, int offsetY) {
        // Build / cache the pattern shader only when inputs change
        if (patternShader == null || patternGray != gray || patternSize != size) {
        // The tile is one period of two squares, so size 30 makes a 60 x 60 bitmap. It is rebuilt
        // only when gray or size differ from the cached values.
        int period = size * 2;
        Bitmap bmp = Bitmap.createBitmap(period, period, Bitmap.Config.ARGB_8888);
        bmp.setDensity(Bitmap.DENSITY_NONE);
        Canvas patternCanvas = new Canvas(bmp);
        // The base shade fills the tile, and the top-left and bottom-right squares get a shade 10
        // levels lighter, which gives the alternating pattern when the tile repeats.
        patternCanvas.drawColor(Color.rgb(gray, gray, gray));
            Paint squarePaint = new Paint();
            squarePaint.setStyle(Paint.Style.FILL);
            squarePaint.setAntiAlias(false);
            squarePaint.setColor(Color.rgb(gray + 10, gray + 10, gray + 10));
        patternCanvas.drawRect(0, 0, size, size, squarePaint);
        patternCanvas.drawRect(size, size, period, period, squarePaint);
            patternShader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        patternGray   = gray;
        patternSize   = size;
        }
        // The translation replaces any earlier offset. Offsets beyond one period wrap because the
        // shader repeats in both directions.
        patternMatrix.reset();
        patternMatrix.setTranslate(offsetX, offsetY);
        patternShader.setLocalMatrix(patternMatrix);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setAlpha(255);
        paint.setShader(patternShader);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        // The shader is removed because the shared paint is used for solid fills right afterwards.
        paint.setShader(null);
    }

    /**
     * Recycles both composites and zeroes their hash and time. drawForeground then skips them, and
     * the next reset2 finds a mismatch and rebuilds.
     */
    public void clearCaches() {
        if (backgroundCache != null) { backgroundCache.recycle(); backgroundCache = null; }
        backgroundCacheHash = 0; backgroundCacheTime = 0;
        if (foregroundCache != null) { foregroundCache.recycle(); foregroundCache = null; }
        foregroundCacheHash = 0; foregroundCacheTime = 0;
    }

	/**
	 * Rebuilds the background and foreground composites for drawForeground. A first pass over the
	 * page's layers computes a hash and the newest lastModified for each side of the active layer.
	 * A side is redrawn only when its hash changed or a layer was modified after the last build.
	 * It returns early with no project, page or active layer.
	 */
	@Override
	public void reset2() {
		if(editor.project == null){
			return;
		}
		Page page = editor.project.getCurrentPage();
		if(page == null){
			return;
		}
		Layer curLayer = page.getActiveLayer();
		if(curLayer == null){
			return;
		}
        if (AppSettings.isDebug()) {
            TimingLog.logStarted("Make cache for background and foreground");
        }

        // Page size changed: drop the old caches
        if (backgroundCache != null && (backgroundCache.width != page.getWidth() || backgroundCache.height != page.getHeight())) {
            // The caches are page-sized, so a page with new dimensions drops them and resets their
            // hash and time.
            backgroundCache.recycle(); backgroundCache = null; backgroundCacheHash = 0; backgroundCacheTime = 0;
        }
        if (foregroundCache != null && (foregroundCache.width != page.getWidth() || foregroundCache.height != page.getHeight())) {
            foregroundCache.recycle(); foregroundCache = null; foregroundCacheHash = 0; foregroundCacheTime = 0;
        }
        // These locals shadow the fields of the same name; the fields keep the last build's values
        // until the comparison below.
        int backgroundLayersCount = 0;
		// The hashes start at 1, so a side with no contributing layers hashes to 1.
		int backgroundCacheHash = 1;
        long backgroundCacheTime = 0;
        int foregroundLayersCount = 0;
        int foregroundCacheHash = 1;
        long foregroundCacheTime = 0;
        boolean backgroundFlag = true;
		boolean foregroundFlag = false;
        // hash of the layers below and above the current layer
        ArrayList<Layer> layers = page.layers;
        int layerCount = layers.size();
        // Layers before the active one form the background and those after it the foreground; for
        // example, [A, B(active), C] puts A below and C above. Only visible, undeleted layers with
        // opacity above 0, other than the active layer, count.
        for (int index = 0; index < layerCount; index++){
            Layer layer = layers.get(index);
            if (layer.visible && !layer.deleted && layer.opacity > 0 && layer != curLayer) {
                paint.setAlpha(Utils.opacityToAlpha(layer.opacity));
                if (backgroundFlag) {
                    // Both the id and the opacity bits enter the hash. Hiding, showing, reordering
                    // or changing the opacity of a layer therefore changes it.
                    backgroundCacheHash = 31 * backgroundCacheHash + layer.getLayerId().hashCode();
                    backgroundCacheHash = 31 * backgroundCacheHash + Float.floatToIntBits(layer.opacity);
                    backgroundCacheTime = Math.max(backgroundCacheTime, layer.lastModified);
                    backgroundLayersCount++;
                }
                if (foregroundFlag) {
                    foregroundCacheHash = 31 * foregroundCacheHash + layer.getLayerId().hashCode();
                    foregroundCacheHash = 31 * foregroundCacheHash + Float.floatToIntBits(layer.opacity);
                    foregroundCacheTime = Math.max(foregroundCacheTime, layer.lastModified);
                    foregroundLayersCount++;
                }
            }
			// The flags flip after the layer test, so the active layer itself lands on neither
			// side.
			if(layer == curLayer){
				backgroundFlag = false;
				foregroundFlag = true;
			}
		}
        // A cache is rebuilt when its layers or their modification time changed
        boolean backgroundOk = (backgroundCacheHash == this.backgroundCacheHash) && (this.backgroundCacheTime >= backgroundCacheTime);
        boolean foregroundOk = (foregroundCacheHash == this.foregroundCacheHash) && (this.foregroundCacheTime >= foregroundCacheTime);
		boolean regenerateBg = !backgroundOk;
		boolean regenerateFg = !foregroundOk;
        if (AppSettings.isDebug()) {
            Logger.log(
                "Layers:" +
                "\nLayers=" + page.layers.size() +
                "\nbackgroundLayersCount=" + backgroundLayersCount +
                "\nforegroundLayersCount=" + foregroundLayersCount +
                "\nbackgroundChanged=" + regenerateBg +
                "\nforegroundChanged=" + regenerateFg
            );
        }
        // Without layers on a side, its cache is released
        if (backgroundLayersCount == 0) {
            if (backgroundCache != null) {
                backgroundCache.recycle();
                backgroundCache = null;
            }
        } else if (backgroundCache == null) {
            // Allocated at the page size, which matches the size check at the top.
            backgroundCache = new TiledBitmap(page.getWidth(), page.getHeight());
        } else if (regenerateBg) {
            backgroundCache.clearPixels();
        }
		if (foregroundLayersCount == 0) {
            if (foregroundCache != null) {
                foregroundCache.recycle();
                foregroundCache = null;
            }
        } else if (foregroundCache == null) {
            foregroundCache = new TiledBitmap(page.getWidth(), page.getHeight());
        } else if (regenerateFg) {
            foregroundCache.clearPixels();
        }
		// The CanvasDrawer wrappers are created even for caches that will not be redrawn; the
		// drawing loop still checks the regenerate flags.
		CanvasDrawer backgroundCanvas = null;
        if(backgroundCache != null){
            backgroundCanvas = new CanvasDrawer(backgroundCache);
        }
		CanvasDrawer foregroundCanvas = null;
        if(foregroundCache != null){
            foregroundCanvas = new CanvasDrawer(foregroundCache);
        }
		backgroundFlag = true;
		foregroundFlag = false;
        ArrayList<Layer> drawLayers = page.layers;
        int drawLayerCount = drawLayers.size();
		// The second pass repeats the side assignment and filter of the hashing pass, so each
		// composite holds exactly the hashed layers.
		for (int index = 0; index < drawLayerCount; index++){
            Layer layer = drawLayers.get(index);
            if (layer.visible && !layer.deleted && layer.opacity > 0 && layer != curLayer) {
                paint.setFilterBitmap(false);
                paint.setAntiAlias(false);
                paint.setDither(false);
                paint.setFilterBitmap(false);
                // Each layer's opacity goes into the paint alpha and is baked into the composite,
                // so drawForeground can draw the cache at alpha 255.
                paint.setAlpha(Utils.opacityToAlpha(layer.opacity));
                if (layer.getTiles() != null) {
                    if (backgroundFlag && regenerateBg && backgroundCanvas != null) {
                        // Holds the tiles' monitor while copying, as drawForeground does when
                        // drawing the active layer.
                        synchronized (layer.getTiles()) {
                            backgroundCanvas.drawTiledBitmap(layer.getTiles(), 0, 0, paint);
                        }
                    }
                    if (layer.getTiles() != null && foregroundFlag && regenerateFg && foregroundCanvas != null) {
                        synchronized (layer.getTiles()) {
                            foregroundCanvas.drawTiledBitmap(layer.getTiles(), 0, 0, paint);
                        }
                    }
                }
                }
			if(layer == curLayer){
				backgroundFlag = false;
				foregroundFlag = true;
				}
			}
        // The build time is the current time rather than the newest lastModified, so later edits
        // compare against the moment of composition. Both sides get it even when only one was
        // redrawn.
        this.backgroundCacheTime = System.currentTimeMillis();
        this.foregroundCacheTime = System.currentTimeMillis();
        // The hashes are stored after the drawing finishes, together with the build times above.
        this.backgroundCacheHash = backgroundCacheHash;
        this.foregroundCacheHash = foregroundCacheHash;
        if (AppSettings.isDebug()) {
            TimingLog.logFinished("Make cache for background and foreground");
            Logger.log(
                "Caches:" +
                "\nbackgroundCache=" + this.backgroundCache +
                "\nforegroundCache=" + this.foregroundCache +
                "\nbackgroundCacheHash=" + this.backgroundCacheHash +
                "\nforegroundCacheHash=" + this.foregroundCacheHash +
                "\nbackgroundCacheBuildTime=" + this.backgroundCacheTime +
                "\nforegroundCacheBuildTime=" + this.foregroundCacheTime
            );
        }
	}

    }
