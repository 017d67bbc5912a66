/*
 * A touch tool that blurs or liquifies the canvas: type 0 stamps a blur at each sampled point, and
 * any other type drags pixels along each finger's path. All stroke input arrives through
 * onTouchDown. It maps each event to canvas coordinates, records stamps into the editor's tile
 * cache and, on the final ACTION_UP, commits the cache snapshot to the current page's history.
 * Mouse input discards the stroke. Non-finger input, and multi-touch when navigation is allowed,
 * pass to the viewport with delegateTool pointing back here, so isActive still reports true.
 * reset2 must run before any stroke, because it sets brushSize and creates the grid tracker that
 * onTouchDown uses.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Every type-dependent choice (hint, sizes, stamp function, sliders, icon, name) is a check of
 * type == 0, so every non-zero value behaves as liquify.
 */
public final class BlurLiquifyTool implements Tool {
    /**
     * Mode of the tool: 0 is blur, any other value is liquify.
     */
    public final int type;

    /**
     * The Paint object used for drawing the pointer outlines.
     */
    public final Paint paint = new Paint();

    /**
     * Brush diameter in canvas pixels, set only by reset2 and halved into a radius when stamping;
     * it stays 0 until reset2 runs.
     */
    public int brushSize = 0;
    /**
     * The tool owns a copy of the latest finger event in screen coordinates. It is recycled before
     * each replacement and drawn around by drawForeground.
     */
    public MotionEvent lastEvent = null;

    /**
     * Maps pointer IDs to their last known positions for tracking movement.
     */
    public final HashMap<Integer, TouchPoint> pointers = new HashMap<>();
    /**
     * Fed by every drawing event in onTouchDown; drawForeground draws the hover outline while it
     * reports a recent hover.
     */
    public final HoverTracker cursor = new HoverTracker();

    /**
     * Holds the background LoadBitmapTask thread started on a long-press-capable down. Setting the
     * field to null only drops the reference.
     */
    public Thread thread = null;
    /**
     * Pointer count of the latest event, zeroed when the gesture ends or a second finger lands.
     */
    public float activePointers = 0f;
    /**
     * Position at the first finger's ACTION_DOWN; the long-press thread is dropped once
     * moveTracker strays more than 10dp from it.
     */
    public final TouchPoint downTracker = new TouchPoint();
    public final TouchPoint moveTracker = new TouchPoint();

    /**
     * Reference to the instrument manager.
     */
    public final DrawCore editor;

    /**
     * Created lazily by drawPreview with the blur or liquify text and then reused.
     */
    public HintBubble hint;

    /**
     * Replaced by reset2; onTouchDown reads history as TouchPoint[][] and treats row 0, indexed by
     * pointer id, with x == -1 as a pointer whose down was never recorded.
     */
    public PointerTracker grid;

    /**
     * Only stores the editor and mode; no settings are read until reset2.
     */
    public BlurLiquifyTool(DrawCore editor, int type) {
        this.type = type;
        this.editor = editor;
    }

    private void drawBlurLayer(Canvas canvas) {
    }

    private void drawLiquifyLayer(Canvas canvas) {
    }

    @Override
    public final boolean isActive() {
        // True when this tool is the active instrument, or when the viewport is active and was
        // handed control by this tool in onTouchDown.
        if (editor == null) return false;
        else if (editor.activeInstrument == this) return true;
        else if (editor.activeInstrument == editor.viewport) {
            return editor.viewport != null && editor.viewport.delegateTool == this;
        } else return false;
    }

    /**
     * Draws the hint bubble while the instrument is active.
     */
    @Override
    public final void drawPreview(Canvas canvas) {
        // The hint is drawn only while this tool itself is active, not while the viewport is
        // delegating for it.
        switch (type) {
            case 0:
                if (editor.activeInstrument == this) {
                    if (hint == null) {
                        hint = new HintBubble(editor, editor.activity.getString(R.string.hint_blur), "BLUR");
                    }
                    hint.draw(canvas);
                }
                return;
            default:
                if (editor.activeInstrument == this) {
                    if (hint == null) {
                        hint = new HintBubble(editor, editor.activity.getString(R.string.hint_liquify), "LIQUIFY");
                    }
                    hint.draw(canvas);
                }
                return;
        }
    }

    @Override
    public final void attachTo(View sourceView) {
        // Clears only the long-press state; pointers, lastEvent and any open tile-cache recording
        // are left as they are.
        thread = null;
        activePointers = 0;

        // Сбрасываем трекеры
        downTracker.reset();
        moveTracker.reset();
    }

    /**
     * Returns the user-friendly description of the instrument.
     */
    @Override
    public final String getDescription() {
        // Without an activity to resolve string resources, a fixed English label is returned.
        int msgResId = type == 0 ? R.string.blur : R.string.liquify;
        if (editor != null && editor.activity != null) {
            return editor.activity.getString(msgResId);
        } else {
            return type == 0 ? "Blur" : "Liquify";
        }
    }

    /**
     * Returns an empty set of menu items.
     */
    @Override
    public final List getItems() {
        return Collections.emptyList();
    }

    /**
     * Handles touch events: records blur/liquify strokes into the tile cache,
     * hands multi-touch and non-finger input over to the viewport.
     */
    @Override
    public final boolean onTouchDown(MotionEvent event) {
        try {
            // Masking removes the pointer-index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP
            // compare correctly.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            activePointers = event.getPointerCount();

            // Проверка на "Тряску": если палец ушёл дальше допуска, фоновый поток больше не нужен
            moveTracker.setFrom(event);
            float tossLimit = Utils.dp(10); // Допуск в 10dp
            // With a 10dp tolerance, a finger that wanders 12dp from the down point drops the
            // long-press thread.
            if (downTracker.distanceTo(moveTracker) > tossLimit) {
                thread = null;
            }

            // Запускаем фоновый поток
            if (action == MotionEvent.ACTION_DOWN && Utils.isDrawingInput(event)) {
                // The long-press task starts only for the first finger of drawing input, only
                // while this tool is directly active, and only if the setting is on; it gets 3 for
                // blur and 15 for liquify.
                downTracker.setFrom(event);
                if (editor.activeInstrument == this) {
                    if (AppSettings.isLongPressEnabled()) {
                        thread = new Thread(new LoadBitmapTask(this, type == 0 ? 3 : 15));
                        thread.start();
                    }
                }
            }

            // Lifting, cancelling or adding a second finger ends long-press tracking for the
            // gesture.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                activePointers = 0;
                downTracker.reset();
                moveTracker.reset();
                thread = null;
            }

            // Для этого типа ввода сбрасываем запись и выходим.
            if (MotionEventTools.getToolType(event) == MotionEvent.TOOL_TYPE_MOUSE) {
                // Mouse input drops the copied event and pointer starts and rolls back the stroke,
                // then returns before any stamping, so a mouse never draws with this tool.
                if (lastEvent != null) lastEvent.recycle();
                lastEvent = null;
                pointers.clear();
                editor.tileCache.rollbackRecording();
                editor.invalidateView();
                return true;
            }

            // Несколько пальцев при разрешённой навигации — управление передаётся viewport.
            if (event.getPointerCount() > 1 && ((Boolean) AppSettings.get(AppSettings.multiTouchNavigationKey())
                    || AppSettings.useOnlySPen())) {
                // The partial stroke is rolled back first, so one-finger stamps made before the
                // second finger are undone. The viewport then becomes the instrument, receives
                // this same event, and records which tool to report as active.
                editor.tileCache.rollbackRecording();
                editor.setInstrument(editor.viewport);
                editor.viewport.onTouchDown(event);
                editor.viewport.delegateTool = type == 0 ? editor.blurTool : editor.liquifyTool;
                return true;
            }

            // Не пальцевой ввод также передаётся viewport.
            if (!Utils.isDrawingInput(event)) {
                // Unlike the multi-touch case, no rollback happens here before the handoff.
                editor.setInstrument(editor.viewport);
                editor.viewport.onTouchDown(event);
                editor.viewport.delegateTool = type == 0 ? editor.blurTool : editor.liquifyTool;
                return true;
            }

            cursor.onMotionEvent(event);

            // Only drawing input reaches this point, so lastEvent always holds finger coordinates
            // for the outlines.
            if (lastEvent != null) lastEvent.recycle();
            lastEvent = MotionEvent.obtain(event);

            // Преобразуем координаты экрана в координаты холста
            MotionEvent tEvent = editor.viewport.transformEvent(event);

            // Обработка событий
            int tAction = tEvent.getAction() & MotionEvent.ACTION_MASK;
            // ACTION_DOWN opens a new recording; ACTION_POINTER_DOWN adds to the open one. Every
            // pointer in the event, old or new, has its start point overwritten with its current
            // canvas position.
            if (tAction == MotionEvent.ACTION_DOWN || tAction == MotionEvent.ACTION_POINTER_DOWN) {
                if (tAction == MotionEvent.ACTION_DOWN) {
                    editor.tileCache.startRecording();
                }
                for (int i = 0; i < tEvent.getPointerCount(); i++) {
                    // Сохраняем предыдущие координаты в координатах канваса!
                    TouchPoint start = new TouchPoint(
                            tEvent.getX(i),
                            tEvent.getY(i)
                    );
                    // Запоминаем предыдущие координаты
                    pointers.put(tEvent.getPointerId(i), start);
                }
                grid.recordEvent(tEvent);
            } else if (tAction == MotionEvent.ACTION_MOVE) {
                // Guarantees a recording exists even when a move arrives without a preceding down.
                if (!editor.tileCache.recording) {
                    editor.tileCache.startRecording();
                }
                for (int i = 0; i < tEvent.getPointerCount(); i++) {
                    int pid = tEvent.getPointerId(i);
                    // The grid row for a pointer with no recorded down still has x == -1; the
                    // event is then recorded into the grid twice before stamping continues.
                    TouchPoint checkPoint = ((TouchPoint[][]) grid.history)[0][pid];
                    // Если для этого ID нет сохранённой точки (-1), значит мы пропустили ACTION_DOWN.
                    if (checkPoint.x == -1) {
                        if (type == 0) {
                            Logger.log("Внимание! Что-то пошло не так в blur. Операция ACTION_DOWN не была вызвана перед вызовом ACTION_MOVE и мы попробуем это исправить...");
                        } else {
                            Logger.log("Внимание! Что-то пошло не так в Liquify. Операция ACTION_DOWN не была вызвана перед вызовом ACTION_MOVE и мы попробуем это исправить...");
                        }
                        int maxStep = 2;
                        for (int step = 0; step < maxStep; step++) {
                            grid.recordEvent(tEvent);
                        }
                    }

                    // Пробуем получить предыдущие координаты каждого пальца.
                    Integer pointerId = tEvent.getPointerId(i);
                    TouchPoint prev = pointers.get(pointerId);
                    // Создаём место хранения для текущих координат каждого пальца.
                    TouchPoint curr = new TouchPoint(
                            tEvent.getX(i),
                            tEvent.getY(i)
                    );
                    // Если предыдущих координат ещё не было
                    if (prev == null) {
                        // A pointer with no stored start only gets its position stored; stamping
                        // begins on its next sufficiently long move.
                        pointers.put(pointerId, curr);
                    }
                    // Если палец сдвинулся достаточно далеко.
                    else if (prev.distanceTo(curr) > Utils.dp(5) / editor.viewport.scale) {
                        if (type == 0) {
                            // Blur stamps at the current point only, and liquify drags along
                            // prev→curr. With a strength factor of 0.3 and brushSize 41, blur gets
                            // strength 3 and radius 20.5.
                            float blurStrength = AppSettings.getStrokeFactor() * 10f;
                            float blurSize = this.brushSize / 2f;
                            editor.tileCache.drawShadow(curr.x, curr.y, blurSize, blurStrength);
                        } else {
                            // Liquify pushes along the whole prev→curr segment with radius
                            // brushSize/2, scaled by the spread setting.
                            editor.tileCache.drawShadowLine(prev.x, prev.y, curr.x, curr.y, this.brushSize / 2f, AppSettings.getSpreadFactor());
                        }
                        // Помечаем проект как изменённый.
                        editor.project.onEditFinished(true);
                        // Обновляем координаты в Map по ID.
                        pointers.put(pointerId, curr);
                    }
                }
                // Every move is recorded into the grid, including after the catch-up records
                // above.
                grid.recordEvent(tEvent);
            } else if (tAction == MotionEvent.ACTION_CANCEL) {
                // Cancel discards the stroke, as in the other tools; nothing reaches history.
                editor.tileCache.rollbackRecording();
            } else if (tEvent.getAction() == MotionEvent.ACTION_UP || tAction == MotionEvent.ACTION_POINTER_UP) {
                if (tEvent.getAction() == MotionEvent.ACTION_UP) {
                    editor.tileCache.stopRecording();
                    // A history step is added only if the stroke changed something. It stores the
                    // snapshot, the dirty rectangle and the status text, and the cache snapshots
                    // are then cleared so the next stroke starts empty.
                    if (editor.tileCache.isDirty()) {
                        editor.project.getCurrentPage().addHistoryStep(
                                editor.tileCache.makeSnapshot(),
                                editor.tileCache.dirtyRect,
                                editor.statusText
                        );
                        editor.tileCache.clearSnapshots();
                        editor.project.onEditFinished(true);
                    }
                }
            }

            // transformEvent may hand back the original event, which belongs to the caller and
            // must not be recycled here.
            if (tEvent != event) {
                tEvent.recycle();
            }
            editor.invalidateView();
        } catch (Exception ex) {
            // Any failure is logged and the event is still reported as consumed.
            Logger.error(ex);
        }
        return true;
    }

    /**
     * Passes the event to the hint bubble, if one is shown.
     */
    @Override
    public final boolean onTouchMove(MotionEvent event) {
        // Stroke input is handled entirely by onTouchDown; this path only lets the hint bubble
        // react, and returns false when there is none.
        return hint != null && hint.onTouch(event);
    }

    /**
     * Пересчитывает размер кисти и создаёт новый трекер указателей.
     */
    @Override
    public final void reset2() {
        // Pixel-art mode selects its own size settings for each mode.
        if (editor != null && editor.viewport != null && editor.viewport.isPixelArtMode()) {
            brushSize = type == 0 ? AppSettings.getPixelBlurSize() : AppSettings.getPixelLiquifySize();
        } else {
            brushSize = type == 0 ? AppSettings.getBlurSize() : AppSettings.getLiquifySize();
        }
        if (AppSettings.isSizeRelativeToScreen() && editor != null) {
            // brushSize is an int, so the compound division truncates: size 30 at scale 4 gives 7.
            // A result below 1 is clamped, so a stamp never has zero radius.
            brushSize /= editor.viewport.scale;
            if (brushSize < 1) brushSize = 1;
        }

        // A fresh tracker replaces the old one together with its pointer history.
        grid = new PointerTracker();
    }

    @Override
    public final void drawOverlay(Canvas canvas) {
    }

    /**
     * Draws the brush outline at the hover position and around each active pointer.
     */
    @Override
    public final void drawForeground(Canvas canvas) {
        if (cursor.isRecentlyHovered()) {
            float blurSize;
            // The size logic matches reset2 but stays a float, with no truncation.
            if (editor.viewport.isPixelArtMode()) {
                blurSize = type == 0 ? AppSettings.getPixelBlurSize() : AppSettings.getPixelLiquifySize();
            } else {
                blurSize = type == 0 ? AppSettings.getBlurSize() : AppSettings.getLiquifySize();
            }
            if (AppSettings.isSizeRelativeToScreen()) {
                blurSize /= editor.viewport.scale;
                if (blurSize < 1) blurSize = 1;
            }

            // Multiplying by scale turns the diameter into screen pixels. In relative mode this
            // cancels the division: setting 40 at scale 2 gives 40/2*2 = 40 on screen.
            blurSize *= editor.viewport.scale;

            cursor.paint.setColor(Color.BLACK);
            cursor.paint.setStyle(Paint.Style.STROKE);
            cursor.paint.setStrokeWidth(1);
            // A black circle 1px inside a white one keeps the outline visible on light and dark
            // pixels.
            canvas.drawCircle(cursor.x, cursor.y, blurSize / 2f - 1, cursor.paint);

            cursor.paint.setColor(Color.WHITE);
            canvas.drawCircle(cursor.x, cursor.y, blurSize / 2f, cursor.paint);
        }

        if (lastEvent != null) {
            // Pointer outlines are drawn only while the last finger event was a move or action
            // 213.
            if (lastEvent.getAction() == MotionEvent.ACTION_MOVE || lastEvent.getAction() == 213) {
                this.paint.setStyle(Paint.Style.STROKE);
                float size;
                if (editor.viewport != null && editor.viewport.isPixelArtMode()) {
                    size = type == 0 ? AppSettings.getPixelBlurSize() : AppSettings.getPixelLiquifySize();
                } else {
                    size = type == 0 ? AppSettings.getBlurSize() : AppSettings.getLiquifySize();
                }

                if (!AppSettings.isSizeRelativeToScreen()) {
                    // Here only non-relative sizes are scaled to screen pixels; a relative size is
                    // used as is, so it stays constant on screen.
                    size *= editor.viewport.scale;
                }

                for (int i = 0; i < lastEvent.getPointerCount(); ++i) {
                    this.paint.setColor(Color.BLACK);
                    this.paint.setAntiAlias(true);
                    this.paint.setStrokeWidth(3.0f);
                    // A 3px black stroke under a 1px white stroke on the same circle gives a white
                    // ring with dark edges.
                    canvas.drawCircle(lastEvent.getX(i), lastEvent.getY(i), size / 2f, this.paint);
                    this.paint.setColor(Color.WHITE);
                    this.paint.setAntiAlias(true);
                    this.paint.setStrokeWidth(1.0f); // 1px
                    canvas.drawCircle(lastEvent.getX(i), lastEvent.getY(i), size / 2f, this.paint);
                }
            }
        }
    }

    @Override
    public final Integer getIcon(boolean active) {
        return MenuUtils.getMenuIconTint(active);
    }

    /**
     * Returns the custom configuration view for this instrument's specific settings.
     */
    @Override
    public final View createView(int orientation, Context context) {
        // Два регулятора: диаметр и прочность

        // 1. Диаметр
        final RegulatorView blurDiameter = new RegulatorView(context);
        blurDiameter.setMinValue(5);
        // The diameter range runs from 5 to 220dp. Getter, saver, preview and pixel-mode callbacks
        // are IndicatorRenderer for blur and LiquifyCallback for liquify.
        blurDiameter.setMaxValue(Utils.dp(220));
        blurDiameter.setToolResId(type == 0 ? R.drawable.ic_opacity : R.drawable.ic_liquify);
        blurDiameter.setHint(context.getString(R.string.diameter));
        if (type == 0) {
            blurDiameter.setGetter(new IndicatorRenderer(this));
            blurDiameter.setSaver(new IndicatorRenderer(this));
            blurDiameter.setPreviewDrawer(new IndicatorRenderer(this));
            blurDiameter.setApplier(new ActionAdapter(this.editor));
            blurDiameter.setPixelModeLogoEnabled(new IndicatorRenderer(this));
        } else {
            blurDiameter.setGetter(new LiquifyCallback(this));
            blurDiameter.setSaver(new LiquifyCallback(this));
            blurDiameter.setPreviewDrawer(new LiquifyCallback(this));
            blurDiameter.setApplier(new ActionAdapter(this.editor));
            blurDiameter.setPixelModeLogoEnabled(new LiquifyCallback(this));
        }
        blurDiameter.setMinimumWidth(Utils.dp(280));
        blurDiameter.setMinimumHeight(Utils.dp(44));

        // 2. Прочность
        final RegulatorView blurStrength = new RegulatorView(context);
        blurStrength.setApplier(new ActionAdapter(this.editor));
        blurStrength.setMinValue(0);
        // Both sliders store a factor of 0.1..0.9: blur maps 1..10 to it, liquify 0..100.
        blurStrength.setMaxValue(type == 0 ? 10 : 100);
        blurStrength.setToolResId(0);
        blurStrength.setHint(context.getString(R.string.strength));
        if (type == 0) {
            // The strength slider's getter, saver and preview use SliderHandler codes 0–2 for blur
            // and 6–8 for liquify.
            blurStrength.setGetter(new SliderHandler(0));
            blurStrength.setSaver(new SliderHandler(1));
            blurStrength.setPreviewDrawer(new SliderHandler(2));
        } else {
            blurStrength.setGetter(new SliderHandler(6));
            blurStrength.setSaver(new SliderHandler(7));
            blurStrength.setPreviewDrawer(new SliderHandler(8));
        }

        blurStrength.setMinimumWidth(Utils.dp(280));
        blurStrength.setMinimumHeight(Utils.dp(44));

        // 3. Контейнер для настроек
        LinearLayout container = new LinearLayout(context);
        // Portrait puts the two sliders side by side in a horizontal row; landscape stacks them
        // vertically.
        boolean sideBySide = orientation != Configuration.ORIENTATION_LANDSCAPE;
        container.setOrientation(!sideBySide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams blurParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        // Both sliders get weight 1, so they share the row equally around the fixed 15dp spacer.
        container.addView(blurDiameter, blurParams1);
        container.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
        // Отступ между слайдерами
        container.addView(new View(context), new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4)));
        LinearLayout.LayoutParams blurParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        container.addView(blurStrength, blurParams2);

        container.setMinimumWidth(Utils.dp(310));

        return container;
    }

    @Override
    public final View.OnClickListener getClickListener() {
        // The click action code depends only on the mode: 3 for blur, 9 otherwise.
        switch (type) {
            case 0:
                return new ClickAction(this, 3);
            default:
                return new ClickAction(this, 9);
        }
    }

    @Override
    public final View.OnLongClickListener getLongClickListener() {
        return null;
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    public final Tool copy() {
        return null;
    }

    @Override
    public final void release() {
        // Сбрасываем состояние инструмента
        thread = null;
        // Releasing mid-stroke commits the open recording the same way ACTION_UP does, so
        // switching tools keeps the edit rather than rolling it back.
        if (lastEvent != null) lastEvent.recycle();
        lastEvent = null;
        pointers.clear();
        // Проверяем, был ли активен процесс записи, прежде чем его останавливать
        if (editor.tileCache.recording) {
            editor.tileCache.stopRecording();
            // Сохраняем результат в историю, только если есть изменения
            if (editor.tileCache.isDirty()) {
                editor.project.getCurrentPage().addHistoryStep(editor.tileCache.makeSnapshot(), editor.tileCache.dirtyRect, editor.statusText);
                editor.tileCache.clearSnapshots();
                editor.project.onEditFinished(true);
            }
        }
    }

    /**
     * Key events are not handled by this instrument.
     */
    @Override
    public final boolean onKey(KeyEvent event) {
        return false;
    }

    /**
     * Returns the drawable resource of the instrument's icon.
     */
    @Override
    public final int getOrder() {
        switch (type) {
            case 0:
                return R.drawable.ic_opacity;
            default:
                return R.drawable.ic_liquify;
        }
    }

    @Override
    public final void bindView(View menuView, DrawCore editor) {
        // The editor argument is not used; the menu is bound to this tool instance.
        MenuUtils.addMenuToView(this, menuView);
    }

    /**
     * Returns the script-friendly name of the instrument.
     */
    @Override
    public final String getName() {
        // The returned name depends only on type; any non-zero type gives the liquify name.
        switch (type) {
            case 0:
                return "blur";
            default:
                return "liqufy";
        }
    }
}
