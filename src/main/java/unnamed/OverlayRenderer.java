/*
 * Draws and drives a floating control panel over a host view: a row of icon buttons on top and,
 * beneath it, one labelled track row for each visible slider. On each frame, draw() fades the
 * panel while panning, runs updateLayout() to choose a target position near panelPos that avoids
 * the registered blocked rectangles, eases the drawn position toward that target, and then paints
 * the buttons, the sliders and an optional long-press hint. handleTouch() hit-tests against the
 * same animated position, so taps match what is on screen. handlePointerEvent() separately watches
 * for finger movement beyond the touch slop and starts panning. Icons load on worker threads that
 * draw() starts the first time each icon is needed.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

//-------------------------------------------------
//Overlay menu with buttons
//-------------------------------------------------
public final class OverlayRenderer
{
    /**
     * Buttons in insertion order. Only entries with keepAlive set are drawn, hit-tested or counted
     * toward the width, but buttonWidth() divides by the full list size.
     */
    public final ArrayList<BitmapJob> buttons = new ArrayList<BitmapJob>();
    /**
     * Sliders in insertion order. Only those with animated set get a row, so visibility is
     * controlled by that flag rather than by removing entries.
     */
    public final ArrayList<RangeValue> sliders = new ArrayList<RangeValue>();

    /**
     * Desired (anchor) top-left corner of the panel. updateLayout() treats it as a preference and
     * may place the panel elsewhere to dodge blocked rectangles.
     */
    public final PointF panelPos = new PointF(0, 0);
    /**
     * View that is invalidated for redraws and supplies the context, resources and bounds passed
     * to Utils.keepInside. reset() can replace it.
     */
    public View host;
    /**
     * When set, drawing and touch handling are suspended while either of its gridTool entries
     * reports busy.
     */
    public DrawCore owner = null;

    /**
     * Last known view size in pixels. It bounds every clamp and the hint placement, and the
     * 1000x1000 default holds until setViewSize() or reset() supplies real values.
     */
    public final PointF viewSize = new PointF(1000, 1000);

    /**
     * Inputs of the last full layout pass. cacheLayout() writes them and updateLayout() compares
     * them within 0.5 px.
     */
    public float cachedPosX, cachedPosY, cachedWidth, cachedHeight, cachedViewW, cachedViewH;

    public static float cornerRadius()
    { return Utils.dp(8); }

    public static float rowHeight()
    { return Utils.dp(35); }

    public static float buttonHeight()
    { return Utils.dp(38); }

    /**
     * Measures from (cx, cy) to the rectangle's top-left corner only, not to its nearest edge. For
     * example, a rect at (10, 20) and the point (13, 24) give 5. A null rect counts as distance 0.
     */
    public static float distanceToRect(final RectF rect, final float cx, final float cy)
    {
        if (rect == null)
            return 0;

        final float dx = rect.left - cx;
        final float dy = rect.top - cy;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * One Paint is reused by every draw step, so each step must set the style, colour, alpha and
     * stroke it needs before drawing.
     */
    public final Paint paint = new Paint();
    public final int panelColor = MainMenuDialog.scrimColor;

    /**
     * True from an ACTION_DOWN inside the panel until the matching up or cancel. While it is set,
     * handleTouch() reports events as consumed.
     */
    public boolean touchActive = false;
    /**
     * Slider whose row received the ACTION_DOWN. It keeps receiving drag moves even after the
     * finger leaves its row.
     */
    public RangeValue draggedSlider = null;

    /**
     * The touch slop comes from the host's configuration. reset() reads it again when a new host
     * is attached.
     */
    public OverlayRenderer(final CanvasView master)
    {
        host = master;
        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
    }

    //-------------------------------------------------
    //Set the view size
    //-------------------------------------------------
    public void setViewSize(final float w, final float h)
    {
        viewSize.x = w;
        viewSize.y = h;
    }

    //-------------------------------------------------
    //Set the desired panel position
    //-------------------------------------------------
    public void setPanelPos(final float x, final float y)
    {
        panelPos.x = x;
        panelPos.y = y;
    }

    //-------------------------------------------------
    //Calculate panel position
    //-------------------------------------------------
    public void layoutPanel()
    {
        // Worked example: a 1080x1920 px view with content width 400 and height 200 gives x = 340
        // and top = 1600 + 200 = 1800. That puts the bottom at 2000, so clampToView() in
        // updateLayout() pulls the panel up until its bottom sits one margin above the view edge.
        final float h = contentHeight();
        final float w = contentWidth();
        final float top = viewSize.y * 0.8333333f + h;
        setPanelPos((viewSize.x - w) / 2f, top);
    }

    //-------------------------------------------------
    //Calculate panel content width by summing available button widths
    //-------------------------------------------------
    public float contentWidth()
    {
        // Each visible button adds the shared width from buttonWidth(). For example, three visible
        // buttons at 38 dp give 114 dp.
        final float bw = buttonWidth();

        float w = 0;

        for (int i = 0; i < buttons.size(); ++i)
            if (buttons.get(i) != null && buttons.get(i).keepAlive)
                w += bw;

        // Any visible slider forces a minimum width of 180 dp so the track has room. With no
        // visible slider the width is just the button total, which is 0 when nothing is visible.
        int nslider = 0;

        for (final RangeValue slider : sliders)
        {
            if (slider.animated)
                ++nslider;
        }

        w = Math.max(w, nslider != 0 ? Utils.dp(180) : 0);

        return w;
    }

    //-------------------------------------------------
    //Calculate panel content height: button row plus one row per slider
    //-------------------------------------------------
    public float contentHeight()
    {
        int nslider = 0;

        for (final RangeValue slider : sliders)
        {
            if (slider.animated)
                ++nslider;
        }

        // For example, two visible sliders give 38 + 35 × 2 = 108 dp. With no sliders the panel is
        // still one button row tall.
        return buttonHeight() + rowHeight() * nslider;
    }

    //-------------------------------------------------
    //Add a button to the box
    //-------------------------------------------------
    public BitmapJob addButtonFromRes(final int id, final int stringId, final Runnable onFinish, final boolean keepAlive)
    {
        // The resolved string becomes the button's key, which handleTouch() shows as the
        // long-press hint text.
        final String key = host.getResources().getString(stringId);
        return addButton(id, key, onFinish, keepAlive);
    }

    //-------------------------------------------------
    //Add a button to the box
    //-------------------------------------------------
    public BitmapJob addButton(final int id, final String key, final Runnable onFinish, final boolean keepAlive)
    {
        // The job keeps a back-reference to this renderer. Its icon is not loaded here but by a
        // thread that draw() starts the first time the icon is needed.
        final BitmapJob job = new BitmapJob(this, id, key, onFinish, keepAlive);
        buttons.add(job);
        return job;
    }

    //=============== LAYOUT CACHE ===============
    public boolean layoutCached = false;

    //Margin kept between the panel and the view edges
    public static float margin()
    { return Utils.dp(5); }

    //-------------------------------------------------
    //Register rectangles the panel should avoid covering.
    //-------------------------------------------------
    public void add(final List<RectF> list)
    {
        // Locks on the caller's list so other code synchronizing on it cannot change it mid-copy.
        // Null, empty and already-present rectangles are skipped; presence is checked with
        // RectF.equals, which compares coordinates. The rectangles are stored by reference, so
        // later edits by their owner affect the next layout, and cacheLayout() keeps copies to
        // detect such edits.
        synchronized (list)
        {
            for (int i = 0; i < list.size(); ++i)
            {
                RectF rc = list.get(i);

                if (rc != null && !rc.isEmpty() && !blockedRects.contains(rc))
                    blockedRects.add(rc);
            }
        }
    }

    //Rectangles the panel should not cover
    public final ArrayList<RectF> blockedRects = new ArrayList<RectF>();

    /**
     * Only empties this list. Unless the list was already empty, the rect count then differs from
     * the cached snapshot, so the next updateLayout() runs a full pass.
     */
    public void clearBlockedRects()
    { blockedRects.clear(); }

    //-------------------------------------------------
    //Add a slider to the box
    //-------------------------------------------------
    public RangeValue addSlider(final int iconRes, final float current, final float min, final float max, final Runnable onStart, final Runnable onChanging, final boolean animated)
    {
        // As with buttons, the icon is loaded lazily from draw(). The row is shown only while
        // animated is true.
        final RangeValue slider = new RangeValue(this, iconRes, current, min, max, onStart, onChanging, animated);
        sliders.add(slider);
        return slider;
    }

    //-------------------------------------------------
    //Apply the value typed into the slider dialog.
    //-------------------------------------------------
    public void applyTypedValue(final RangeValue slider, final EditText edx)
    {
        if (slider == null || host == null) return;

        try
        {
            // A comma is accepted as the decimal separator, so "2,5" parses as 2.5. Blank input is
            // turned into an exception so it takes the same error path as unparsable text.
            final String raw = edx.getText().toString().trim().replace(',', '.');
            if (raw.length() == 0)
                throw new NumberFormatException("Empty value");

            final float v = Float.parseFloat(raw);
            // Out-of-range input is clamped rather than rejected. With a range of 0..100, typing
            // 150 stores 100.
            slider.currentValue = Utils.clamp(v, slider.minValue, slider.maxValue);

            // onStart is optional, but onEnd is run unconditionally. An exception thrown by either
            // callback also lands in the catch below and shows the wrong-input toast.
            if (slider.onStart != null)
                slider.onStart.run();

            slider.onEnd.run();

            if (host != null)
                host.postInvalidate();
        }
        catch (final Exception ignored)
        { Logger.showToast(R.string.resize_result_wrong_input, host.getContext()); }
    }

    //-------------------------------------------------
    //Adjust width if too many buttons
    //-------------------------------------------------
    public float buttonWidth()
    {
        // Starts at the nominal 38 dp and shrinks evenly when the whole list, hidden buttons
        // included, would not fit inside the view minus 10 dp of padding per side. For example, 10
        // buttons in a 300 dp view need 380 dp, which exceeds 280 dp, so each gets 28 dp.
        float bw = Utils.dp(38);

        if (buttons.size() * bw > viewSize.x - innerPadding() * 2)
            bw = (viewSize.x - innerPadding() * 2) / buttons.size();

        return bw;
    }

    public static float innerPadding()
    { return Utils.dp(10); }

    /**
     * Scheduled with a CallbackTask on an ACTION_DOWN over a button. cancelLongPress() stops it.
     */
    public Timer longPressTimer = null;
    /**
     * While set, draw() advances holdProgress. A release while holding is set, or while
     * holdProgress is above 0, does not fire the button.
     */
    public boolean holding = false;
    /**
     * Progress of the hint pop-up from 0 to 100. It drives the hint's alpha and its vertical
     * slide.
     */
    public float holdProgress = 0f;
    /**
     * Timestamp of the last hold-progress step. draw() resets it on every step, so each step adds
     * only the time since the previous one.
     */
    public long holdStartTime = 0;
    /**
     * Text of the hint bubble. handleTouch() sets it to the pressed button's key.
     */
    public String hintText = "help";

    //Used for showing text hint
    public final PointF touchPoint = new PointF();

    //-------------------------------------------------
    //Cancel long press timer and reset hint animation.
    //-------------------------------------------------
    public void cancelLongPress()
    {
        // Cancelling discards any pending long-press task. The field is nulled so the next press
        // can schedule a new timer.
        if (longPressTimer != null)
        {
            longPressTimer.cancel();
            longPressTimer = null;
        }

        // Resetting progress to 0 hides the hint on the next draw.
        holding = false;
        holdProgress = 0f;
    }

    //-------------------------------------------------
    //Return true when no visible controls remain.
    //-------------------------------------------------
    public boolean isEmpty()
    {
        // Counts the same visibility flags that contentWidth() and contentHeight() use: keepAlive
        // buttons and animated sliders.
        int nbuttons = 0;

        for (final BitmapJob button : buttons)
        {
            if (button.keepAlive)
                ++nbuttons;
        }

        int nslider = 0;

        for (final RangeValue slider : sliders)
        {
            if (slider.animated)
                ++nslider;
        }

        return nbuttons == 0 && nslider == 0;
    }

    //=============== PANNING / GLOBAL FADE ===============
    public boolean panning = false;
    /**
     * 1 means fully visible and 0 means hidden. draw() moves it toward 0 while panning and back
     * toward 1 afterwards.
     */
    public float fadeLevel = 1f;
    /**
     * Start of the current fade step. It is set when panning starts or ends, so the first fade
     * frame measures its delta from that moment.
     */
    public long lastFadeTime = 0;

    //=============== POINTER-SLOP DETECTION ===============
    public final int[] pointerIds = {-1, -1};
    /**
     * Works with pointerIds, which tracks up to two pointer ids with -1 marking a free slot. Down
     * positions are stored as x, y pairs: slot 0 uses indices 0..1 and slot 1 uses 2..3.
     */
    public final float[] pointerDownPos = new float[4];
    /**
     * Scaled touch slop in pixels. Movement at or under this distance does not start panning.
     */
    public int touchSlop;

    //Animated (drawn) panel position
    public float animX = -1f, animY = -1f;

    /**
     * Timestamp of the last easing step. draw() uses the gap since then to size the next step.
     */
    public long lastAnimTime = 0;

    //Target panel position chosen by updateLayout
    public float targetX = -1f, targetY = -1f;

    //-------------------------------------------------
    //Choose the panel position that avoids blocked rectangles.
    //-------------------------------------------------
    public void updateLayout()
    {
        // Content size is recomputed on every call because the set of visible buttons and sliders
        // can change between frames.
        final float contentW = contentWidth();
        final float contentH = contentHeight();

        // The cache is trusted only after a full pass has produced a target. The anchor, content
        // size, view size and number of blocked rects must all match the last pass within 0.5 px.
        boolean useCached = layoutCached &&
                targetX != -1f && targetY != -1f &&
                nearlyEqual(panelPos.x, cachedPosX) &&
                nearlyEqual(panelPos.y, cachedPosY) &&
                nearlyEqual(contentW, cachedWidth) &&
                nearlyEqual(contentH, cachedHeight) &&
                nearlyEqual(viewSize.x, cachedViewW) &&
                nearlyEqual(viewSize.y, cachedViewH) &&
                blockedRects.size() == prevBlockedCount;

        if (useCached)
        {
            // Compares each blocked rect with the snapshot. A null current rect matches only an
            // empty snapshot entry, mirroring how cacheLayout() stores nulls.
            for (int i = 0; i < prevBlockedCount; i++)
            {
                RectF cr = blockedRects.get(i), pr = prevBlocked.get(i);

                if ((cr == null) ? !pr.isEmpty() : (!nearlyEqual(cr.left, pr.left) ||
                        !nearlyEqual(cr.top, pr.top) ||
                        !nearlyEqual(cr.right, pr.right) ||
                        !nearlyEqual(cr.bottom, pr.bottom)))
                {
                    useCached = false;
                    break;
                }
            }
        }

        if (useCached)
        {
            // Even with unchanged inputs, the cached target is clamped again. If clamping or
            // Utils.keepInside moves it, the full search runs instead of returning early.
            candidateRect.set(targetX, targetY, targetX + contentW, targetY + contentH);
            clampToView(candidateRect);
            Utils.keepInside(candidateRect, host);

            if (nearlyEqualPoint(candidateRect.left, candidateRect.top, targetX, targetY))
            {
                // On the first layout after a reset, the drawn position jumps straight to the
                // target instead of animating from the -1 sentinel.
                if (animX == -1f || animY == -1f)
                {
                    animX = targetX;
                    animY = targetY;
                    lastAnimTime = SystemClock.uptimeMillis();
                }

                return;
            }
        }

        // Restarts the candidate list. placedRects entries beyond candidateCount are kept only as
        // reusable storage.
        candidateCount = 0;
        // The anchor is the requested panel rectangle, pulled inside the view and the host.
        // Distances to its corner rank the candidates.
        anchorRect.set(panelPos.x, panelPos.y, panelPos.x + contentW, panelPos.y + contentH);
        clampToView(anchorRect);
        Utils.keepInside(anchorRect, host);

        boolean keepCurrent = false;

        // When a target exists, it is added first so it occupies slot 0.
        if (targetX != -1f && targetY != -1f)
        {
            // The candidate list is empty at this point, so the call cannot refuse. The current
            // rectangle is therefore slot 0, already clamped.
            if (tryPlaceRect(targetX, targetY, contentW, contentH))
            {
                final RectF cur = placedRects.get(candidateCount - 1);
                // Adopting the clamped corner corrects a target that a view resize pushed out of
                // bounds. keepCurrent survives only if the rectangle touches no blocked rect, and
                // intersects() counts shared edges too.
                targetX = cur.left;
                targetY = cur.top;
                keepCurrent = true;

                for (int i = 0; i < blockedRects.size(); i++)
                {
                    final RectF r = blockedRects.get(i);
                    if (r != null && intersects(cur, r))
                    {
                        keepCurrent = false;
                        break;
                    }
                }
            }
        }

        // The anchor becomes the next candidate. If it coincides with the current target, it is
        // dropped as a duplicate.
        tryPlaceRect(anchorRect.left, anchorRect.top, contentW, contentH);

        // Tolerance for preferring the current position: another clear spot must be more than 8 dp
        // closer to the anchor to win.
        final float STICKY_DIST = Utils.dp(8);

        //-----------------------------------------------------------------
        //sticky-keep: if current position is free and close enough
        //to anchor, keep it — don't pick a new candidate
        //-----------------------------------------------------------------
        if (keepCurrent && distanceToRect(placedRects.get(0), anchorRect.left, anchorRect.top) <= STICKY_DIST)
        {
            // The current position is free and its corner lies within 8 dp of the anchor's corner,
            // so it is kept without scoring the others. This keeps the panel from hopping between
            // nearby spots.
            bestRect.set(placedRects.get(0));
            targetX = bestRect.left;
            targetY = bestRect.top;

            // Drops spare RectF objects so that placedRects, which debug mode draws, holds only
            // this pass's candidates.
            while (placedRects.size() > candidateCount)
                placedRects.remove(placedRects.size() - 1);

            cacheLayout(contentW, contentH);
        }
        else
        {
            // foundBest, bestOverlap and bestOffscreenArea describe the winner so far. The first
            // scored candidate always becomes the winner.
            boolean foundBest = false;
            int bestOverlap = 0;
            float bestOffscreenArea = 0;

            // candidateCount is read again on each iteration, so candidates appended inside this
            // loop are scored too, up to MAX_CANDIDATES in total.
            for (int i = 0; i < candidateCount && i < MAX_CANDIDATES; i++)
            {
                // Selection-sort step: the remaining candidate nearest to the anchor or the
                // current target is swapped into slot i, so candidates are visited nearest-first.
                float bestCandDist = distanceToAnchor(placedRects.get(i));
                int bestIdx = i;

                for (int j = i + 1; j < candidateCount; j++)
                {
                    final float d = distanceToAnchor(placedRects.get(j));
                    if (d < bestCandDist)
                    {
                        bestCandDist = d;
                        bestIdx = j;
                    }
                }

                if (i != bestIdx)
                {
                    final RectF tmp = placedRects.get(i);
                    placedRects.set(i, placedRects.get(bestIdx));
                    placedRects.set(bestIdx, tmp);
                }

                // This local shadows the field of the same name. tryPlaceRect() overwrites that
                // field below, but this reference to slot i stays intact, and new candidates only
                // fill slots past candidateCount.
                final RectF candidateRect = placedRects.get(i);
                int overlapCount = 0;
                float offscreenArea = 0f;

                // Counts every blocked rect the candidate touches. Each overlap is folded into
                // offscreenArea through MenuUtils.mapValue, using the overlap's bottom, top and
                // width together with the running value.
                for (int blocked_i = 0; blocked_i < blockedRects.size(); blocked_i++)
                {
                    final RectF b = blockedRects.get(blocked_i);

                    if (b == null || !intersects(candidateRect, b))
                        continue;

                    ++overlapCount;

                    // Overlap rectangle of the candidate and the blocked rect. It is skipped when
                    // it has zero width or height, which happens for rects that only share an
                    // edge, since intersects() lets those through.
                    final float left = Math.max(candidateRect.left, b.left);
                    final float top = Math.max(candidateRect.top, b.top);
                    final float right = Math.min(candidateRect.right, b.right);
                    final float bottom = Math.min(candidateRect.bottom, b.bottom);

                    if (right > left && bottom > top)
                        offscreenArea = MenuUtils.mapValue(bottom, top, right - left,
                                offscreenArea);
                }

                boolean better;

                // Ranking rules: a clear candidate beats an overlapping one. Ties among clear
                // candidates go to the sticky rule, then anchor distance, then nearness to the
                // current target. Ties among overlapping candidates go to overlap count, then
                // offscreenArea, then nearness to the current target.
                if (!foundBest)
                    better = true;
                else
                {
                    final boolean candidateClear = overlapCount == 0;
                    final boolean bestClear = bestOverlap == 0;

                    //a rect free of blocked areas always beats one that is not
                    better = candidateClear;

                    if (candidateClear == bestClear)
                    {
                        final boolean hasTarget = targetX != -1f && targetY != -1f;
                        final boolean candidateIsCurrent = hasTarget &&
                                nearlyEqualPoint(candidateRect.left, candidateRect.top, targetX, targetY);
                        final boolean bestIsCurrent = hasTarget &&
                                nearlyEqualPoint(bestRect.left, bestRect.top, targetX, targetY);

                        final float candidateAnchorDist = distanceToRect(candidateRect, anchorRect.left, anchorRect.top);
                        final float bestAnchorDist = distanceToRect(bestRect, anchorRect.left, anchorRect.top);

                        final float candidateCurrentDist = hasTarget ?
                                distanceToRect(candidateRect, targetX, targetY) :
                                candidateAnchorDist;

                        final float bestCurrentDist = hasTarget ?
                                distanceToRect(bestRect, targetX, targetY) :
                                bestAnchorDist;

                        if (candidateClear)
                        {
                            // Sticky rule: when the kept current spot is the best so far, a new
                            // clear spot must be more than STICKY_DIST closer to the anchor. For
                            // example, with the best at 20 px, a candidate at 15 px and
                            // STICKY_DIST at 8 px, 15 + 8 = 23 is not below 20, so the current
                            // spot stays.
                            if (keepCurrent && hasTarget && bestIsCurrent && !candidateIsCurrent)
                                better = candidateAnchorDist + STICKY_DIST < bestAnchorDist;
                            else if (keepCurrent && hasTarget && candidateIsCurrent && !bestIsCurrent)
                                better = !(bestAnchorDist + STICKY_DIST < candidateAnchorDist);
                            else if (Math.abs(candidateAnchorDist - bestAnchorDist) > 0.5f)
                                better = candidateAnchorDist < bestAnchorDist;
                            else
                                better = candidateCurrentDist < bestCurrentDist;
                        }
                        else if (overlapCount != bestOverlap)
                            better = overlapCount < bestOverlap;
                        else if (Math.abs(offscreenArea - bestOffscreenArea) > 0.5f)
                            better = offscreenArea < bestOffscreenArea;
                        else
                            better = candidateCurrentDist < bestCurrentDist;
                    }
                }

                if (better)
                {
                    foundBest = true;
                    bestRect.set(candidateRect);
                    bestOverlap = overlapCount;
                    bestOffscreenArea = offscreenArea;
                }

                // An overlapping candidate spawns up to four alternatives for each blocked rect it
                // touches. They sit right of, left of, below and above that rect with a 5 dp gap,
                // keeping the candidate's other coordinate. The gap stops them touching the rect,
                // since intersects() includes edges, and tryPlaceRect() clamps and deduplicates
                // each one.
                if (overlapCount != 0)
                {
                    for (int blocked_i = 0; blocked_i < blockedRects.size(); blocked_i++)
                    {
                        final RectF b = blockedRects.get(blocked_i);

                        if (b == null || !intersects(candidateRect, b))
                            continue;

                        final float g = Utils.dp(5);
                        tryPlaceRect(b.right + g, candidateRect.top, contentW, contentH);
                        tryPlaceRect(b.left - g - contentW, candidateRect.top, contentW, contentH);
                        tryPlaceRect(candidateRect.left, b.bottom + g, contentW, contentH);
                        tryPlaceRect(candidateRect.left, b.top - g - contentH, contentW, contentH);
                    }
                }
            }

            if (foundBest)
            {
                // The winner becomes the new target, and draw() then eases animX/animY toward it.
                targetX = bestRect.left;
                targetY = bestRect.top;
            }
            else
            {
                targetX = anchorRect.left;
                targetY = anchorRect.top;
            }

            // Same trimming as in the sticky branch. cacheLayout() then records the inputs so that
            // unchanged frames can skip this search.
            while (placedRects.size() > candidateCount)
                placedRects.remove(placedRects.size() - 1);

            cacheLayout(contentW, contentH);
        }

        // -1 is the "unset" sentinel. If the chosen corner is exactly -1, the clamped anchor is
        // recomputed and used instead.
        if (targetX == -1f || targetY == -1f)
        {
            anchorRect.set(panelPos.x, panelPos.y, panelPos.x + contentW, panelPos.y + contentH);
            clampToView(anchorRect);
            Utils.keepInside(anchorRect, host);
            targetX = anchorRect.left;
            targetY = anchorRect.top;
        }

        // The first placement after a reset snaps the drawn position to the target instead of
        // animating.
        if (animX == -1f || animY == -1f)
        {
            animX = targetX;
            animY = targetY;
            lastAnimTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * When false, draw() and handleTouch() do nothing.
     */
    public boolean enabled = true;

    /**
     * Both coordinates must be within 0.5 px.
     */
    public static boolean nearlyEqualPoint(final float ax, final float ay, final float bx, final float by)
    { return nearlyEqual(ax, bx) && nearlyEqual(ay, by); }

    //-------------------------------------------------
    //Add a candidate position unless it duplicates one already placed
    //-------------------------------------------------
    public boolean tryPlaceRect(final float left, final float top, final float w, final float h)
    {
        // Hard cap: once 48 candidates exist, further proposals are refused, which bounds the work
        // of the scoring loop.
        if (candidateCount >= MAX_CANDIDATES)
            return false;

        // Proposals are clamped like the anchor, so different proposals near an edge can collapse
        // onto the same spot. The loop below rejects such duplicates.
        candidateRect.set(left, top, left + w, top + h);
        clampToView(candidateRect);
        Utils.keepInside(candidateRect, host);

        for (int i = 0; i < candidateCount; i++)
        {
            final RectF existing = placedRects.get(i);

            if (nearlyEqualPoint(existing.left, existing.top, candidateRect.left, candidateRect.top) &&
                    nearlyEqual(existing.right, candidateRect.right) &&
                    nearlyEqual(existing.bottom, candidateRect.bottom))
                return false;
        }

        RectF dst;

        // Slots left over from earlier passes are reused. The list grows only when a pass needs
        // more candidates than any pass before it.
        if (candidateCount < placedRects.size())
            dst = placedRects.get(candidateCount);
        else
        {
            dst = new RectF();
            placedRects.add(dst);
        }

        dst.set(candidateRect);
        ++candidateCount;
        // true means a new candidate was stored at index candidateCount - 1.
        return true;
    }

    //placedRects[0..candidateCount-1] holds this pass's candidates

    //reusable scratch rects to avoid heap allocs inside the layout loop
    public final RectF candidateRect = new RectF();

    /**
     * Requested panel rectangle after clamping, rebuilt on each full layout pass.
     */
    public final RectF anchorRect = new RectF();

    /**
     * Holds a copy of the winning candidate's coordinates, not a reference into placedRects.
     */
    public final RectF bestRect = new RectF();

    //───────────────────────────────────────────────────────────────────────────
    //LAYOUT CACHING — avoid full recompute when inputs haven't changed
    //prevBlocked: copy of the blocked rects from the last full layout pass
    //cachedPosX/Y/Width/Height, cachedViewW/H: last inputs
    //layoutCached: true after the first full layout pass
    //
    //If every input compares equal (within epsilon) and the target still fits
    //the view unchanged, the full candidate search is skipped.
    //───────────────────────────────────────────────────────────────────────────
    public final ArrayList<RectF> prevBlocked = new ArrayList<RectF>();

    /**
     * Number of valid entries in prevBlocked. The list itself may hold further, unused rects.
     */
    public int prevBlockedCount = 0;

    /**
     * Edges are inclusive, so rects that only share a border count as intersecting.
     */
    public static boolean intersects(final RectF a, final RectF b)
    { return a.left <= b.right && a.right >= b.left && a.top <= b.bottom && a.bottom >= b.top; }

    /**
     * 0.5 px tolerance used by every layout comparison.
     */
    public static boolean nearlyEqual(final float a, final float b)
    { return Math.abs(a - b) <= 0.5f; }

    /**
     * Moves a rect inside the view with a margin on each side, without resizing it. For example,
     * with a pad of 10 in a view 1000 wide, a rect spanning 950..1050 becomes 890..990. A rect
     * wider than the view minus both margins is pinned to the left margin and overflows to the
     * right; heights are handled the same way against the top.
     */
    public void clampToView(final RectF rect)
    {
        final float pad = margin();
        final float maxW = viewSize.x - pad * 2;
        final float maxH = viewSize.y - pad * 2;
        final float w = rect.width();
        final float h = rect.height();

        if (w > maxW)
        {
            rect.left = pad;
            rect.right = pad + w;
        }
        else
        {
            if (rect.left < pad)
            {
                rect.right = pad + w;
                rect.left = pad;
            }

            if (rect.right > viewSize.x - pad)
            {
                rect.left = viewSize.x - pad - w;
                rect.right = viewSize.x - pad;
            }
        }

        if (h > maxH)
        {
            rect.top = pad;
            rect.bottom = pad + h;
        }
        else
        {
            if (rect.top < pad)
            {
                rect.bottom = pad + h;
                rect.top = pad;
            }

            if (rect.bottom > viewSize.y - pad)
            {
                rect.top = viewSize.y - pad - h;
                rect.bottom = viewSize.y - pad;
            }
        }
    }

    //distance from candidate rect to the anchor or, if closer, to the current target
    public float distanceToAnchor(final RectF rect)
    {
        // Candidates are ranked by whichever is nearer, the anchor or the current target, so spots
        // near where the panel already sits stay competitive.
        float d = distanceToRect(rect, anchorRect.left, anchorRect.top);

        if (targetX != -1f && targetY != -1f)
        {
            final float inertiaDist = distanceToRect(rect, targetX, targetY);
            if (inertiaDist < d)
                return inertiaDist;
        }

        return d;
    }

    //-------------------------------------------------
    //Render panel to canvas
    //-------------------------------------------------
    public void draw(final Canvas canvas)
    {
        // Nothing is drawn and no layout runs when no control is visible, when the renderer is
        // disabled, or while the owner's grid tool is busy.
        if (isEmpty() || !enabled)
            return;

        if (owner != null && (owner.gridTool.first.busy || owner.gridTool.second.busy))
            return;

        // The fade moves at one full unit per 100 ms, toward 0 while panning and toward 1
        // otherwise. For example, from 1 with 40 ms since the last step, the level drops to 0.6.
        final float targetFade = panning ? 0f : 1f;

        if (fadeLevel != targetFade)
        {
            final long now = SystemClock.uptimeMillis();
            final float delta = Math.max(0, now - lastFadeTime) / 100f; //full fade takes 100 ms
            lastFadeTime = now;
            fadeLevel = panning
                    ? Math.max(0f, fadeLevel - delta)
                    : Math.min(1f, fadeLevel + delta);

            // Snapping away float residue lets the equality checks here and in handleTouch() see
            // exactly 0 or 1.
            if (Math.abs(fadeLevel - targetFade) < 0.0001f)
                fadeLevel = targetFade;

            // Frames keep being requested until the fade reaches its end value.
            if (fadeLevel != targetFade)
                host.invalidate();
        }

        final int alpha255 = Math.round(fadeLevel * 255f);
        // At this alpha nothing would be visible, so layout and drawing are skipped.
        if (alpha255 == 0) return;

        //Ensure layout is current (this updates targetX/targetY)
        updateLayout();

        //Advance animX/animY toward targetX/targetY using time-based easing
        {
            // Easing: each frame moves a fraction of the remaining distance proportional to
            // elapsed time. At 0.05 per ms, a 16 ms frame covers 80 %, and any gap of 20 ms or
            // more lands on the target. The fraction never drops below 0.01, so the panel never
            // stalls.
            float dx = targetX - animX;
            float dy = targetY - animY;
            final float distPx = (float)Math.sqrt(dx * dx + dy * dy);
            final long now = SystemClock.uptimeMillis();

            // Within one margin (5 dp) the position snaps, which avoids an endless series of tiny
            // steps.
            if (distPx > margin())
            {
                final float dt = Math.max(0, now - lastAnimTime);
                //fraction of the remaining distance per ms
                final float k = 0.05f;
                float alpha = Utils.clamp(dt * k, 0.01f, 1f);
                animX += dx * alpha;
                animY += dy * alpha;
                host.invalidate(); //still moving -> keep drawing
            }
            else
            {
                //snap directly to target when very close
                animX = targetX;
                animY = targetY;
            }

            // Stamped on every frame, including snap frames, so the next move measures dt from the
            // last drawn frame.
            lastAnimTime = now;
        }

        //Use animx/animy for drawing immediately
        final float curX = animX;
        final float curY = animY;

        //Final panel rect
        final float totalW = contentWidth();
        final float totalH = contentHeight();
        // Drawn from the animated position, not the target. handleTouch() builds the same rect so
        // hits match what is on screen.
        final RectF panel = panelRect;
        panel.set(curX, curY, curX + totalW, curY + totalH);

        // Debug mode outlines every candidate from the last layout pass in green.
        if (AppSettings.isDebug())
        {
            paint.setAntiAlias(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
            paint.setStrokeWidth(1);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setColor(Color.GREEN);
            paint.setAlpha(150);

            for (final RectF r : placedRects)
            {
                if (r != null)
                    canvas.drawRect(r, paint);
            }
        }

        int saveCount = -1;

        // A partial fade draws into an offscreen layer with the given alpha, so overlapping panel
        // elements fade as one. The bounds extend 1 px to cover the border stroke, and saveCount
        // stays -1 when fully opaque so no restore is done.
        if (alpha255 < 255)
            saveCount = canvas.saveLayerAlpha(panel.left - 1, panel.top - 1, panel.right + 1, panel.bottom + 1, alpha255, Canvas.ALL_SAVE_FLAG);

        //Background
        paint.setAntiAlias(true);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(panelColor);

        // Draws the fill, then a thin outline, both square or rounded according to the corner
        // setting.
        if (AppSettings.isSquareCorners())
            canvas.drawRect(panel, paint);
        else
            canvas.drawRoundRect(panel, cornerRadius(), cornerRadius(), paint);

        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setColor(MainMenuDialog.textColor);
        paint.setStrokeWidth(.5f);

        if (AppSettings.isSquareCorners())
            canvas.drawRect(panel, paint);
        else
            canvas.drawRoundRect(panel, cornerRadius(), cornerRadius(), paint);

        //Buttons
        float x = panel.left;

        // Buttons are laid out left to right from the panel's left edge, each bw wide. Hidden
        // buttons take no slot.
        final float bw = buttonWidth();
        final int border = 1;

        for (int a = 0; a < buttons.size(); ++a)
        {
            final BitmapJob button = buttons.get(a);

            if (!button.keepAlive)
                continue;

            // busy marks the button under the finger (set in handleTouch()) and gives it a faint
            // white highlight.
            if (button.busy)
            {
                paint.setAntiAlias(true);
                paint.setColor(Color.argb(50, 255, 255, 255));
                paint.setStyle(android.graphics.Paint.Style.FILL);

                // The float-coordinate drawRoundRect overload exists from API 21. Older releases
                // get an allocated RectF instead.
                if (AppSettings.isSquareCorners())
                    canvas.drawRect(x, panel.top, x + bw, panel.top + buttonHeight(), paint);
                else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    canvas.drawRoundRect(x, panel.top, x + bw, panel.top + buttonHeight(), cornerRadius(), cornerRadius(), paint);
                else
                    canvas.drawRoundRect(new RectF(x, panel.top, x + bw, panel.top + buttonHeight()), cornerRadius(), cornerRadius(), paint);
            }

            // cancelled draws a white outline inset by half the stroke width, so the stroke stays
            // inside the button cell.
            if (button.cancelled)
            {
                final float strokeW = Utils.dp(border) * 1.4f;
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(strokeW);

                paint.setStyle(android.graphics.Paint.Style.STROKE);

                if (AppSettings.isSquareCorners())
                    canvas.drawRect(x + strokeW / 2, panel.top + strokeW / 2, x + bw - strokeW / 2, panel.top + buttonHeight() - strokeW / 2, paint);
                else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    canvas.drawRoundRect(x + strokeW / 2, panel.top + strokeW / 2, x + bw - strokeW / 2, panel.top + buttonHeight() - strokeW / 2, cornerRadius(), cornerRadius(), paint);
                else
                    canvas.drawRoundRect(new RectF(x + strokeW / 2, panel.top + strokeW / 2, x + bw - strokeW / 2, panel.top + buttonHeight() - strokeW / 2), cornerRadius(), cornerRadius(), paint);
            }

            // Icons are centred horizontally and placed innerPadding below the panel top. A
            // recycled bitmap is treated like a missing one.
            final Bitmap bitmap = button.bitmap;

            //Draw content
            if (bitmap != null && !bitmap.isRecycled())
            {
                paint.setColor(Color.WHITE);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawBitmap(bitmap, x + (bw - bitmap.getWidth()) / 2, panel.top + innerPadding(), paint);
            }
            else
            {
                // Starts one loader thread per button, only while neither a bitmap nor a worker
                // exists, so repeated frames do not spawn duplicates. Buttons with id 0 never load
                // and keep the placeholder.
                if (button.bitmap == null && button.worker == null)
                {
                    if (button.id != 0)
                    {
                        button.worker = new Thread(new LoadBitmapTask(button, 9)); //Enqueue icon
                        button.worker.start();
                    }
                }

                paint.setColor(Color.WHITE);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                // Placeholder dot. For example, bw of 38 dp gives a radius of (38 - 20) / 3 = 6
                // dp.
                canvas.drawCircle(x + bw / 2, panel.top + buttonHeight() / 2, (bw - innerPadding() * 2) / 3f, paint);
            }

            x += bw;
        }

        //-------------------------------------------

        float py = panel.top + buttonHeight();

        // Each visible slider gets one row below the buttons, and py advances by rowHeight for
        // each drawn row.
        for (final RangeValue slider : sliders)
        {
            if (slider.animated)
            {
                //Slider content
                if (slider.bitmap == null)
                {
                    // The loader thread is started once per slider, guarded by the thread field as
                    // with buttons.
                    final Bitmap bitmap = slider.bitmap;

                    if (bitmap == null && slider.thread == null)
                    {
                        slider.thread = new Thread(new LoadBitmapTask(slider, 10)); //Enqueue slider
                        slider.thread.start();
                    }
                }

                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setAlpha(150);
                paint.setStyle(android.graphics.Paint.Style.FILL);

                // The icon is inset by a quarter row. A faint dot stands in until it loads.
                if (slider.bitmap != null && !slider.bitmap.isRecycled())
                    canvas.drawBitmap(slider.bitmap, panel.left + rowHeight() / 4f, py + rowHeight() / 4f, paint);
                else
                    canvas.drawCircle(panel.left + rowHeight() / 2f, py + rowHeight() / 2f, rowHeight() / 6f, paint);

                // The track starts one row height past the panel's left edge, leaving room for the
                // icon column. Its length is contentWidth minus 1.25 row heights, and at least 1
                // px.
                final float lineStartY = py + rowHeight() / 2f;
                final float lineStartX = panel.left + rowHeight();
                final float lineLen = Math.max(1, contentWidth() - rowHeight() * 1.25f);
                final float lineEndX = lineStartX + lineLen;

                //draw line with a small gap where the label sits
                final float labelCenterX = lineStartX + (slider.getClampedValue() - slider.minValue) / (slider.maxValue - slider.minValue) * lineLen;
                // The label centre sits at the value's fraction of the track. For example, a range
                // of 0..100, a clamped value of 25 and a 200 px track put it 50 px from the start.
                final float strokeWidth = Utils.dp(1);
                final float labelSize = Math.min(Utils.dp(16), rowHeight() - strokeWidth * 2);
                final float labelCorner = labelSize * 0.4f;
                final float gap = Utils.dp(3);
                final float padding = Utils.dp(4);
                final String valueText = slider.getDisplayText();

                // Text size is capped both by the label box minus its padding and by the menu's
                // small text size. The label is always at least as wide as it is tall.
                paint.setTextSize(Math.min(labelSize - padding * 2, Utils.sp(MainMenuDialog.smallTextSize)));
                final float widthWithPadding = Math.max(paint.measureText(valueText) + padding * 2, labelSize);
                final float halfWidthWithPadding = widthWithPadding * 0.5f;

                float labelLeft = labelCenterX - halfWidthWithPadding;
                float labelRight = labelCenterX + halfWidthWithPadding;
                final RectF labelRect = this.labelRect;
                labelRect.left = labelLeft;
                labelRect.right = labelRight;

                // A label that would stick out on the left is shifted right to start at the track.
                // One that would stick out on the right is shifted left, with its right edge
                // pinned to the track end.
                if (labelLeft < lineStartX)
                {
                    labelRight += (lineStartX - labelLeft);
                    labelLeft = lineStartX;
                    labelRect.left = labelLeft;
                    labelRect.right = labelRight;
                }

                if (labelRight > lineEndX)
                {
                    labelLeft -= (labelRight - lineEndX);
                    labelRect.left = labelLeft;
                    labelRect.right = lineEndX;
                }

                final float halfLabelSize = labelSize * 0.5f;
                labelRect.top = lineStartY - halfLabelSize;
                labelRect.bottom = lineStartY + halfLabelSize;

                //draw left segment
                paint.setStyle(android.graphics.Paint.Style.FILL);

                // The left (value) segment is drawn 3 dp thick and the right segment 1 dp. Each is
                // drawn only if the gap around the label leaves room for it, and both change
                // colour while the slider is pressed.
                if (lineStartX < labelRect.left - gap)
                {
                    paint.setColor(slider.busy ? MainMenuDialog.textColor : Color.argb(150, 255, 255, 255));
                    paint.setStrokeWidth(Utils.dp(3));
                    canvas.drawLine(lineStartX, lineStartY, labelRect.left - gap, lineStartY, paint);
                }

                //draw right segment
                if (labelRect.right + gap < lineEndX)
                {
                    paint.setColor(slider.busy ? MainMenuDialog.iconColor : Color.argb(50, 255, 255, 255));
                    paint.setStrokeWidth(Utils.dp(1));
                    canvas.drawLine(labelRect.right + gap, lineStartY, lineEndX, lineStartY, paint);
                }

                //label border
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                // The border is drawn before the fill, so the fill covers its inner half.
                paint.setColor(Color.argb(60, 0, 0, 0));
                paint.setStrokeWidth(strokeWidth);

                if (AppSettings.isSquareCorners())
                    canvas.drawRect(labelRect, paint);
                else
                    canvas.drawRoundRect(labelRect, labelCorner, labelCorner, paint);

                paint.setStyle(android.graphics.Paint.Style.FILL); //fill colour

                // The label background switches to the accent colour while the slider is pressed.
                paint.setColor(slider.busy ? MainMenuDialog.accentColor : MainMenuDialog.textColor);

                if (AppSettings.isSquareCorners())
                    canvas.drawRect(labelRect, paint);
                else
                    canvas.drawRoundRect(labelRect, labelCorner, labelCorner, paint);

                paint.setColor(Color.argb(200, 0, 0, 0));

                paint.setStyle(android.graphics.Paint.Style.FILL);

                // The text is centred horizontally in the label. Placing the baseline 0.3 × text
                // size below the track line roughly centres the glyphs vertically.
                canvas.drawText(valueText, labelRect.centerX() - paint.measureText(valueText) * 0.5f, lineStartY + paint.getTextSize() * 0.3f, paint);
                py += rowHeight();

            }
        }

        // The fade layer is closed before the hint, so the hint, which can lie outside the panel,
        // is not drawn into the layer bounds. The hint applies fadeLevel to its own alpha instead.
        if (saveCount != -1)
            canvas.restoreToCount(saveCount);

        // The hold animation grows only while holding is set. For example, 80 ms since the last
        // frame adds 50 points, and holdStartTime is reset on each step.
        if (holding && holdProgress < 100f)
        {
            //time-based hold animation: 100% is reached in 160 ms
            {
                final long now = SystemClock.uptimeMillis();
                final float dt = Math.max(0, now - holdStartTime);
                final float animMs = 160f; // ms for full progress
                final float add = (dt / animMs) * 100f;
                holdStartTime = now;
                holdProgress = Math.min(100f, holdProgress + add);
            }

            // Snapping the residue lets the hint settle at exactly 100 and stop requesting frames.
            if (holdProgress >= 99.9f)
                holdProgress = 100f;

            if (holdProgress < 100f)
                host.invalidate();
        }

        // The hint is drawn while holdProgress is above 0, even after holding has ended, until
        // cancelLongPress() or reset() zeroes it.
        if (holdProgress > 0f)
        {
            paint.setAntiAlias(true);
            paint.setTextSize(Utils.sp(14));

            final float textWidth = paint.measureText(hintText);
            final float textHeight = paint.getTextSize();
            final float size = Utils.dp(10);
            final float halfBase = size * 0.9f;
            // depthCurrent slides the bubble down by up to 50 px at the start. At progress 60 it
            // is (100 - 60) × 0.5 = 20 px, and it reaches 0 at 100.
            final float depthCurrent = (100.f - holdProgress) * .5f;

            // Alpha follows progress (100 × 2.56 = 256, clamped to 255) and is then scaled by the
            // panel fade.
            int alpha = (int)(holdProgress * 2.56);
            if (alpha > 255)
                alpha = 255;
            if (alpha < 0)
                alpha = 0;

            alpha = Math.round(alpha * fadeLevel);

            // The bubble sits above the touch point, leaving room for an arrow of height size, the
            // paddings and one text line. The touch point is the panel top at the finger's x.
            float rectTop = touchPoint.y - size - innerPadding() - textHeight - innerPadding() + depthCurrent;
            float rectBottom = touchPoint.y - size + depthCurrent;
            final float halfTextWidth = textWidth * .5f;
            float rectLeft = touchPoint.x - halfTextWidth - innerPadding();
            float rectRight = innerPadding() + (touchPoint.x + halfTextWidth);

            // Horizontal overflow is corrected by shifting the bubble while keeping its width.
            if (rectLeft < 0)
            {
                final float adj = -rectLeft;
                rectLeft += adj;
                rectRight += adj;
            }

            if (rectRight > viewSize.x)
            {
                final float adj = -(rectRight - viewSize.x);
                rectLeft += adj;
                rectRight += adj;
            }

            // The pointer arrow is drawn only when the bubble fits above the touch point. At
            // rectTop exactly 0, neither the arrow nor the downward move below applies.
            if (rectTop > 0)
            {
                final Path path = new Path();
                path.moveTo(touchPoint.x, touchPoint.y);
                path.lineTo(touchPoint.x - halfBase, touchPoint.y - size);
                path.lineTo(touchPoint.x + halfBase, touchPoint.y - size);
                path.lineTo(touchPoint.x, touchPoint.y);
                path.close();

                paint.setAntiAlias(true);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                paint.setColor(MainMenuDialog.menuBackgroundColor);
                paint.setAlpha(alpha);
                canvas.drawPath(path, paint);
            }

            //no room above the touch point: show the hint below the panel
            if (rectTop < 0)
            {
                // Moves the bubble below the panel, past the panel height, the arrow height, one
                // text line and three paddings.
                final float shiftDown = innerPadding() * 3 + (contentHeight() + size + textHeight);
                rectTop += shiftDown;
                rectBottom += shiftDown;
            }

            paint.setAntiAlias(true);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(MainMenuDialog.menuBackgroundColor);
            paint.setAlpha(alpha);

            if (AppSettings.isSquareCorners())
                canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);
            else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                canvas.drawRoundRect(rectLeft, rectTop, rectRight, rectBottom, cornerRadius(), cornerRadius(), paint);
            else
                canvas.drawRoundRect(new RectF(rectLeft, rectTop, rectRight, rectBottom), cornerRadius(), cornerRadius(), paint);

            paint.setAntiAlias(true);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setColor(MainMenuDialog.textColor);
            paint.setAlpha(alpha);
            // The text is inset by innerPadding, with its baseline 0.75 × text height below the
            // inner top.
            canvas.drawText(hintText, innerPadding() + rectLeft, textHeight * .75f + (innerPadding() + rectTop), paint);
        }
    }

    //-------------------------------------------------
    //Reset all touch and animation state and attach to a new host view
    //-------------------------------------------------
    public void reset(final View view)
    {
        // Cancels any gesture, clears pressed states and sets the position sentinels to -1. With
        // no target, the next updateLayout() ignores the cache, and the panel appears at its new
        // position without animating.
        cancelLongPress();
        touchActive = false;
        draggedSlider = null;

        for (final BitmapJob button : buttons)
            button.busy = false;

        for (final RangeValue slider : sliders)
        {
            slider.busy = false;
            slider.cancelled = false;
        }

        pointerIds[0] = -1;
        pointerIds[1] = -1;
        panning = false;
        fadeLevel = 1f;
        targetX = -1f;
        targetY = -1f;
        animX = -1f;
        animY = -1f;

        // The new host may be null, in which case the touch slop and view size keep their previous
        // values.
        host = view;

        if (host != null)
        {
            touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
            // Host width and height are 0 until the view has been laid out.
            setViewSize(host.getWidth(), host.getHeight());
        }
    }

    //-------------------------------------------------
    //Remember the inputs of the last full layout pass.
    //-------------------------------------------------
    public void cacheLayout(final float w, final float h)
    {
        cachedPosX = panelPos.x;
        cachedPosY = panelPos.y;
        cachedWidth = w;
        cachedHeight = h;
        cachedViewW = viewSize.x;
        cachedViewH = viewSize.y;
        prevBlockedCount = blockedRects.size();

        // prevBlocked grows to fit but is never shrunk. prevBlockedCount marks its valid prefix.
        while (prevBlocked.size() < prevBlockedCount)
            prevBlocked.add(new RectF());

        for (int i = 0; i < prevBlockedCount; i++)
        {
            final RectF src = blockedRects.get(i);
            final RectF dst = prevBlocked.get(i);

            // Values are copied rather than referenced, so later edits to the caller-owned rects
            // are detected. A null entry is stored as an empty rect, which the cache check matches
            // against a null.
            if (src == null)
                dst.setEmpty();
            else
                dst.set(src);
        }

        layoutCached = true;
    }

    //-------------------------------------------------
    //Track pointers and start panning once one moves beyond the touch slop.
    //-------------------------------------------------
    public void handlePointerEvent(final MotionEvent event)
    {
        // Masking removes the pointer-index bits, so multi-touch actions compare equal to their
        // base constants.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Lifting the last finger, or a cancel, ends tracking and any panning.
            resetTouch();
            return;
        }

        // A fresh gesture first clears leftover state.
        if (action == MotionEvent.ACTION_DOWN)
            resetTouch();

        // Once panning has started, nothing more is tracked until the gesture ends.
        if (panning)
            return;

        final float[] downPos = pointerDownPos;
        final int[] ids = pointerIds;

        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP)
        {
            // On POINTER_UP the lifting pointer is still present in the event, so its index is
            // excluded explicitly.
            int liftedIndex = -1;
            if (action == MotionEvent.ACTION_POINTER_UP)
                liftedIndex = Utils.getActionIndex(event);

            // Frees slots whose pointer has left the event or is lifting.
            for (int trackedIndex = 0; trackedIndex < ids.length; ++trackedIndex)
            {
                final int actionIndex = event.findPointerIndex(ids[trackedIndex]);
                if (actionIndex < 0 || actionIndex == liftedIndex)
                    ids[trackedIndex] = -1;
            }

            // Fills free slots with untracked pointers that are still down and records where each
            // one touched down. At most two pointers are tracked; extra fingers are ignored.
            for (int actionIndex = 0; actionIndex < event.getPointerCount(); ++actionIndex)
            {
                final int pointerId = event.getPointerId(actionIndex);
                if (actionIndex == liftedIndex || pointerId == ids[0] || pointerId == ids[1])
                    continue;

                for (int trackedIndex = 0; trackedIndex < ids.length; ++trackedIndex)
                {
                    if (ids[trackedIndex] == -1)
                    {
                        ids[trackedIndex] = pointerId;
                        downPos[trackedIndex * 2] = event.getX(actionIndex);
                        downPos[trackedIndex * 2 + 1] = event.getY(actionIndex);
                        break;
                    }
                }
            }
        }

        // Only move events are tested against the slop.
        if (action != MotionEvent.ACTION_MOVE)
            return;

        for (int trackedIndex = 0; trackedIndex < ids.length; ++trackedIndex)
        {
            final int actionIndex = event.findPointerIndex(ids[trackedIndex]);

            if (actionIndex < 0)
                continue;

            final float dx = event.getX(actionIndex) - downPos[trackedIndex * 2];
            final float dy = event.getY(actionIndex) - downPos[trackedIndex * 2 + 1];

            // The squared comparison avoids a square root. For example, with a slop of 16 px and a
            // move of (10, 13), 100 + 169 = 269 exceeds 256, so panning starts.
            if (dx * dx + dy * dy <= touchSlop * touchSlop)
                continue;

            // Panning fades the panel out, with draw() counting from lastFadeTime, and cancels any
            // pending long-press hint.
            panning = true;
            lastFadeTime = SystemClock.uptimeMillis();
            cancelLongPress();
            host.invalidate();
            return;
        }
    }

    /**
     * Clears the tracked pointers. If panning was on, the panel starts fading back in. If it had
     * faded out completely, the position sentinels are reset so it reappears directly at a freshly
     * computed spot rather than sliding from the old one.
     */
    public void resetTouch()
    {
        pointerIds[0] = -1;
        pointerIds[1] = -1;

        if (panning)
        {
            panning = false;
            lastFadeTime = SystemClock.uptimeMillis();
            if (fadeLevel == 0f)
            {
                animX = -1f;
                animY = -1f;
                targetX = -1f;
                targetY = -1f;
            }

            host.invalidate();
        }
    }

    //Number of valid entries in placedRects
    public int candidateCount = 0;

    /**
     * Scratch rect for the slider value label, reused on every frame.
     */
    public final RectF labelRect = new RectF();

    //Hit area of the pressed slider's icon
    public final RectF touchRect = new RectF();

    /**
     * Panel bounds at the drawn position, shared by draw() and handleTouch().
     */
    public final RectF panelRect = new RectF();

    //-------------------------------------------------
    //Handle touches for the overlay. Returns true if the touch was consumed.
    //-------------------------------------------------
    public boolean handleTouch(final MotionEvent event)
    {
        // Starting a new gesture also ends any panning left from the previous one, so the check
        // below can pass.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN)
            resetTouch();

        // Returning false leaves the event to the host while the panel is panning, faded out,
        // disabled, empty or blocked by the grid tool.
        if (panning || fadeLevel == 0f || !enabled || isEmpty() || (owner != null && (owner.gridTool.first.busy || owner.gridTool.second.busy)))
            return false;

        // Layout runs before hit-testing, so the panel position is set up even if no frame has
        // been drawn yet.
        updateLayout();

        //Compute final/hit rect from animation position (not target)
        final float curX = animX;
        final float curY = animY;
        final float totalW = contentWidth();
        final float totalH = contentHeight();
        RectF panel = panelRect;
        panel.set(curX, curY, curX + totalW, curY + totalH);

        float y;
        float x = panel.left;

        final float bw = buttonWidth();

        // Edges are exclusive, so a down exactly on the border misses. getAction() is compared
        // unmasked here, so only the first finger's down enters this branch.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > panel.left && event.getX() < panel.right && event.getY() > panel.top && event.getY() < panel.bottom)
        {
            //starting to touch the rect
            touchActive = true;

            for (int a = 0; a < buttons.size(); ++a)
            {
                final BitmapJob button = buttons.get(a);

                if (!button.keepAlive)
                    continue;

                // busy is set on every visible button, so only the one under the finger is
                // highlighted. The long-press timer is scheduled once per gesture and fires after
                // the system long-press timeout.
                boolean pressed = (event.getX() > x && event.getX() < x + bw && event.getY() > panel.top && event.getY() < panel.top + buttonHeight());
                button.busy = pressed;
                if (pressed)
                {
                    hintText = button.key;
                    touchPoint.set(event.getX(), panel.top);
                    if (longPressTimer == null)
                    {
                        longPressTimer = new Timer();
                        longPressTimer.schedule(new CallbackTask(this, 1), ViewConfiguration.getLongPressTimeout());
                    }
                }

                x += bw;
            }

            y = panel.top + buttonHeight();

            for (int a = 0; a < sliders.size(); ++a)
            {
                final RangeValue slider = sliders.get(a);

                if (!slider.animated)
                    continue;

                // A slider row spans the full content width, including the icon column.
                boolean pressed = (event.getX() > panel.left && event.getX() < panel.left + contentWidth() && event.getY() > y && event.getY() < y + rowHeight());
                slider.busy = pressed;

                if (pressed)
                {
                    draggedSlider = slider;
                    // On press, endValue holds the down x, progressValue the down y and startValue
                    // the clamped value at that moment. The drag uses these as its origin.
                    draggedSlider.endValue = event.getX();
                    draggedSlider.progressValue = event.getY();
                    draggedSlider.startValue = draggedSlider.getClampedValue();
                    // A press in the icon column sets cancelled, which holds the value still so
                    // that a tap can open the value dialog instead of dragging.
                    draggedSlider.cancelled = (event.getX() >= panel.left && event.getX() <= panel.left + rowHeight());
                }

                y += rowHeight();
            }

            if (host != null)
                host.postInvalidate();

        }

        if (touchActive)
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // While no slider is held, sliding across the button row moves the highlight and
                // the hint text with the finger.
                x = panel.left;

                if (draggedSlider == null)
                {
                    for (int a = 0; a < buttons.size(); ++a)
                    {
                        final BitmapJob button = buttons.get(a);

                        if (!button.keepAlive)
                            continue;

                        boolean pressed = (event.getX() > x && event.getX() < x + bw && event.getY() > panel.top && event.getY() < panel.top + buttonHeight());
                        button.busy = pressed;

                        if (pressed)
                        {
                            hintText = button.key;
                            touchPoint.set(event.getX(), panel.top);
                        }

                        x += bw;
                    }
                }

                if (draggedSlider != null)
                {
                    if (!draggedSlider.cancelled)
                    {
                        // The value follows horizontal travel scaled to the track length and
                        // damped by 0.9. For example, a range of 0..100, a 200 px track and 50 px
                        // to the right add 100 × 50 / 200 × 0.9 = 22.5. The value is not clamped
                        // here, since drawing uses the clamped value, and onStart runs on every
                        // move as a live update.
                        final float effWidth = Math.max(1, contentWidth() - rowHeight() * 1.25f);
                        final float delta = draggedSlider.maxValue - draggedSlider.minValue;

                        draggedSlider.currentValue = draggedSlider.startValue + delta * (event.getX() - draggedSlider.endValue) / effWidth * .9f;

                        if (draggedSlider.onStart != null)
                        {
                            try
                            { draggedSlider.onStart.run(); }
                            catch (final Exception e)
                            { Logger.error(e); }
                        }
                    }


                    // Moving beyond the touch slop from the down point turns an icon press into a
                    // normal drag. The next move then applies the full distance from the original
                    // down x.
                    if (draggedSlider.cancelled)
                    {
                        final float dx = event.getX() - draggedSlider.endValue;
                        final float dy = event.getY() - draggedSlider.progressValue;
                        final float slop = host != null ? ViewConfiguration.get(host.getContext()).getScaledTouchSlop() : Utils.dp(8);

                        if (dx * dx + dy * dy > slop * slop)
                            draggedSlider.cancelled = false;
                    }
                }

                if (host != null)
                    host.postInvalidate();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // A release fires the button under it only if no slider was involved and the
            // long-press hint never started. A long press therefore shows the hint instead of
            // triggering the action.
            if (touchActive && draggedSlider == null && !holding && holdProgress == 0f)
            {
                //Row button detection (top area)
                x = panel.left;

                for (int a = 0; a < buttons.size(); ++a)
                {
                    final BitmapJob button = buttons.get(a);

                    if (!button.keepAlive)
                        continue;

                    if (event.getX() > x && event.getX() < x + bw && event.getY() > panel.top && event.getY() < panel.top + buttonHeight())
                    {
                        try
                        {
                            Utils.performHaptic(host);
                            // Exceptions from the action are logged, so they cannot abort the
                            // touch cleanup below.
                            button.onFinish.run();
                        }
                        catch (final Throwable t)
                        { Logger.error(t); }
                    }

                    x += bw;
                }
            }

            // Icon-tap path: the release must fall inside the icon cell of the pressed slider's
            // row, found by walking the visible rows the same way draw() does.
            if (touchActive && draggedSlider != null && draggedSlider.cancelled)
            {
                final float xmin = panel.left;
                final float xmax = xmin + rowHeight();
                // Starts as a zero-height rect, so contains() fails unless the pressed slider's
                // row is found below.
                touchRect.set(xmin, 0, xmax, 0);

                float ymin = panel.top + buttonHeight();

                for (int a = 0; a < sliders.size(); ++a)
                {
                    final RangeValue slider = sliders.get(a);

                    if (!slider.animated)
                        continue;

                    if (slider == draggedSlider)
                        touchRect.set(xmin, ymin, xmax, ymin + rowHeight());

                    ymin += rowHeight();
                }

                if (touchRect.contains(event.getX(), event.getY()))
                {
                    //Tap on the slider icon: ask for an exact value
                    final RangeValue slider = draggedSlider;

                    if (slider != null)
                    {
                        // The slider's precision field is used as the dialog's icon resource.
                        final int iconRes = slider.precision;
                        final float min = slider.minValue;
                        final float max = slider.maxValue;

                        if (host != null)
                        {
                            final EditText edx = new EditText(host.getContext());

                            // The keyboard allows a minus sign only for ranges reaching below 0,
                            // and a decimal point only for fractional sliders.
                            int type = InputType.TYPE_CLASS_NUMBER;

                            if (min < 0)
                                type |= InputType.TYPE_NUMBER_FLAG_SIGNED;

                            if (slider.isFractional())
                                type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;

                            edx.setInputType(type);
                            edx.setTextColor(MainMenuDialog.textColor);
                            edx.setBackgroundColor(Color.argb(30, 255, 255, 255));
                            edx.setText(slider.getDisplayText());
                            edx.setSelectAllOnFocus(true);
                            edx.setSingleLine(true);
                            edx.setImeOptions(EditorInfo.IME_ACTION_DONE);

                            final LinearLayout layout = new LinearLayout(host.getContext());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final LinearLayout satLayout = new LinearLayout(host.getContext());
                            satLayout.setOrientation(LinearLayout.HORIZONTAL);
                            satLayout.setGravity(Gravity.CENTER_VERTICAL);

                            final ImageView img = new ImageView(host.getContext());
                            img.setImageResource(iconRes);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                ViewHelper.fadeImage(img);

                            final LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(Utils.dp(20), Utils.dp(20));
                            imgParams.setMargins(0, Utils.dp(2), Utils.dp(10), 0);
                            satLayout.addView(img, imgParams);

                            final TextView msg = new TextView(host.getContext());
                            // The bounds are shown with two decimals (US locale, dot separator)
                            // for fractional sliders and as rounded integers otherwise.
                            msg.setText(host.getResources().getString(R.string.slider_value_dialog_message, String.valueOf(slider.isFractional() ? String.format(Locale.US, "%.2f", min) : String.valueOf(Math.round(min))), String.valueOf(slider.isFractional() ? String.format(Locale.US, "%.2f", max) : String.valueOf(Math.round(max)))));
                            msg.setTextColor(MainMenuDialog.textColor);
                            msg.setTextSize(13);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                ViewHelper.highlightText(msg);

                            satLayout.addView(msg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            layout.addView(satLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            final LinearLayout.LayoutParams edxParams = new LinearLayout.LayoutParams(Utils.dp(180), LinearLayout.LayoutParams.WRAP_CONTENT);
                            edxParams.setMargins(0, Utils.dp(10), 0, 0);
                            layout.addView(edx, edxParams);

                            final StyledDialog dlg = new StyledDialog(host.getContext());
                            dlg.setTitleRes(R.string.slider_value_dialog_title);
                            dlg.setContent(layout);
                            // Apply goes through DialogAction and the keyboard's Done key through
                            // EditorDoneListener. Both receive the slider and the text field.
                            dlg.setPositiveButtonRes(R.string.apply, R.drawable.ic_check2, new DialogAction(this, slider, edx, 0));
                            dlg.positiveButton.setBackgroundColor(Color.argb(60, 100, 255, 100));
                            dlg.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);

                            final Dialog realDlg = dlg.show();

                            edx.setOnEditorActionListener(new EditorDoneListener(this, slider, edx, realDlg));

                            Utils.showKeyboard(edx, true);
                        }
                    }
                }
            }

            else if (touchActive)
            {
                // A released drag commits through onEnd, and any exception it throws is logged.
                final RangeValue slider = draggedSlider;

                //Update slider
                if (slider != null)
                {
                    try
                    { slider.onEnd.run(); }
                    catch (final Exception e)
                    { Logger.error(e); }
                }
            }

            // Clears the pressed and cancelled states of every control, whichever path ran above.
            for (int a = 0; a < buttons.size(); ++a)
            {
                final BitmapJob button = buttons.get(a);
                button.busy = false;
            }

            for (int a = 0; a < sliders.size(); ++a)
            {
                final RangeValue slider = sliders.get(a);

                slider.busy = false;
                slider.cancelled = false;
            }

            if (host != null)
                host.postInvalidate();

            draggedSlider = null;
            cancelLongPress();

            // Only a gesture that began inside the panel is reported as consumed.
            if (touchActive)
            {
                touchActive = false;
                return true;
            }


        }

        // A cancel clears the same state as a release but fires nothing.
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            for (int a = 0; a < buttons.size(); ++a)
            {
                final BitmapJob button = buttons.get(a);
                button.busy = false;
            }

            for (int a = 0; a < sliders.size(); ++a)
            {
                final RangeValue slider = sliders.get(a);

                slider.busy = false;
                slider.cancelled = false;
            }

            draggedSlider = null;
            cancelLongPress();

            if (host != null)
                host.postInvalidate();

            if (touchActive)
            {
                touchActive = false;
                return true;
            }
        }

        // For any other action, the result tells the host whether the panel owns the ongoing
        // gesture.
        return touchActive;
    }

    //Upper limit of candidate positions per layout pass
    private static final int MAX_CANDIDATES = 48;

    /**
     * Candidate rectangles of the latest layout pass. During a pass only the first candidateCount
     * entries are valid, and the list is trimmed to that count at the end of the pass.
     */
    public final ArrayList<RectF> placedRects = new ArrayList<RectF>();
}
