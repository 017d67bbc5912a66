package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * A hint bubble drawn over the drawing view.
 * <p>
 * When fully shown, the hint text is drawn in a panel near the top of the view, with an
 * icon on the left if there is enough width. The hint can be collapsed into a small
 * bubble showing the icon in the upper-right corner and expanded again by tapping it.
 * Transitions between both states are animated.
 * <p>
 * The icon is loaded on a background thread.
 * <p>
 * Coordinate System: All positioning uses screen coordinates where (0,0) is top-left.
 */
public final class HintBubble {
    // MARK: - Rendering Buffers

    public final Paint paint = new Paint();
    public final RectF bounds = new RectF();
    /**
     * This rect is shared by every instance. getBubbleRect overwrites it on each call, so callers
     * must copy it before the next call.
     */
    public static final RectF tempRect = new RectF();

    // MARK: - Layout Constants

    /**
     * Size of the collapsed corner bubble
     */
    public static final float bubbleMargin = Utils.dpFloat(2);

    /**
     * Inset of the icon inside the collapsed corner bubble
     */
    public static final float arrowSize = Utils.dp(11);

    /**
     * Base Y position from top of view (in screen coordinates)
     */
    public final int baseY = Utils.dp(45);

    /**
     * Base padding around bubble in pixels (outside padding)
     */
    public final int padding = Utils.dp(15);

    /**
     * Inner padding inside bubble for content in pixels
     */
    public final int innerPadding = Utils.dp(17);

    /**
     * Gap between icon and text in pixels
     */
    public final int gap = Utils.dp(10);

    /**
     * Icon size (square) in pixels
     */
    public final int iconSize = Utils.dp(25);

    /**
     * Text size in pixels, reduced when the text does not fit on the view
     */
    public float textSize = Utils.sp(13);

    /**
     * Corner radius for rounded corners (from OverlayRenderer)
     */
    public final float cornerRadius = OverlayRenderer.cornerRadius();

    // MARK: - State Variables

    /**
     * Whether the hint bubble reacts to touch events
     */
    public boolean enabled = true;

    /**
     * Reference to the DrawCore instance for accessing view and repaint functionality
     * Used in touch event handling and callback execution
     */
    public final DrawCore host;

    /**
     * The hint text to display
     * This text is automatically wrapped to fit the bubble width
     */
    public final String text;

    /**
     * Whether the collapsed bubble is currently being pressed
     * While pressed, the bubble background is drawn fully opaque
     */
    public boolean pinned = false;

    /**
     * Cached icon bitmap loaded asynchronously
     * May be null if loading failed or hasn't completed yet
     */
    public Bitmap icon = null;

    /**
     * Background thread for loading the icon bitmap
     */
    public Thread loaderThread = null;

    // MARK: - Animation State Variables

    /**
     * List of wrapped text lines after word wrapping
     */
    public ArrayList lines = null;

    /**
     * Width available for text wrapping
     */
    public float wrapWidth = 0;

    /**
     * Last text size used for wrapping calculation
     * Used to detect if text size changed and line wrapping needs to be recalculated
     */
    public float lastTextSize = 0;

    /**
     * Animation progress value
     * 0 = hidden
     * 1 = full hint shown
     * -1 = collapsed into the corner bubble
     */
    public float animProgress = 0;

    /**
     * Target animation value
     * 1 = full hint shown
     * -1 = collapsed into the corner bubble
     */
    public float animTarget = 1.0f;

    /**
     * Timestamp of last animation frame (for time-independent animation)
     */
    public long lastFrameTime = 0;

    /**
     * Initializes the hint bubble with container and text content.
     * <p>
     * If the given setting flag is not set, the bubble starts collapsed.
     *
     * @param container   The DrawCore instance
     * @param text        The hint text to display (will be wrapped automatically)
     * @param settingFlag The setting flag that controls whether the full hint is shown
     */
    public HintBubble(DrawCore container, String text, String settingFlag) {
        this.host = container;
        this.text = Utils.safeString(text);

        // The first argument to AppSettings.shouldShowTip is passed through as given. When the flag is
        // unset, the animation target is collapsed from the start, so the full hint never appears.
        if (!AppSettings.shouldShowTip(1, settingFlag)) this.animTarget = -1;
    }

    // MARK: - Rendering

    /**
     * Renders the hint bubble to the canvas.
     * <p>
     * This method handles:
     * - Animation state updates
     * - Loading and drawing the icon bitmap
     * - Wrapping and drawing text
     * - Background and border drawing
     * <p>
     * The bubble is drawn in screen coordinates where (0,0) is top-left of the view.
     * <p>
     * This method is non-blocking and uses asynchronous icon loading.
     *
     * @param canvas Canvas to draw on
     */
    public final void draw(Canvas canvas) {
        // Capture the icon reference once for this frame
        Bitmap currentIcon = icon;

        // This returns before the profiler timer starts, so the stopTimer call at the end always
        // has a matching start.
        if (!AppSettings.isHelpEnabled()) return;

        if (AppSettings.isDebug()) PoolAndProfiler.startTimer(15);

        // Update animation state
        if (animProgress != animTarget) {
            // Lazy animation: only update when progress is different from target
            long now = SystemClock.uptimeMillis();
            // The step is clamped to 0..50 ms. The first frame of a new transition (lastFrameTime
            // == 0) gives dt = 0, so time spent idle never causes a jump.
            long dt = lastFrameTime == 0 ? 0 : Math.min(50, Math.max(0, now - lastFrameTime));
            lastFrameTime = now;

            // Use exponential decay for smooth, time-independent animation
            final double decay = 0.92;
            // This is the fraction of the remaining distance covered this frame. Example: dt = 16
            // gives 1 - 0.92^1.92 ≈ 0.15, and dt = 50 gives 1 - 0.92^6 ≈ 0.39. The decay never
            // reaches the target by itself.
            float visualDt = 1.0f - (float) Math.pow(decay, dt * 0.12);

            // Interpolate between current progress and target
            animProgress = MenuUtils.mapValue(animTarget, animProgress, visualDt, animProgress);

            // Snap to target when very close - prevents infinite animation loop
            if (Math.abs(animProgress - animTarget) > 0.01f) {
                // The next frame is requested only while the progress is more than 0.01 away from
                // the target.
                host.view.invalidate(); // Update animation during next frame
            } else {
                // Snapping stops the redraw loop. Clearing lastFrameTime makes the next transition
                // start with dt = 0.
                animProgress = animTarget;
                lastFrameTime = 0;
            }
        }

        // If the full hint is visible to some extent
        if (animProgress > 0) {
            // Calculate animation offset (slides in from right)
            final float offset = Utils.mapRange(animProgress, 1, 0, 0, Utils.dp(150));

            // Calculate bubble bounds
            final float left = padding + offset;
            final float top = baseY;
            // The panel spans the view width minus the outer padding on both sides.
            float availableWidth = host.view.getWidth() - padding * 2;

            // Set expected text width
            float textWidth = availableWidth - gap * 3 - iconSize;

            // Check if icon should be used based on available width
            boolean useIcon = availableWidth > Utils.dp(310);

            // Calculate text drawing start x position
            float textLeft;
            // The icon is shown only when availableWidth is above dp(310). Otherwise the text
            // takes the icon's space.
            if (useIcon) textLeft = left + gap * 2 + iconSize;
            else {
                // Text spans to the right side if icon not used
                textLeft = left + gap;
                textWidth = availableWidth - gap * 2;
            }

            // Calculate text drawing start y position
            float textTop = top + innerPadding + textSize * 0.7f;

            // Total height is dynamically calculated (autofit to content)
            float totalHeight;
            float iconLeft;
            float iconTop;

            // Process text lines with decreasing text size if necessary
            do {
                // This is reset on every pass, because a pass that shrinks textSize must measure
                // again from scratch.
                totalHeight = innerPadding * 2;

                // Only rewrap text if cache is invalid (wrapWidth changed or text size changed)
                if (text != null && (lines == null || wrapWidth != textWidth || lastTextSize != textSize)) {
                    // Split the string into words
                    String[] words = text.trim().replace("\n", " \n").replaceAll(" +", " ").split(" ");
                    // Lines are rebuilt only when textSize or the wrap width changed since the
                    // last wrap. Shrinking textSize below always forces a rewrap. Before the
                    // split, each "\n" was moved to the front of the next word, so the
                    // contains("\n") test below breaks the line before that word.
                    lines = new ArrayList();

                    // Configure paint for measuring
                    paint.setTextSize(textSize);
                    paint.setStyle(Paint.Style.FILL);

                    String line = null;
                    String tempLine = "";

                    // Iterate over every word and create lines that will fit onto specified width
                    for (String word : words) {
                        // The first word seeds the line. Empty text still yields one empty line.
                        if (line == null) line = word;

                        // tempLine carries a leading space, which is included in the measurement.
                        // Lines are trimmed when stored.
                        tempLine += " " + word;

                        if (paint.measureText(tempLine) > textWidth || word.contains("\n")) {
                            // Line is too long, start a new one
                            lines.add(line.trim());
                            line = word;
                            tempLine = word;
                        } else {
                            line = tempLine;
                        }
                    }

                    // Add last line
                    lines.add(line.trim());

                    // Cache the wrap width and text size for future comparisons
                    wrapWidth = textWidth;
                    // These two values are the cache key checked above.
                    lastTextSize = textSize;
                }

                // Add height of text: one line's height * number of lines
                float textHeight = lines != null ? lines.size() * textSize * 1.2f : 0;

                // The panel is never shorter than the icon plus the inner padding.
                totalHeight += Math.max(iconSize, textHeight);

                // Calculate icon position
                iconLeft = left + gap;
                // The icon is centred at 45% of the panel height, not 50%.
                iconTop = top + (totalHeight * 0.45f) - (iconSize / 2f);

                // Initialize bounds for hit detection
                bounds.set(left, top, left + availableWidth, top + totalHeight);

                // If bounds exceed available height, reduce text size by 1 and retry
                if (bounds.bottom > host.view.getHeight() * 0.7f) {
                    // Stop once the text no longer sets the panel height, or cannot shrink further
                    if (host.view.getHeight() == 0 || textHeight <= iconSize || textSize <= 1) break;
                    // Reduce text size by 1 and force regeneration of lines during next loop
                    textSize -= 1;
                }

            } while (bounds.bottom > host.view.getHeight() * 0.7f);

            // Calculate animation alpha values based on animation progress
            int alpha = (int) Utils.mapRange(animProgress, 1, 0, 255, 0);
            // The background fades from the scrim colour's own alpha down to 0. The text fades
            // from 255 and the border from 70, both down to 0.
            int backgroundAlpha = (int) Utils.mapRange(animProgress, 1, 0, Color.alpha(MainMenuDialog.scrimColor), 0);
            int borderAlpha = (int) Utils.mapRange(animProgress, 1, 0, 70, 0);

            // Set alpha to maximum while the bubble is pressed
            if (pinned) backgroundAlpha = 255;

            // Draw background rectangle with rounded corners
            paint.setColor(MainMenuDialog.scrimColor);
            // setAlpha must come after setColor, because setColor replaces the alpha.
            paint.setAlpha(backgroundAlpha);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            if (AppSettings.isSquareCorners()) canvas.drawRect(bounds, paint);
            else canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            // Draw background stroke
            paint.setColor(Color.argb(70, 255, 255, 255));
            // setAlpha must come after setColor, because setColor replaces the 70 alpha.
            paint.setAlpha(borderAlpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dp(1));

            if (AppSettings.isSquareCorners()) canvas.drawRect(bounds, paint);
            else canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            // Draw icon if icon is used
            if (useIcon) {
                // Draw icon bitmap
                if (currentIcon != null && !currentIcon.isRecycled()) {
                    paint.setColor(Color.argb(alpha, 255, 255, 255));
                    canvas.drawBitmap(currentIcon, iconLeft, iconTop, paint);
                } else {
                    // Start loading the icon since it has not been loaded yet
                    if (loaderThread == null) {
                        // The loader is started at most once, while loaderThread is still null.
                        // The same field is shared with the collapsed branch.
                        loaderThread = new Thread(new LoadBitmapTask(this, 12));
                        loaderThread.start();
                    }

                    // Placeholder
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
                    paint.setColor(Color.argb(alpha / 2, 255, 255, 255));
                    canvas.drawRect(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize, paint);
                }
            }

            // Draw text lines
            if (lines != null) {
                paint.setTextSize(textSize);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(alpha, 255, 255, 255));
                paint.setAntiAlias(true);
                for (int i = 0; i < lines.size(); i++) {
                    // Draw line
                    canvas.drawText((String) lines.get(i), textLeft, textTop + (i * textSize * 1.2f), paint);
                }
            }
        }

        // If the collapsed corner bubble is visible to some extent
        if (animProgress < 0) {
            // The shared tempRect is copied into bounds before offsetting, so the shared rect
            // stays untouched. onTouch hit-tests against the bounds from the last drawn frame.
            bounds.set(getBubbleRect(host));
            // The bubble sits lower by up to dp(50) while it fades, and reaches its resting place
            // at -1.
            bounds.offset(0, Utils.mapRange(animProgress, -1, 0, 0, Utils.dp(50)));

            // Initialize icon position based on bounds
            final float left = bounds.left + arrowSize;
            final float top = bounds.top + arrowSize;

            // Calculate animation alpha values based on animation progress
            int alpha = (int) Utils.mapRange(animProgress, -1, 0, 255, 0);

            int backgroundAlpha = (int) Utils.mapRange(animProgress, -1, 0, Color.alpha(MainMenuDialog.scrimColor), 0);
            int borderAlpha = (int) Utils.mapRange(animProgress, -1, 0, 70, 0);

            // Set alpha to maximum while the bubble is pressed
            if (pinned) backgroundAlpha = 255;

            // Draw background rectangle with rounded corners
            paint.setColor(MainMenuDialog.scrimColor);
            paint.setAlpha(backgroundAlpha);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            if (AppSettings.isSquareCorners()) canvas.drawRect(bounds, paint);
            else canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            // Draw background stroke
            paint.setColor(Color.argb(70, 255, 255, 255));
            paint.setAlpha(borderAlpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dp(1));

            if (AppSettings.isSquareCorners()) canvas.drawRect(bounds, paint);
            else canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

            // Draw icon
            if (currentIcon != null && !currentIcon.isRecycled()) {
                paint.setColor(Color.argb(alpha, 255, 255, 255));

                // Draw the icon scaled into the bubble, inset on every side
                Rect src = new Rect(0, 0, currentIcon.getWidth(), currentIcon.getHeight());
                // The icon is scaled to fill the bubble minus an arrowSize inset on each side.
                RectF dst = new RectF(bounds.left + arrowSize, bounds.top + arrowSize, bounds.right - arrowSize, bounds.bottom - arrowSize);

                canvas.drawBitmap(currentIcon, src, dst, paint);
            } else {
                // Start loading the icon since it has not been loaded yet
                if (loaderThread == null) {
                    loaderThread = new Thread(new LoadBitmapTask(this, 12));
                    loaderThread.start();
                }

                // Background placeholder
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
                paint.setColor(Color.argb(alpha / 2, 255, 255, 255));
                // The placeholder uses iconSize rather than the scaled destination rect.
                canvas.drawRect(left, top, left + (float) iconSize, top + (float) iconSize, paint);
            }
        }

        if (AppSettings.isDebug()) PoolAndProfiler.stopTimer(15);
    }

    // MARK: - Touch Event Handling

    /**
     * Handles touch events for the hint bubble.
     * <p>
     * Interaction behavior:
     * - Touching down while the full hint is shown collapses it into the corner bubble
     * - Pressing and releasing on the corner bubble expands the full hint again
     *
     * @return true if the event was consumed and should not be propagated to other views
     */
    public final boolean onTouch(MotionEvent event) {
        // Events rejected by Utils.isUiInput are never consumed.
        if (!Utils.isUiInput(event)) return false;

        if (enabled && AppSettings.isHelpEnabled()) {
            if (animTarget == 1) { // Full hint shown or showing
                // While the full hint is shown, only ACTION_DOWN acts. Other actions report
                // whether a press is held.
                if (event.getAction() != MotionEvent.ACTION_DOWN) return pinned;

                if (animProgress != -1) {
                    // Collapse the hint into the corner bubble
                    animTarget = -1;

                    // Update the UI
                    if (host != null) {
                        Utils.performHaptic(host.view);
                        host.invalidateView();
                        // Returning false lets the same touch also reach the drawing below.
                        return false;
                    }
                }
            } else if (animTarget == -1) { // Collapsed or collapsing
                // If user presses the corner bubble
                if (event.getAction() == MotionEvent.ACTION_DOWN && bounds.contains(event.getX(), event.getY())) {
                    // Pressing only marks the bubble. Expansion waits for ACTION_UP inside the
                    // bounds.
                    pinned = true;

                    // Update UI
                    if (host != null) {
                        host.invalidateView();
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // If user has pressed and released the corner bubble, expand the hint
                    if (pinned && bounds.contains(event.getX(), event.getY())) {

                        // Reset state
                        pinned = false;
                        animTarget = 1;

                        // Update the UI
                        if (host != null) {
                            Utils.performHaptic(host.view);
                            host.invalidateView();
                        }
                        return true;
                    } else {
                        // Releasing outside the bubble cancels the press without expanding.
                        pinned = false;
                    }
                }

                return pinned;
            }
        }
        return false;
    }

    /**
     * This returns the shared static tempRect, not a new rect. The bubble is bubbleMargin wide and
     * tall, placed dp(5) from the top and right edges. It is pushed below the ruler menu when that
     * menu is visible, then clamped into the view.
     */
    public static RectF getBubbleRect(DrawCore host) {
        // Place the bubble in the upper-right corner
        final float top = Utils.dp(5), left = Utils.dp(5);
        float hintBubbleRight = host.view.getWidth() - left;
        float hintBubbleTop = top;
        float hintBubbleBottom = top + HintBubble.bubbleMargin;
        float hintBubbleLeft = host.view.getWidth() - left - HintBubble.bubbleMargin;

        tempRect.set(hintBubbleLeft, hintBubbleTop, hintBubbleRight, hintBubbleBottom);

        if (host.inputDeviceMenu != null) {
            RectF menuBounds = host.inputDeviceMenu.updateBounds();

            // If menu is visible, offset this rect by menuBounds
            if (host.inputDeviceMenu.menu.enabled) tempRect.offset(0, menuBounds.bottom);
        }

        Utils.keepInside(tempRect, host.view);

        return tempRect;
    }
}
