/*
 * Horizontal drag control that shows an integer value and changes it as the finger swipes
 * sideways. The value is read through getter, written through saver whenever a drag produces a
 * different value, and applier runs once on release if anything changed. onDraw scrolls tick marks
 * with the drag offset and draws the value, an optional hint, a tool icon, a preview overlay and a
 * pixel-mode logo. The bitmaps are decoded on threads that onDraw starts. onTouchEvent moves
 * through states none, scroll, scroll-out and pinch. Multi-touch, vertical or disabled drags go to
 * pinch, where moves are ignored. A short tap inside the view counts as a click.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalverio.FP_sDraw.R;

public final class RegulatorView extends View {
    public boolean regulationEnabled;
    /**
     * Shared by all instances, like knobBitmap. drawKnob reconfigures it on every call.
     */
    public static final Paint knobPaint = new Paint();
    /**
     * Cached across instances and recreated only when the required size changes.
     */
    public static Bitmap knobBitmap;
    /**
     * Bounds that every value written through saver is clamped to.
     */
    public int minValue, maxValue;
    public int toolResId;
    public PreviewOverlay previewDrawer;
    public IntCallback saver;
    public SizeProvider getter;
    public Applicable applier;
    public final int touchSlop;
    /**
     * One of the TOUCH_STATE_* constants; it decides what ACTION_MOVE does.
     */
    public int touchState;
    /**
     * Set once a move has written a new value, so that the release calls applier.
     */
    public boolean valueChanged;
    public final TaskRunnable longPressAction;
    public String hintText;
    public int hintColor;
    public String displayedHint;
    public int hintWidth;
    public final TextPaint hintPaint;

    public final Paint paint;

    public Bitmap toolBitmap;
    public int toolBitmapResId;
    /**
     * onDraw starts a tool icon load only while this is null.
     */
    public Thread toolBitmapThread;
    public float touchDownX, touchDownY;
    /**
     * Value read from getter at ACTION_DOWN; every move computes from it instead of building on
     * the previous step.
     */
    public float startValue;
    /**
     * scrollOffset is the total tick-scale shift; startScroll is its value at ACTION_DOWN.
     */
    public float startScroll, scrollOffset;
    /**
     * Index of the tick step last crossed during a drag. Integer.MIN_VALUE means there is no
     * gesture.
     */
    public int lastStep;
    public long lastHapticTime;
    /**
     * After one haptic failure, haptics are skipped for the rest of the gesture.
     */
    public boolean hapticFailed;
    public final RectF valueRect;
    public final RectF toolRect;
    public final RectF hintRect;
    /**
     * 0 maps drag distance to the value exponentially; any other value maps it linearly.
     */
    public int regulationMode;
    public Readiness pixelModeLogo;
    public Bitmap pixelLogoBitmap;
    public Thread pixelLogoThread;
    public final RectF scratchRect;

    public RegulatorView(Context context) {
        super(context);
        regulationEnabled = true;
        minValue = 0;
        maxValue = 100;
        toolResId = 0;
        previewDrawer = null;
        saver = null;
        getter = null;
        applier = null;
        // Distance in pixels a finger may move before a touch counts as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        touchState = TOUCH_STATE_NONE;
        valueChanged = false;
        longPressAction = new TaskRunnable(this, 1);
        hintText = null;
        hintColor = 0;
        displayedHint = "";
        // -1 forces onDraw to re-ellipsize the hint on its next pass.
        hintWidth = -1;
        hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        paint = new Paint();

        toolBitmap = null;
        toolBitmapResId = 0;
        toolBitmapThread = null;
        touchDownX = -1;
        startValue = -1;
        startScroll = 0;
        scrollOffset = 0;
        lastStep = Integer.MIN_VALUE;
        lastHapticTime = 0;
        hapticFailed = false;
        valueRect = new RectF();
        toolRect = new RectF();
        hintRect = new RectF();
        regulationMode = 0;
        pixelModeLogo = null;
        pixelLogoBitmap = null;
        pixelLogoThread = null;
        scratchRect = new RectF();
    }

    /**
     * In PINCH state, moves are ignored until release. Besides multi-touch, it is also used for
     * vertical drags and for drags while regulation is disabled.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_SCROLL = 1;
    private static final int TOUCH_STATE_PINCH = 3;
    private static final int TOUCH_STATE_SCROLL_OUT = 2;

    public void setSaver(IntCallback saver) {
        this.saver = saver;
    }

    public void setGetter(SizeProvider getter) {
        this.getter = getter;
    }

    public void setApplier(Applicable applier) {
        this.applier = applier;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setToolResId(int toolResId) {
        this.toolResId = toolResId;
        invalidate();
    }

    public void setRegulationEnabled(boolean regulationEnabled) {
        this.regulationEnabled = regulationEnabled;
        invalidate();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Clickability follows the listener, and onDraw draws the tool button background only when
        // clickable.
        setClickable(l != null);
        invalidate();
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        setLongClickable(l != null);
        // A long press that is already scheduled must be cancelled, or it would still run after
        // the listener is removed.
        if (l == null) removeCallbacks(longPressAction);
    }

    public void setHint(String hint) {
        this.hintText = Utils.safeString(hint);
        // A new hint invalidates the cached ellipsized text.
        hintWidth = -1;
        invalidate();
    }

    public void setHintColor(int colorMode) {
        hintColor = colorMode;
        invalidate();
    }

    public void setHintShadowEnabled(boolean enabled) {
        if (enabled) {
            hintPaint.setShadowLayer(Utils.dp(2), 0, Utils.dp(1), Color.BLACK);
        } else {
            hintPaint.clearShadowLayer();
        }
        invalidate();
    }

    public void setPreviewDrawer(PreviewOverlay drawer) {
        final PreviewOverlay old = this.previewDrawer;
        if (old instanceof FrameRenderer) {
            // The outgoing renderer is reset only when it is actually replaced, so setting the
            // same drawer again keeps its state.
            if (old != drawer) ((FrameRenderer) old).reset();
        }

        this.previewDrawer = drawer;
    }

    public void setPixelModeLogoEnabled(Readiness enabled) {
        this.pixelModeLogo = enabled;
    }

    public void setRegulationMode(int mode) {
        this.regulationMode = mode;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancels any pending long press and drops gesture state so that a later reattach starts
        // clean.
        removeCallbacks(longPressAction);
        touchState = TOUCH_STATE_NONE;
        valueChanged = false;
        final PreviewOverlay drawer = this.previewDrawer;
        if (drawer instanceof FrameRenderer) {
            ((FrameRenderer) drawer).reset();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Draws a white stroked circle at the rect's centre with a white-to-transparent rounded
     * gradient bar behind it. The bar is knobHeight (15dp plus half the rect width) wide and
     * knobWidth tall. Its x position comes from Utils.mapRange over color with bounds 0..255 and
     * ccx - knobHeight .. ccx - sr. At color 0 the bar's right end is at the centre; at 255 its
     * left end is half a knob left of the centre.
     */
    public static void drawKnob(Canvas c, RectF rect, int color) {
        final float knobWidth = Utils.dp(15);
        final float knobHeight = knobWidth + rect.width() / 2;
        final float sw = Utils.dp(3);
        if (knobBitmap == null || knobBitmap.getWidth() != (int) knobHeight || knobBitmap.getHeight() != (int) knobWidth) {
            knobBitmap = Bitmap.createBitmap((int) knobHeight, (int) knobWidth, Bitmap.Config.ARGB_8888);
            final Canvas bc = new Canvas(knobBitmap);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new LinearGradient(0, 0, (int) knobHeight, 0, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            final float r = Math.min((int) knobHeight, (int) knobWidth) * 0.5f;
            bc.drawRoundRect(new RectF(0, 0, (int) knobHeight, (int) knobWidth), r, r, paint);
        }
        final int ccx = (int) rect.centerX();
        final int ccy = (int) rect.centerY();
        final float sr = knobWidth / 2;
        final Paint paint = knobPaint;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(sw);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        c.drawBitmap(knobBitmap, Utils.mapRange(color, 0f, 255f, ccx - knobHeight, ccx - sr), ccy - sr, paint);
        c.drawCircle(ccx, ccy, sr, paint);
    }

    /**
     * Decodes resId as a toolHeight square and applies alpha. If withAlpha throws or runs out of
     * memory, the opaque bitmap is returned instead, and the source is recycled only on success. A
     * decode failure yields null.
     */
    public final Bitmap loadToolBitmap(int resId, int toolHeight, int alpha) {
        Bitmap bitmap = Utils.decodeResource(getContext().getResources(), resId, toolHeight, toolHeight);
        if (bitmap == null) return null;
        try {
            final Bitmap result = Utils.withAlpha(bitmap, (float) alpha);
            bitmap.recycle();
            return result;
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
        return bitmap;
    }

    @Override
    public final void onDraw(Canvas cv) {
        final RectF scratchRect = this.scratchRect;
        final RectF toolRect = this.toolRect;
        final RectF hintRect = this.hintRect;
        RectF valueRect = this.valueRect;
        super.onDraw(cv);
        try {
            final SizeProvider getter = this.getter;
            final int value = getter != null ? getter.getSize() : 0;
            if (regulationEnabled) {
                // scale tick marks
                {
                    final Paint p = this.paint;
                    final float inset = 1;
                    final float width = getWidth() - inset;
                    // Tick spacing is 3dp, at least 1 px. Ticks start at scrollOffset modulo step
                    // and are numbered from scrollOffset / step, so every fifth tick (10dp long,
                    // others 5dp) stays on the same scale position while scrolling. For example,
                    // with step 9 and scrollOffset 20, dx is 2, the first tick is at x = -1 and it
                    // is numbered 2.
                    final int step = Math.max(1, Utils.dp(3));
                    final float dx = scrollOffset % step;
                    final float first = inset - dx;
                    final int count = Math.max(0, (int) Math.ceil((width - first) / step));
                    p.setStrokeWidth(Utils.dp(1));
                    final float width2 = this.getWidth() - 1;
                    int ctr = (int) (scrollOffset / step);
                    for (int i = 0; i < count; i++) {
                        float a = first + i * step;
                        p.setColor(MainMenuDialog.textColor);
                        final float dist = Math.min(a - 1f, width2 - a);
                        // Alpha fades toward either edge through Utils.mapRange of the distance to
                        // the nearest edge, between 3dp and 40dp, onto 0 to 80 while pressed and 0
                        // to 40 otherwise.
                        p.setAlpha((int) (Utils.mapRange(dist, Utils.dp(3), Utils.dp(40), 0, isPressed() ? 80 : 40)));
                        float top = (ctr % 5 == 0) ? Utils.dp(10) : Utils.dp(5);
                        cv.drawLine(a, inset, a, inset + top, p);
                        cv.drawLine(a, getHeight() - 1, a, getHeight() - 1 - top, p);
                        ctr++;
                    }
                    p.setAlpha(255);
                }
            }
            // valueRect is at most 55% of the width or 190dp, and at most half the height or 30dp,
            // centred and shifted 3dp right. The preview, tool icon, value text and logo are all
            // placed relative to it.
            final float w = Math.min(getWidth() * 0.55f, Utils.dp(190));
            final float h = Math.min(getHeight() * 0.5f, Utils.dp(30));
            valueRect.set(
                    ((getWidth() - w) / 2) + Utils.dp(3),
                    (getHeight() - h) / 2,
                    ((getWidth() + w) / 2) + Utils.dp(3),
                    ((getHeight() + h) / 2));

            if (previewDrawer != null) {
                // Drawn before the icon and text so that they sit on top of the preview.
                previewDrawer.drawOverlay(cv, valueRect, getWidth(), getHeight());
            }

            {
                float min = Utils.dp(20);
                float minI = min / 2;
                // 20dp square starting 25dp right of valueRect, vertically centred on it.
                toolRect.set(valueRect.right + Utils.dp(25),
                        valueRect.centerY() - minI,
                        valueRect.right + Utils.dp(25) + min,
                        valueRect.centerY() + minI);
                // The button background appears only when a click listener is set and a tool icon
                // exists. A lighter highlight is added while a tap is still possible (pressed,
                // scroll state).
                if (isClickable() && toolResId != 0) {
                    hintRect.set(toolRect);
                    hintRect.inset(-Utils.dp(7), -Utils.dp(7));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(MainMenuDialog.dividerColor);
                    if (AppSettings.isSquareCorners()) {
                        cv.drawRect(hintRect, paint);
                    } else {
                        cv.drawRoundRect(hintRect, Utils.dp(6), Utils.dp(6), paint);
                    }
                    if (isPressed() && touchState == TOUCH_STATE_SCROLL) {
                        hintRect.set(toolRect);
                        hintRect.inset(-Utils.dp(7), -Utils.dp(7));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0x37ffffff);
                        if (AppSettings.isSquareCorners()) {
                            cv.drawRect(hintRect, paint);
                        } else {
                            cv.drawRoundRect(hintRect, Utils.dp(8), Utils.dp(8), paint);
                        }
                    }
                }
                // A new load starts when no icon is cached or the cached one belongs to a
                // different resId, and no load is running.
                if ((toolBitmap == null || toolBitmapResId != toolResId) && toolBitmapThread == null && toolResId != 0) {
                    final ViewActionRunnable t = new ViewActionRunnable(this, toolResId, (int) min, 2);
                    toolBitmapThread = new Thread(t);
                    toolBitmapThread.start();
                }
                // A stale icon whose resId differs is not drawn, so it never shows against a
                // changed tool.
                if (toolResId != 0 && toolBitmap != null && toolBitmapResId == toolResId) {
                    paint.setAlpha(255);
                    cv.drawBitmap(toolBitmap, toolRect.left, toolRect.top, paint);
                }
            }

            final float textSize = Utils.sp(MainMenuDialog.mediumTextSize);
            final float hintTextSize = Utils.sp(MainMenuDialog.smallTextSize);

            // value
            String valueText = String.valueOf(value);
            // The value text is centred 33dp left of valueRect, and the hint is centred on the
            // same x.
            final float textCenterX = valueRect.left - Utils.dp(33);
            final float baseY = valueRect.centerY() - Utils.dp(2);
            float textY = baseY + (textSize / 3);
            final boolean previewActive = previewDrawer != null && previewDrawer.isVisible();
            // While a preview is visible, the warning symbol is appended to the value, or replaces
            // it when regulation is disabled. Below API 19, the legacy symbol string is used.
            if (previewActive) {
                // warning symbol
                final int resid = Build.VERSION.SDK_INT < 19 ? R.string.tip_preview_warning_symbol_legacy : R.string.tip_preview_warning_symbol;
                final String a = getContext().getString(resid);
                if (regulationEnabled) valueText = valueText + " " + a;
                else valueText = a;
            }
            float hintY = 0;
            if (hintText != null) {
                // With a hint, the value and hint baselines sit half the combined height above and
                // below baseY. For example, textSize 42, hintTextSize 36 and dp(1) = 3 give half =
                // 40.5, so the value baseline is at baseY + 1.5 and the hint baseline at baseY +
                // 40.5.
                final float half = (Utils.dp(1) + textSize + hintTextSize) / 2;
                textY = baseY - half + textSize;
                hintY = baseY + half;
            }
            paint.setTextSize(textSize);
            final float textX = textCenterX - paint.measureText(valueText) / 2;
            // A black stroke is drawn first and then the fill on top, so the text stays readable
            // over the preview. Without regulation or a preview, no value text is drawn.
            if (regulationEnabled || previewActive) {
                // outline
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                paint.setAntiAlias(true);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setStrokeWidth(Utils.dp(1));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                cv.drawText(valueText, textX, textY, paint);

                // text
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(MainMenuDialog.textColor);
                paint.setAntiAlias(true);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                cv.drawText(valueText, textX, textY, paint);
            }
            if (hintText != null) {
                final float margin = Math.min(Utils.dp(4), getWidth() / 2f);
                final int maxWidth = Math.max(0, (int) (getWidth() - margin * 2));
                // Ellipsizing is cached and redone only when the available width or the hint text
                // size changes; setHint forces it with -1.
                if (hintWidth != maxWidth || hintPaint.getTextSize() != hintTextSize) {
                    hintWidth = maxWidth;
                    hintPaint.setTextSize(hintTextSize);
                    hintPaint.setTypeface(Typeface.DEFAULT_BOLD);
                    displayedHint = TextUtils.ellipsize(hintText, hintPaint, maxWidth, TextUtils.TruncateAt.END).toString();
                }
                // hintColor 2 selects the accent colour, 1 the text colour, and anything else the
                // icon colour.
                hintPaint.setColor(hintColor == 2 ? MainMenuDialog.accentColor : (hintColor == 1 ? MainMenuDialog.textColor : MainMenuDialog.iconColor));
                final float textWidth = hintPaint.measureText(displayedHint);
                // Centred under the value but clamped into the margins. The outer max lets the
                // left margin win when the text is wider than the space.
                final float hx = Math.max(margin, Math.min(textCenterX - textWidth / 2, getWidth() - margin - textWidth));
                float hy = hintY;
                if (!regulationEnabled) {
                    // Without regulation, no value text is drawn, so the hint is centred
                    // vertically instead.
                    hy = (getHeight() - hintPaint.ascent() - hintPaint.descent()) / 2;
                }
                // Keeps ascent and descent inside the vertical margins whichever position was
                // chosen.
                hy = Math.max(margin - hintPaint.ascent(), Math.min(hy, getHeight() - margin - hintPaint.descent()));
                cv.drawText(displayedHint, hx, hy, hintPaint);
            }

            if (regulationEnabled && pixelModeLogo != null && pixelModeLogo.isReady()) {
                // pixel mode logo
                {
                    final float size = Utils.dp(10);
                    final float size2 = Utils.dp(6);
                    // 10dp square ending 6dp left of the value text, with its bottom on the value
                    // baseline.
                    scratchRect.set(textX - size - size2, textY - size, textX - size2, textY);
                    // The logo is loaded at most once: only when there is neither a bitmap nor a
                    // running thread.
                    if (pixelLogoBitmap == null && pixelLogoThread == null) {
                        final DeferredAction action = new DeferredAction(this, (int) size, 2);
                        pixelLogoThread = new Thread(action);
                        pixelLogoThread.start();
                    }
                    if (pixelLogoBitmap != null) {
                        paint.setAlpha(255);
                        cv.drawBitmap(pixelLogoBitmap, scratchRect.left, scratchRect.top, paint);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            // Events that are not UI input are declined so that other handlers can take them.
            if (!Utils.isUiInput(event)) return false;
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            final int cnt = event.getPointerCount();
            final TaskRunnable longPress = longPressAction;
            // A second pointer turns any gesture into pinch state, which ignores moves and cannot
            // end in a tap.
            if (cnt > 1) {
                removeCallbacks(longPress);
                touchState = TOUCH_STATE_PINCH;
                setPressed(false);
                invalidate();
            }
            if (action == MotionEvent.ACTION_DOWN) {
                removeCallbacks(longPress);
                touchDownX = event.getX();
                touchDownY = event.getY();
                startScroll = scrollOffset;
                final SizeProvider g2 = getter;
                startValue = g2 != null ? g2.getSize() : 0f;
                touchState = event.getPointerCount() == 1 ? TOUCH_STATE_SCROLL : TOUCH_STATE_PINCH;
                valueChanged = false;
                setPressed(touchState == TOUCH_STATE_SCROLL);
                if (touchState == TOUCH_STATE_SCROLL && isLongClickable()) {
                    // The long press is scheduled only for a single-pointer touch on a
                    // long-clickable view. Moving past the slop, or releasing, cancels it.
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                final int step = Math.max(1, Utils.dp(3));
                // The tick index at touch-down is recorded as the baseline, so the first haptic
                // tick comes only after the scale crosses a step.
                lastStep = (int) Math.floor(scrollOffset / step);
                lastHapticTime = 0;
                hapticFailed = false;
                invalidate();
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (touchState == TOUCH_STATE_SCROLL || touchState == TOUCH_STATE_SCROLL_OUT) {
                    final float dx = event.getX() - touchDownX;
                    final float dy = event.getY() - touchDownY;
                    if (touchState == TOUCH_STATE_SCROLL) {
                        // Past the slop the gesture commits. A vertical-dominant drag, or any drag
                        // while regulation is disabled, becomes pinch and is left to the parent. A
                        // horizontal drag becomes scroll-out, and the parent stops intercepting.
                        // Moves within the slop change nothing.
                        if (dx * dx + dy * dy > touchSlop * touchSlop) {
                            removeCallbacks(longPress);
                            if (!regulationEnabled || Math.abs(dy) >= Math.abs(dx)) {
                                touchState = TOUCH_STATE_PINCH;
                                setPressed(false);
                                invalidate();
                                return true;
                            }
                            touchState = TOUCH_STATE_SCROLL_OUT;
                            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            return true;
                        }
                    }
                    // The offset moves opposite to the finger, so the tick marks follow it.
                    scrollOffset = startScroll - dx;
                    final int step = Math.max(1, Utils.dp(3));
                    final int s2 = (int) Math.floor(scrollOffset / step);
                    if (s2 != lastStep) {
                        lastStep = s2;
                        try {
                            final long now = event.getEventTime();
                            // one haptic tick per scale step, at most every 12 ms
                            if (!hapticFailed && Build.VERSION.SDK_INT >= 34 && (Boolean) AppSettings.get(AppSettings.hapticKey())
                                    && now - lastHapticTime >= 12) {
                                if (performHapticFeedback(27)) {
                                    lastHapticTime = now;
                                } else {
                                    hapticFailed = true;
                                }
                            }
                        } catch (Throwable e) {
                            hapticFailed = true;
                            Logger.error(e);
                        }
                    }
                    final int v;
                    if (regulationMode == 0) {
                        // Mode 0 doubles (value + 1) for every 60 px of drag. For example, start 9
                        // with dx 60 gives 10 * 2 - 1 = 19, and dx -60 gives 10 * 0.5 - 1 = 4. The
                        // +1 lets a start of 0 grow; the cast truncates before clamping.
                        v = Utils.clamp((int) ((Math.max(0, startValue) + 1) * (float) Math.pow(2, dx / 60f)) - 1, minValue, maxValue);
                    } else {
                        // Mode 1 is linear: 1.4 times the control width, capped at 400dp, spans
                        // the whole range. For example, range 100 with width 300 px and dx 150
                        // adds 70 to the start value.
                        v = Utils.clamp((int) ((maxValue - minValue) * (dx * 1.4f / Math.min(getWidth(), Utils.dp(400))) + startValue), minValue, maxValue);
                    }
                    // saver is called only when the value differs from getter's; with no getter,
                    // every move calls it.
                    if (saver != null && (getter == null || v != getter.getSize())) {
                        valueChanged = true;
                        saver.onEvent(v);
                    }
                    invalidate();
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(longPress);
                final float dx = event.getX() - touchDownX;
                final float dy = event.getY() - touchDownY;
                // A tap needs ACTION_UP rather than cancel, a gesture that never left scroll
                // state, a click listener, movement within the slop, and a release inside the
                // view.
                final boolean tap = action == MotionEvent.ACTION_UP && touchState == TOUCH_STATE_SCROLL && isClickable() && dx * dx + dy * dy <= touchSlop * touchSlop && event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight();
                // Read before the reset below, which clears the flag.
                final boolean changed = valueChanged;
                touchState = TOUCH_STATE_NONE;
                valueChanged = false;
                setPressed(false);
                lastStep = Integer.MIN_VALUE;
                lastHapticTime = 0;
                hapticFailed = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                if (tap) {
                    Utils.performHaptic(this);
                    performClick();
                }
                // applier runs once per gesture, after the click, and only when some move actually
                // wrote a value.
                if (changed && applier != null) applier.apply();
                return true;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                // Extra pointers are consumed; the pointer-count check above already handles them.
                return true;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // Reached for unhandled actions and when handling threw.
        return super.onTouchEvent(event);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size is 210dp by 20dp plus padding, at least the suggested minimum. EXACTLY
        // uses the spec size, AT_MOST the smaller of the two (base 630 with a limit of 500 gives
        // 500), and UNSPECIFIED the base.
        final int defaultWidth = Utils.dp(210);
        final int defaultHeight = Utils.dp(20);
        final int desiredWidth = getPaddingLeft() + getPaddingRight() + defaultWidth;
        final int desiredHeight = getPaddingTop() + getPaddingBottom() + defaultHeight;
        final int baseWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
        final int baseHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int measuredWidth;
        final int measuredHeight;
        if (widthMode == MeasureSpec.EXACTLY) measuredWidth = widthSize;
        else measuredWidth = widthMode == MeasureSpec.AT_MOST ? Math.min(baseWidth, widthSize) : baseWidth;
        if (heightMode == MeasureSpec.EXACTLY) measuredHeight = heightSize;
        else measuredHeight = heightMode == MeasureSpec.AT_MOST ? Math.min(baseHeight, heightSize) : baseHeight;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
