/*
 * Renders brush strokes as rows of stamped dabs on a CanvasDrawer. The constructor clamps the tip
 * settings and decides whether the cheap plain-circle path applies. A branch is drawn with
 * startBranch, then addPoint for each input point, then endBranch. startBranch stamps the first
 * dab. addPoint turns pressure, tilt or speed into a size and an alpha, then hands them to
 * drawSegment, or to smoothSegment when stabilizing. drawSegment places dabs at fixed spacing and
 * carries the leftover distance in spacingCarry. drawDab jitters, eases and draws each dab, using
 * a blurred bitmap cache whose bitmap is handed between brushes through a static slot.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public final class Brush {

    /**
     * Multiplies each channel by white and adds nothing, so colors pass through unchanged; drawDab
     * attaches it only for single bitmap draws.
     */
    public static final LightingColorFilter identityColorFilter = new LightingColorFilter(0xFFFFFFFF, 0);
    /**
     * Filled only while debug mode and decode-after-draw are both on; endBranch normalizes and
     * logs these points.
     */
    public final ArrayList<TouchPoint> debugPoints = new ArrayList<>();

    public final CanvasDrawer canvas;
    public final Paint paint;
    public final int color;
    public final int shapeType;
    public final int size;
    public final int spacing;
    public final int scatter;
    public final int sizeJitter;
    public final int opacityJitter;
    public final int angle;
    public final int angleMode;
    public final int angleJitter;
    public final boolean hasJitter;
    public final int blur;
    public final int blendMode;
    public final int delay;
    public final boolean smoothing;
    public final boolean catchUp;
    /**
     * True only when fastPath holds and the blend is source-over; drawDab and drawSegment then
     * skip spacing and jitter and draw plain circles and lines.
     */
    public boolean plainBlend;

    public final int pressureMode;
    public final int pressureSize;
    public final int pressureSizeMin;
    public final int tiltSize;
    public final int tiltSizeMin;
    public final int speedSize;
    public final int speedSizeMin;
    public final int opacity;
    public final int opacityMode;
    public final int opacityScale;
    public final int pressureOpacity;
    public final int pressureOpacityMin;
    public final int tiltOpacity;
    public final int tiltOpacityMin;
    public final int speedOpacity;
    public final int speedOpacityMin;

    public final float scale;
    public final boolean scaleSize;
    public final float smoothness;
    /**
     * Nanoseconds spent inside startBranch, addPoint and endBranch for the current branch;
     * computeRate divides it by the dab count.
     */
    public long elapsedNanos;
    public int pointCount;
    public int dabCount;
    public float totalLength;
    /**
     * -1 marks "no point yet"; startX and startY also serve as the stabilizer's pen position,
     * which trails the raw input in lastX and lastY.
     */
    public float lastX = -1;
    public float lastY = -1;
    public float startX = -1;
    public float startY = -1;
    public long lastTimeMillis = -1;
    public float velocityX = 0;
    public float velocityY = 0;
    /**
     * Size of the last dab that drawSegment reached; the next segment interpolates from it.
     */
    public float currentSize;
    public float lastAlpha = -1;
    /**
     * NaN until the first segment supplies a direction in angle mode 2.
     */
    public float lastAngle = Float.NaN;
    /**
     * Distance still to travel along the path before the next dab; drawSegment consumes it and
     * stores the remainder.
     */
    public float spacingCarry;

    public final boolean fastPath;
    public final boolean hardwareCache;

    public final RectF dabRect = new RectF();
    public final Path dabPath = new Path();
    public final Matrix transformMatrix = new Matrix();
    public final Random random = new Random();
    /**
     * Eased dab size and alpha carried between dabs; -1 means no previous dab, so the next one is
     * drawn at its requested value.
     */
    public float prevDiameter = -1;
    public float prevSideDiameter = -1;

    public Bitmap cacheBitmap;
    public Canvas cacheCanvas;
    /**
     * Single static slot that passes a cache bitmap from a released brush to the next brush that
     * needs one; it is only read or written under the Brush.class lock.
     */
    public static Bitmap sharedCache;
    public final Paint cachePaint = new Paint();
    /**
     * Set once any cache allocation or draw throws; after that this brush always uses the ring
     * fallback for blurred dabs.
     */
    public boolean bitmapAllocFailed;
    public int cacheSize;
    /**
     * Key of the cached dab image: diameter, blur, shape, opaque color and antialias flag. A
     * mismatch forces a redraw of the cache bitmap.
     */
    public float cacheScale = -1;
    public int cachedBlur = -1;
    public int cachedShape = -1;
    public int cachedColor = Color.TRANSPARENT;
    public boolean lastAntiAlias;

    /**
     * Every tip value is clamped into a fixed range here, so the drawing code never has to check
     * bounds. A null tip falls back to a default BrushTip.
     */
    public Brush(CanvasDrawer canvasDrawer, BrushTip tip, boolean pixelMode, int color, int strokeSize, boolean scaleSize, float scale, boolean smoothingOkay) {
        final BrushTip effectiveTip = tip != null ? tip : new BrushTip();
        canvas = canvasDrawer;
        this.color = color;
        final boolean antiAlias = pixelMode ? effectiveTip.antialiasingPixelMode : effectiveTip.antialiasing;

        shapeType = Utils.clampInt(effectiveTip.shape, 1, 10);
        size = Math.max(1, strokeSize);
        spacing = Utils.clampInt(effectiveTip.stampSpacingPercent, 1, 200);
        scatter = Utils.clampInt(effectiveTip.stampPositionJitterPercent, 0, 700);
        sizeJitter = Utils.clampInt(pixelMode ? effectiveTip.stampDiameterJitterPixelModePercent : effectiveTip.stampDiameterJitterPercent, 0, 100);
        opacityJitter = Utils.clampInt(pixelMode ? effectiveTip.stampOpacityJitterPixelModePercent : effectiveTip.stampOpacityJitterPercent, 0, 100);
        angle = Utils.clampInt(effectiveTip.stampAngleDeg, -180, 180);
        angleMode = Utils.clampInt(effectiveTip.stampAngleMode, 1, 2);
        angleJitter = Utils.clampInt(effectiveTip.stampAngleJitterDeg, 0, 180);
        hasJitter = scatter > 0 || sizeJitter > 0 || opacityJitter > 0 || angleJitter > 0;
        blur = Utils.clampInt(effectiveTip.stampBlurPercent, 0, 100);
        blendMode = Utils.clampInt(effectiveTip.blendMode, 1, 4);
        delay = Utils.clampInt(AppSettings.getDrawingDelayMs(), 0, 20);

        pressureMode = Utils.clampInt(effectiveTip.dynamicDiameterMode, 0, 3);
        pressureSize = Utils.clampInt(effectiveTip.dynamicDiameterSpeedInfluencePercent, -200, 200);
        pressureSizeMin = Utils.clampInt(effectiveTip.dynamicDiameterSpeedLimitPercent, 10, 100);
        tiltSize = Utils.clampInt(effectiveTip.dynamicDiameterPressureInfluencePercent, -200, 200);
        tiltSizeMin = Utils.clampInt(effectiveTip.dynamicDiameterPressureLimitPercent, 10, 100);
        speedSize = Utils.clampInt(effectiveTip.dynamicDiameterTouchSizeInfluencePercent, -200, 200);
        speedSizeMin = Utils.clampInt(effectiveTip.dynamicDiameterTouchSizeLimitPercent, 10, 100);
        opacity = Utils.clampInt(effectiveTip.diameterStartPercent, 0, 100);
        opacityMode = Utils.clampInt(effectiveTip.dynamicOpacityMode, 0, 3);
        opacityScale = Utils.clampInt(effectiveTip.opacityStartPercent, 0, 100);
        pressureOpacity = Utils.clampInt(effectiveTip.dynamicOpacitySpeedInfluencePercent, -200, 200);
        pressureOpacityMin = Utils.clampInt(effectiveTip.dynamicOpacitySpeedLimitPercent, 10, 100);
        tiltOpacity = Utils.clampInt(effectiveTip.dynamicOpacityPressureInfluencePercent, -200, 200);
        tiltOpacityMin = Utils.clampInt(effectiveTip.dynamicOpacityPressureLimitPercent, 10, 100);
        speedOpacity = Utils.clampInt(effectiveTip.dynamicOpacityTouchSizeInfluencePercent, -200, 200);
        speedOpacityMin = Utils.clampInt(effectiveTip.dynamicOpacityTouchSizeLimitPercent, 10, 100);

        smoothing = smoothingOkay && (pixelMode ? effectiveTip.stabilizationPixelMode : effectiveTip.stabilization);
        catchUp = pixelMode ? effectiveTip.stabilizationLagCompensationPixelMode : effectiveTip.stabilizationLagCompensation;
        this.scaleSize = scaleSize;
        // A scale of zero or below is treated as 1, because several places divide sizes by scale.
        this.scale = scale <= 0 ? 1 : scale;
        smoothness = Utils.clampInt(pixelMode ? effectiveTip.stabilizationStrengthPixelModePercent : effectiveTip.stabilizationStrengthPercent, 0, 100) / 100f;

        // Example for the spacing test: size 8 at 25% spacing gives 2 px, which equals 8 * 0.25,
        // so it passes. Size 2 gives max(1, 0.5) = 1 px, which exceeds 0.5, so small brushes never
        // take the fast path because of the 1 px spacing floor.
        final float diameterForSpacing = (float) size / (scaleSize ? this.scale : 1f);
        fastPath = !pixelMode
                && shapeType == 1
                && Color.alpha(color) > 250
                && spacing <= 25
                && computeSpacing(diameterForSpacing) <= diameterForSpacing * 0.25f
                && pressureMode == 0
                && opacity == 100
                && opacityMode == 0
                && opacityScale == 100
                && scatter == 0
                && sizeJitter == 0
                && opacityJitter == 0
                && blur == 0
                && delay == 0;
        // The round-capped single drawLine in drawSegment is used only on API 18 and above; older
        // devices get a line plus two circles.
        hardwareCache = fastPath && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

        paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(antiAlias);
        // Must run after fastPath is assigned, because it derives plainBlend from fastPath.
        updateXfermode();
        paint.setStrokeWidth(size);
        // The opacity percentage scales the starting diameter, so the first segment eases from
        // this reduced size.
        currentSize = (float) size * (float) opacity / 100f;
        if (scaleSize) currentSize /= this.scale;
        spacingCarry = computeSpacing(currentSize);
    }

    /**
     * Builds a preview stroke: one full sine period across the given box, with pressure rising
     * from 0 to 1 at the middle and back to 0. It returns null for a missing drawer or tip, an
     * area of 2 px or less, or an empty box.
     */
    public static Brush create(CanvasDrawer canvasDrawer, BrushTip tip, boolean pixelMode, int width, int height, float x1, float y1, float x2, float y2, int color, int size) {
        if (canvasDrawer == null || tip == null || width <= 2 || height <= 2 || x2 <= x1 || y2 <= y1) return null;
        final int opacity255 = Utils.clampInt(pixelMode ? tip.stampOpacityPixelMode255 : tip.stampOpacity255, 5, 255);
        final int drawColor = Utils.withAlpha(Utils.toOpaque(color), opacity255);
        final Brush brush = new Brush(canvasDrawer, tip, pixelMode, drawColor, size, false, 1f, true);
        // Fixed seed, so jittered previews look the same every time they are built.
        brush.random.setSeed(1563041830L);
        x1 = Utils.clampFloat(x1, 1f, width - 1f);
        y1 = Utils.clampFloat(y1, 1f, height - 1f);
        // Coordinates are kept at least 1 px inside the area, and x2 and y2 are forced at least 1
        // px past x1 and y1, so the width and amplitude are never zero.
        x2 = Utils.clampFloat(x2, x1 + 1f, width - 1f);
        y2 = Utils.clampFloat(y2, y1 + 1f, height - 1f);
        final float midY = (y1 + y2) / 2f;
        final float amplitude = (y2 - y1) * 0.5f;
        brush.startBranch(x1, midY, 0f, true, 0f, true, true);
        // Stabilized tips get more points because smoothSegment needs several steps to catch up to
        // each target.
        final int steps = tip.stabilization ? 40 : 12;
        for (int i = 1; i <= steps; i++) {
            final float t = i / (float) steps;
            // Triangle pressure: t = 0.25 gives 0.5, t = 0.5 gives 1, t = 1 gives 0. The same
            // value is also passed as angle and speed.
            final float pressure = 1f - Math.abs(t * 2f - 1f);
            final float x = MenuUtils.mapValue(x2, x1, t, x1);
            final float y = midY + (float) Math.sin(t * Math.PI * 2.0) * amplitude;
            brush.addPoint(x, y, pressure, true, pressure, true, pressure, true);
        }
        brush.endBranch(x2, midY);
        return brush;
    }

    /**
     * Must be called again whenever the blend needs to revert, as setBlendMode does for null,
     * because it also resets plainBlend.
     */
    public final void updateXfermode() {
        // 2 = darken, 3 = lighten, 4 = screen, anything else = normal
        if (blendMode == 2) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        } else if (blendMode == 3) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        } else if (blendMode == 4) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        }
        plainBlend = fastPath && blendMode == 1;
    }

    /**
     * Drops the debug points and hands the cache bitmap back to the shared slot.
     */
    public final void clearStrokeData() {
        if (AppSettings.isDebug() && AppSettings.isDecodeAfterDrawEnabled()) {
            debugPoints.clear();
        }
        releaseCache();
    }



    /**
     * Starts a new branch and resets the dab count, timer and direction. startX and startY are set
     * only if still -1, so the stabilizer pen keeps its position from a previous branch.
     */
    public final void startBranch(float x, float y, float angle, boolean angleKnown, float speed,
                             boolean speedKnown, boolean pressureKnown) {
        final long t1 = System.nanoTime();
        pointCount = 0;
        dabCount = 0;
        elapsedNanos = 0;
        lastAngle = Float.NaN;
        if (startX == -1) {
            startX = x;
            startY = y;
        }
        lastX = x;
        lastY = y;
        lastTimeMillis = System.currentTimeMillis();
        final float angleValue = Utils.clampFloat(angle, 0, 1);
        final float speedValue = Utils.clampFloat(speed, 0, 1);
        final float pressureValue = Utils.clampFloat(0, 0, 1);
        // Size formula, shared with addPoint. With influence 100, cap 50 and input 0.3: (1 - 0.3)
        // * 1.0 * 100 = 70, capped to 50, so ratio is 0.5 and size halves. With influence -100:
        // 0.3 * 100 = 30, so ratio is 0.3 and size is 0.7x.
        float usedSize = size;
        if (usedSize > 0 && pressureMode != 0) {
            int influence = 0;
            int min = 100;
            boolean known = true;
            float value = 1;
            if (pressureMode == 1) {
                influence = pressureSize;
                min = pressureSizeMin;
                known = pressureKnown;
                value = pressureValue;
            } else if (pressureMode == 2) {
                influence = tiltSize;
                min = tiltSizeMin;
                known = angleKnown;
                value = angleValue;
            } else if (pressureMode == 3) {
                influence = speedSize;
                min = speedSizeMin;
                known = speedKnown;
                value = speedValue;
            }
            if (influence != 0 && known) {
                value = Utils.clampFloat(value, 0, 1);
                // negative influence works on the input, positive influence on its complement
                final float ratio = Math.min((1 - (influence <= 0 ? 1 - value : value)) * ((float) Math.abs(Utils.clampInt(influence, -200, 200)) / 100f) * 100f, Utils.clampInt(min, 10, 100)) / 100f;
                usedSize = Utils.clampFloat((1 - ratio) * usedSize, 0, usedSize);
            }
        }
        if (scaleSize) usedSize /= scale;
        usedSize = usedSize * opacity / 100f;
        int usedAlpha = Color.alpha(color);
        // A fully transparent color draws nothing, but the time spent still counts toward
        // elapsedNanos.
        if (usedAlpha <= 0) {
            elapsedNanos += (System.nanoTime() - t1);
            return;
        }
        float alphaValue = usedAlpha;
        if (opacityMode != 0) {
            int influence = 0;
            int min = 100;
            boolean known = true;
            float value = 1;
            if (opacityMode == 1) {
                influence = pressureOpacity;
                min = pressureOpacityMin;
                known = pressureKnown;
                value = pressureValue;
            } else if (opacityMode == 2) {
                influence = tiltOpacity;
                min = tiltOpacityMin;
                known = angleKnown;
                value = angleValue;
            } else if (opacityMode == 3) {
                influence = speedOpacity;
                min = speedOpacityMin;
                known = speedKnown;
                value = speedValue;
            }
            if (influence != 0 && known) {
                value = Utils.clampFloat(value, 0, 1);
                final float ratio = Math.min((1 - (influence <= 0 ? 1 - value : value)) * ((float) Math.abs(Utils.clampInt(influence, -200, 200)) / 100f) * 100f, Utils.clampInt(min, 10, 100)) / 100f;
                alphaValue = Utils.clampFloat(alphaValue * (1 - ratio), 0, alphaValue);
            }
        }
        // opacityScale then applies as a plain percentage, and the clamp keeps it from raising
        // alpha.
        alphaValue = Utils.clampFloat(alphaValue * opacityScale / 100f, 0, alphaValue);
        currentSize = usedSize;
        lastAlpha = alphaValue;
        // Passes a NaN angle, which drawDab treats as "no direction yet". In angle mode 2 that dab
        // is skipped, except in integer mode.
        drawDab(x, y, usedSize, Float.NaN, alphaValue, 0);
        // Seeds the carry with one full spacing, so the next dab lands one spacing away from this
        // first dab, not on top of it.
        spacingCarry = computeSpacing(usedSize);
        totalLength = 0;
        elapsedNanos += (System.nanoTime() - t1);
        if (AppSettings.isDebug() && AppSettings.isDecodeAfterDrawEnabled()) {
            debugPoints.clear();
            debugPoints.add(new TouchPoint(x, y));
        }
    }

    /**
     * Moves the stabilizer pen from startX/startY toward the target with a damped spring and draws
     * each sub-step with drawSegment. The local lastX/lastY shadow the fields and track only the
     * previous sub-step.
     */
    public final void smoothSegment(float targetX, float targetY, float targetSize, float targetAlpha) {
        float lastX = startX;
        float lastY = startY;
        // Time since the last point, clamped to 4..25 ms, gives 1.6..10 steps. For example, 10 ms
        // gives 4 steps.
        final float elapsed = Utils.clampFloat(System.currentTimeMillis() - lastTimeMillis, 4, 25);
        float steps = Utils.clampFloat(elapsed * 0.4f, 1, 30);
        // The first call only seeds velocity with 10% of the gap and records the alpha. Steps are
        // set to 0, so nothing is drawn until the next call.
        if (velocityX == 0 && velocityY == 0) {
            velocityX = 0.1f * (targetX - startX);
            velocityY = 0.1f * (targetY - startY);
            lastAlpha = targetAlpha;
            steps = 0;
        }
        final float sizeStart = currentSize;
        float alphaStart = lastAlpha;
        if (alphaStart < 0) alphaStart = targetAlpha;
        for (int i = 0; i < steps; i++) {
            final float fromX = startX;
            final float fromY = startY;
            // Smoothness 0 gives a window of 15 and smoothness 1 gives 200. A larger window pulls
            // the pen more weakly, so the line lags more and comes out smoother.
            final float windowSize = 185f * smoothness * smoothness + 15f;
            velocityX = (velocityX * 0.8f) + ((targetX - fromX) / windowSize);
            velocityY = (velocityY * 0.8f) + ((targetY - fromY) / windowSize);
            startX += velocityX;
            startY += velocityY;
            if (lastX != startX || lastY != startY) {
                // t starts at 0, so the first sub-step uses the start size and alpha and later
                // steps move toward the target.
                final float t = i / steps;
                drawSegment(lastX, lastY, startX, startY, (targetSize - sizeStart) * t + sizeStart, MenuUtils.mapValue(targetAlpha, alphaStart, t, alphaStart));
            }
            lastX = startX;
            lastY = startY;
        }
    }

    /**
     * Reports the milliseconds of drawing work per unit of path, scaled by the given distance. The
     * 1000/dTime factors cancel, so the result equals distance * elapsedMs / totalLength * 100.
     * Example: 50 px, 4 ms, 200 px total gives 100. It returns -1 when there is no data or the
     * result is not finite.
     */
    public final double computeRate(final double distance, final double dTime) {
        if (dabCount > 0 && totalLength > 0 && distance > 0 && dTime > 0) {
            final double usedTime = elapsedNanos; // in nanoseconds
            final double dCount = dabCount;
            final double result = ((dCount / totalLength)
                    * (distance * (1000d / dTime))
                    * ((usedTime / 1000000) / dCount)
                    / (1000d / dTime)) * 100d;
            if (!Double.isNaN(result) && !Double.isInfinite(result)) return result;
        }
        return -1;
    }

    /**
     * Spacing as a percentage of the size, never below 1 px, so the dab loop in drawSegment always
     * advances. Example: size 20 at 10% gives 2 px; size 5 at 10% gives 0.5, which is raised to 1.
     */
    public final float computeSpacing(float size) {
        return Math.max(1, Math.max(1, size) * spacing / 100f);
    }

    /**
     * Adds one raw input point and draws toward it. Distance is measured from the raw last point,
     * not from the stabilizer pen, so totalLength follows the input path.
     */
    public final void addPoint(float x, float y, float angle, boolean angleKnown, float speed, boolean speedKnown, float pressure, boolean pressureKnown) {
        final long t1 = System.nanoTime();
        pointCount++;
        final float dx = x - lastX;
        final float dy = y - lastY;
        final float distance = (float) Math.sqrt(dy * dy + dx * dx);
        totalLength += distance;
        final float angleValue = Utils.clampFloat(angle, 0, 1);
        final float speedValue = Utils.clampFloat(speed, 0, 1);
        final float pressureValue = Utils.clampFloat(pressure, 0, 1);
        float usedSize = size;
        if (usedSize > 0 && pressureMode != 0) {
            int influence = 0;
            int min = 100;
            boolean known = true;
            float value = 1;
            if (pressureMode == 1) {
                influence = pressureSize;
                min = pressureSizeMin;
                known = pressureKnown;
                value = pressureValue;
            } else if (pressureMode == 2) {
                influence = tiltSize;
                min = tiltSizeMin;
                known = angleKnown;
                value = angleValue;
            } else if (pressureMode == 3) {
                influence = speedSize;
                min = speedSizeMin;
                known = speedKnown;
                value = speedValue;
            }
            if (influence != 0 && known) {
                value = Utils.clampFloat(value, 0, 1);
                final float ratio = Math.min((1 - (influence <= 0 ? 1 - value : value)) * ((float) Math.abs(Utils.clampInt(influence, -200, 200)) / 100f) * 100f, Utils.clampInt(min, 10, 100)) / 100f;
                usedSize = Utils.clampFloat(usedSize * (1 - ratio), 0, usedSize);
            }
        }
        if (scaleSize) usedSize /= scale;
        int colorAlpha = Color.alpha(color);
        // With a transparent color, lastX, lastY and the timestamp stay unchanged, so the next
        // point measures its segment from the earlier position.
        if (colorAlpha <= 0) {
            elapsedNanos += (System.nanoTime() - t1);
            return;
        }
        float usedAlpha = colorAlpha;
        if (opacityMode != 0) {
            int influence = 0;
            int min = 100;
            boolean known = true;
            float value = 1;
            if (opacityMode == 1) {
                influence = pressureOpacity;
                min = pressureOpacityMin;
                known = pressureKnown;
                value = pressureValue;
            } else if (opacityMode == 2) {
                influence = tiltOpacity;
                min = tiltOpacityMin;
                known = angleKnown;
                value = angleValue;
            } else if (opacityMode == 3) {
                influence = speedOpacity;
                min = speedOpacityMin;
                known = speedKnown;
                value = speedValue;
            }
            if (influence != 0 && known) {
                value = Utils.clampFloat(value, 0, 1);
                final float ratio = Math.min((1 - (influence <= 0 ? 1 - value : value)) * ((float) Math.abs(Utils.clampInt(influence, -200, 200)) / 100f) * 100f, Utils.clampInt(min, 10, 100)) / 100f;
                usedAlpha = Utils.clampFloat(usedAlpha * (1 - ratio), 0, usedAlpha);
            }
        }
        final float appliedSize = usedSize;
        final float appliedAlpha = usedAlpha;
        // Captured before the fields are updated below, so the segment runs from the previous raw
        // point to this one.
        final float startX = this.lastX;
        final float startY = this.lastY;
        if (smoothing) {
            smoothSegment(x, y, appliedSize, appliedAlpha);
        } else {
            drawSegment(startX, startY, x, y, appliedSize, appliedAlpha);
        }
        elapsedNanos += (System.nanoTime() - t1);
        if (AppSettings.isDebug() && AppSettings.isDecodeAfterDrawEnabled()) {
            final TouchPoint point = new TouchPoint(x, y);
            debugPoints.add(point);
        }
        // Records the first point if startBranch was never called, so the stabilizer has a
        // starting position.
        if (this.startX == -1) {
            this.startX = x;
            this.startY = y;
        }
        this.lastX = x;
        this.lastY = y;
        lastTimeMillis = System.currentTimeMillis();
    }

    /**
     * Offers the bitmap to the shared slot, replacing any bitmap already there, then clears every
     * cache key so the next blurred dab allocates or reuses a cache again.
     */
    public final void releaseCache() {
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            synchronized (Brush.class) {
                sharedCache = cacheBitmap;
            }
        }
        cacheBitmap = null;
        cacheCanvas = null;
        cacheSize = 0;
        cacheScale = -1;
        cachedBlur = -1;
        cachedShape = -1;
        cachedColor = Color.TRANSPARENT;
    }

    /**
     * A null mode restores the tip's own blend. Any other mode keeps plainBlend only for
     * source-over, because the fast circle and line paths assume normal blending.
     */
    public final void setBlendMode(PorterDuff.Mode mode) {
        if (mode == null) {
            updateXfermode();
            return;
        }
        paint.setXfermode(new PorterDuffXfermode(mode));
        plainBlend = fastPath && mode == PorterDuff.Mode.SRC_OVER;
    }

    /**
     * Places points * 2 vertices, alternating outer and inner radius, at pi / points apart,
     * starting straight up at -pi/2. For 5 points that is 10 vertices, 36 degrees apart.
     */
    public static void buildPolygon(Path path, int points, float outerRadius, float innerRadius) {
        for (int i = 0, count = points * 2; i < count; i++) {
            final float angle = (float) (-Math.PI / 2.0 + Math.PI * i / points);
            final float radius = i % 2 == 0 ? outerRadius : innerRadius;
            final float x = (float) Math.cos(angle) * radius;
            final float y = (float) Math.sin(angle) * radius;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
    }

    /**
     * Resets the path and builds the shape centered on the origin, so callers rotate and translate
     * it afterwards. A diameter of zero or below leaves the path empty. Types 1, 4 and any
     * unlisted type become a circle.
     */
    public static void buildShape(int shapeType, Path path, RectF rect, float diameter) {
        path.reset();
        if (diameter <= 0) return;
        final float radius = diameter / 2f;
        if (shapeType == 2) {
            // square
            rect.set(-radius, -radius, radius, radius);
            path.addRect(rect, Path.Direction.CW);
        } else if (shapeType == 3) {
            // flat oval
            rect.set(-radius, -radius * 0.5f, radius, radius * 0.5f);
            path.addOval(rect, Path.Direction.CW);
        } else if (shapeType == 5) {
            // five-pointed star
            buildPolygon(path, 5, radius, radius * 0.45f);
        } else if (shapeType == 6) {
            // three small dots in a row
            final float ds = diameter * 0.06f;
            path.addCircle(-diameter * 0.28f, 0f, ds, Path.Direction.CW);
            path.addCircle(0f, 0f, ds, Path.Direction.CW);
            path.addCircle(diameter * 0.28f, 0f, ds, Path.Direction.CW);
        } else if (shapeType == 7) {
            // thin bar
            rect.set(-radius, -radius * 0.12f, radius, radius * 0.12f);
            path.addRect(rect, Path.Direction.CW);
        } else if (shapeType == 8) {
            // thin oval
            rect.set(-radius, -radius * 0.25f, radius, radius * 0.25f);
            path.addOval(rect, Path.Direction.CW);
        } else if (shapeType == 9) {
            // triangle
            path.moveTo(0f, -radius);
            // 0.866 is about cos 30 degrees, so all three corners lie on the circle of the given
            // radius.
            path.lineTo(radius * 0.866f, radius * 0.5f);
            path.lineTo(-radius * 0.866f, radius * 0.5f);
            path.close();
        } else if (shapeType == 10) {
            // four-pointed star
            buildPolygon(path, 4, radius, radius * 0.28f);
        } else {
            path.addCircle(0f, 0f, radius, Path.Direction.CW);
        }
    }

    /**
     * Draws one dab. In the plain-blend case it draws a full-alpha circle, and only when the angle
     * is NaN. Otherwise it eases size and alpha toward the request, applies jitter, then uses the
     * blurred cache, the ring fallback, a single pixel, or a filled shape path.
     */
    public final void drawDab(float x, float y, float diameter, float angle, float alpha, float spacing) {
        if (canvas == null) {
            Logger.log("No brush is drawn because CANVAS is NULL");
            return;
        }
        // A non-positive diameter never draws. On the first such dab it only records 0 as the
        // previous diameter.
        if (diameter <= 0) {
            if (prevDiameter < 0) {
                prevDiameter = Math.max(0, diameter);
                return;
            }
        } else {
            float drawX = x;
            float drawY;
            float drawSize;
            float drawAlpha;
            float sizeRand = 0;
            float randX = 0;
            float randY = 0;
            float alphaRand = 0;
            float angleRand = 0;
            if (hasJitter) {
                // All five random values are drawn for every dab, used or not, so a seeded brush
                // repeats the same sequence.
                sizeRand = random.nextFloat();
                randX = Utils.clampFloat((float) random.nextGaussian(), -3, 3);
                randY = Utils.clampFloat((float) random.nextGaussian(), -3, 3);
                alphaRand = random.nextFloat();
                angleRand = random.nextFloat();
            }
            if (plainBlend) {
                dabCount++;
                if (Float.isNaN(angle)) {
                    paint.setAlpha(Color.alpha(color));
                    paint.setStrokeWidth(diameter);
                    canvas.drawCircle(x, y, diameter / 2f, paint);
                    return;
                }
            } else {
                // Easing factor: spacing / (spacing + 2.25 * diameter), clamped to 0.02..0.55. For
                // diameter 20 and spacing 2 that is 2/47, about 0.043, so dense dabs change size
                // gradually. Spacing 0 from startBranch and endBranch counts as 1.
                final float sizeRef = Math.max(1, diameter);
                final float speedRef = Math.max(1, spacing);
                final float dynamicRange = Math.max(1, sizeRef * 2.25f);
                final float speedRatio = speedRef / (speedRef + dynamicRange);
                final float targetSize = Utils.clampFloat(speedRatio, 0.020f, 0.550f);
                if (prevDiameter < 0) {
                    prevDiameter = diameter;
                    drawSize = diameter;
                } else {
                    drawSize = MenuUtils.mapValue(diameter, prevDiameter, targetSize, prevDiameter);
                    prevDiameter = drawSize;
                }
                if (sizeJitter > 0)
                    drawSize = drawSize * (1 - (sizeRand * (float) sizeJitter / 100f));
                // Without antialiasing, dabs of 1 px or less are drawn as one whole pixel whose
                // alpha stands in for coverage.
                final boolean integerMode = !paint.isAntiAlias() && drawSize <= 1;
                if (scatter > 0) {
                    // Half the scattered radius, times a Gaussian clamped to ±3. For diameter 20
                    // at 100% scatter that is 5 px, so offsets reach up to 15 px.
                    final float maxOffset = ((diameter / 2f) * (float) scatter / 100f) * 0.50f;
                    drawX = x + randX * maxOffset;
                    drawY = y + randY * maxOffset;
                } else {
                    drawY = y;
                }
                if (alpha <= 0) {
                    if (prevSideDiameter < 0) {
                        prevSideDiameter = Math.max(0, alpha);
                        return;
                    }
                } else {
                    final float alphaRef = Math.max(1, spacing);
                    final float alphaRatio = alphaRef / (alphaRef + dynamicRange);
                    final float alphaSmoothing = Utils.clampFloat(alphaRatio, 0.030f, 0.650f);
                    if (prevSideDiameter < 0) {
                        prevSideDiameter = alpha;
                        drawAlpha = alpha;
                    } else {
                        drawAlpha = MenuUtils.mapValue(alpha, prevSideDiameter, alphaSmoothing, prevSideDiameter);
                        prevSideDiameter = drawAlpha;
                    }
                    int dabAlpha = Math.round(drawAlpha);
                    if (opacityJitter > 0)
                        dabAlpha = (int) ((1 - (alphaRand * (float) opacityJitter / 100f)) * dabAlpha);
                    // Alpha is kept at 5 or above here so faint dabs still leave a mark before
                    // integer mode scales it.
                    dabAlpha = Utils.clampInt(dabAlpha, 5, 255);
                    if (integerMode) {
                        // Scales alpha by the covered area. For example, size 0.5 gives 0.25
                        // coverage, so 200 becomes 50, and the result can drop to 0.
                        dabAlpha = Math.round((float) dabAlpha * (drawSize * drawSize));
                    }
                    // In angle mode 2 a dab without a direction is skipped and not counted.
                    if (dabAlpha <= 0 || (!integerMode && angleMode == 2 && Float.isNaN(angle))) return;
                    dabCount++;
                    // angle mode 2 follows the stroke direction
                    float drawAngle = angleMode == 2 ? (float) Math.toDegrees(angle) + this.angle : this.angle;
                    // Adds a uniform offset of up to ±angleJitter degrees.
                    if (angleJitter > 0) drawAngle += (angleRand * 2f - 1f) * (float) angleJitter;
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (blur > 0 && !integerMode) {
                        try {
                            if (!bitmapAllocFailed) {
                                // The cache is drawn at the full base diameter and scaled down for
                                // each dab, so one image serves every eased or jittered size.
                                final float drawDiameter = Math.max(1, scaleSize ? size / scale : size);
                                // Example: diameter 40 at 50% blur gives a blur radius of 7 and a
                                // needed size of ceil(40 + 28 + 4) = 72 px, which leaves room for
                                // the blur halo.
                                final float blurRadius = Math.max(0.5f, drawDiameter * (float) blur / 100f * 0.35f);
                                final int neededSize = Math.max(3, (int) Math.ceil(drawDiameter + blurRadius * 4f + 4f));
                                // The cache is rebuilt when missing, too small, or more than twice
                                // the needed size.
                                boolean needCache = cacheBitmap == null || neededSize > cacheSize || neededSize < cacheSize * 0.50f;
                                if (needCache) {
                                    releaseCache();
                                    Bitmap reuse = null;
                                    synchronized (Brush.class) {
                                        if (sharedCache != null) {
                                            if (sharedCache.isRecycled()) {
                                                sharedCache = null;
                                            } else {
                                                final int minSize = Math.min(sharedCache.getWidth(), sharedCache.getHeight());
                                                // A shared bitmap is taken only if its smaller side
                                                // is between the needed size and twice that.
                                                if (minSize >= neededSize && neededSize >= minSize * 0.50f) {
                                                    reuse = sharedCache;
                                                    sharedCache = null;
                                                }
                                            }
                                        }
                                    }
                                    cacheBitmap = reuse;
                                    if (cacheBitmap != null) {
                                        cacheCanvas = new Canvas(cacheBitmap);
                                        cacheSize = Math.min(cacheBitmap.getWidth(), cacheBitmap.getHeight());
                                    } else {
                                        // New caches get 25% headroom, so 72 becomes 90, and
                                        // slightly larger diameters can reuse them.
                                        final int allocSize = Math.max(3, (int) Math.ceil(neededSize * 1.25f));
                                        cacheSize = allocSize;
                                        cacheBitmap = Bitmap.createBitmap(allocSize, allocSize, Bitmap.Config.ARGB_8888);
                                        cacheCanvas = new Canvas(cacheBitmap);
                                    }
                                }
                                // The cache holds an opaque color; each dab's alpha comes from
                                // paint.setAlpha when the bitmap is drawn.
                                final int opaqueColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
                                if (needCache || cacheScale != drawDiameter || cachedBlur != blur || cachedShape != shapeType || cachedColor != opaqueColor || lastAntiAlias != paint.isAntiAlias()) {
                                    cacheBitmap.eraseColor(Color.TRANSPARENT);
                                    cachePaint.reset();
                                    cachePaint.setAntiAlias(paint.isAntiAlias());
                                    cachePaint.setFilterBitmap(paint.isAntiAlias());
                                    cachePaint.setStyle(Paint.Style.FILL);
                                    cachePaint.setColor(opaqueColor);
                                    cachePaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
                                    buildShape(shapeType, dabPath, dabRect, drawDiameter);
                                    transformMatrix.reset();
                                    transformMatrix.postTranslate(cacheSize / 2f, cacheSize / 2f);
                                    dabPath.transform(transformMatrix);
                                    cacheCanvas.drawPath(dabPath, cachePaint);
                                    cachePaint.setMaskFilter(null);
                                    cacheScale = drawDiameter;
                                    cachedBlur = blur;
                                    cachedShape = shapeType;
                                    cachedColor = opaqueColor;
                                    lastAntiAlias = paint.isAntiAlias();
                                }
                                paint.setAlpha(dabAlpha);
                                paint.setFilterBitmap(paint.isAntiAlias());
                                final float scaleRatio = drawSize / cacheScale;
                                transformMatrix.reset();
                                // Moves the cache center to the origin, scales it to drawSize,
                                // rotates it, then moves it to the dab position, in that order.
                                transformMatrix.postTranslate(-cacheSize / 2f, -cacheSize / 2f);
                                transformMatrix.postScale(scaleRatio, scaleRatio);
                                transformMatrix.postRotate(drawAngle);
                                transformMatrix.postTranslate(drawX, drawY);
                                boolean clearDabFilter = false;
                                if (!paint.isFilterBitmap() && dabAlpha < 255) {
                                    paint.setColorFilter(identityColorFilter);
                                    clearDabFilter = true;
                                }
                                try {
                                    canvas.drawBitmapMatrix(cacheBitmap, transformMatrix, paint);
                                } finally {
                                    // The identity filter is attached only for this one draw;
                                    // removing it in finally keeps it off later dabs even if the
                                    // draw throws.
                                    if (clearDabFilter) {
                                        paint.setColorFilter(null);
                                    }
                                }
                                return;
                            }
                        } catch (OutOfMemoryError | Exception error) {
                            bitmapAllocFailed = true;
                            cacheBitmap = null;
                            cacheCanvas = null;
                            cacheSize = 0;
                            Logger.error(error);
                        }

                        // fallback without bitmap cache: stack shrinking rings to fake the blur
                        final int rings = BrushTip.computeDiameter(drawSize, dabAlpha, blur);
                        final float softness = 0.95f * (float) blur / 100f;
                        final float targetAlpha = (float) dabAlpha / 255f * 0.96f;
                        float current = 0;
                        for (int i = 0; i < rings; i++) {
                            final float gradient = rings <= 1 ? 1 : i / (float) (rings - 1);
                            final float localAlpha = (0.65f + 0.35f * ((i + 0.35f) / rings)) * (((i + 0.35f) / rings) * targetAlpha);
                            // current holds the coverage built up so far. rawAlpha is the alpha
                            // this ring must add to reach localAlpha. Example: current 0.2 and
                            // target 0.4 give 0.25, which is 64/255, and current becomes 1 - 0.8 *
                            // 0.749, about 0.40.
                            final float need = 1 - current;
                            if (need <= 0.0001f) break;
                            final float rawAlpha = (localAlpha - current) / need;
                            if (rawAlpha <= 0) continue;
                            final int localDabAlpha = Utils.clampInt(Math.round(rawAlpha * 255f), 5, 255);
                            // The last ring shrinks by the softness. For example, 100% blur brings
                            // it to 5% of the dab size.
                            final float localSize = drawSize * (1 - gradient * softness);
                            final float integerSize = paint.isAntiAlias() ? localSize : Math.max(1, localSize);
                            paint.setAlpha(localDabAlpha);
                            paint.setStrokeWidth(integerSize);
                            buildShape(shapeType, dabPath, dabRect, integerSize);
                            transformMatrix.reset();
                            transformMatrix.postRotate(drawAngle);
                            transformMatrix.postTranslate(drawX, drawY);
                            dabPath.transform(transformMatrix);
                            canvas.drawPath(dabPath, paint);
                            current = 1 - ((1 - current) * (1 - localDabAlpha / 255f));
                        }
                        return;
                    }
                    paint.setAlpha(dabAlpha);
                    if (integerMode) {
                        // Snaps the dab to the pixel grid as a 1x1 rect.
                        final float ix = (float) Math.floor(drawX);
                        final float iy = (float) Math.floor(drawY);
                        dabRect.set(ix, iy, ix + 1f, iy + 1f);
                        canvas.drawRect(dabRect, paint);
                    } else {
                        paint.setStrokeWidth(drawSize);
                        buildShape(shapeType, dabPath, dabRect, drawSize);
                        transformMatrix.reset();
                        transformMatrix.postRotate(drawAngle);
                        transformMatrix.postTranslate(drawX, drawY);
                        dabPath.transform(transformMatrix);
                        canvas.drawPath(dabPath, paint);
                    }
                }
            }
        }
    }

    /**
     * Walks from start to end and stamps dabs every computeSpacing(size) px, interpolating size
     * and alpha from the last reached values toward the end values. A zero-length segment returns
     * at once and leaves the carry unchanged.
     */
    public final void drawSegment(float startX, float startY, float endX, float endY, float sizeEnd, float alphaEnd) {
        final float dx = endX - startX;
        final float dy = endY - startY;
        final float distance = (float) Math.sqrt(dy * dy + dx * dx);
        if (distance <= 0) return;

        if (plainBlend) {
            if (canvas != null) {
                final int drawAlpha = Color.alpha(color);
                paint.setAlpha(drawAlpha);
                paint.setStrokeWidth(sizeEnd);
                // The round cap joins segments seamlessly. On older devices the line keeps the
                // paint's default butt cap, so circles at both ends round them off.
                if (hardwareCache) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    canvas.drawLine(startX, startY, endX, endY, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    canvas.drawLine(startX, startY, endX, endY, paint);
                    final float capRadius = sizeEnd / 2f;
                    canvas.drawCircle(startX, startY, capRadius, paint);
                    canvas.drawCircle(endX, endY, capRadius, paint);
                }
            }
            return;
        }

        final float sizeStart = currentSize;
        float alphaStart = lastAlpha;
        if (alphaStart < 0) alphaStart = alphaEnd;
        float drawAngle = 0f;
        if (angleMode == 2) {
            final float targetAngle = (float) Math.atan2(dy, dx);
            if (Float.isNaN(lastAngle)) lastAngle = targetAngle;
            // Wraps the turn into -pi..pi so the angle takes the short way. Example: from 170 to
            // -170 degrees the difference of -340 becomes +20, and the angle moves 10% of that, 2
            // degrees.
            float wrapped = (targetAngle - lastAngle) % ((float) Math.PI * 2f);
            if (wrapped > Math.PI) wrapped -= (float) Math.PI * 2f;
            else if (wrapped < -Math.PI) wrapped += (float) Math.PI * 2f;
            lastAngle = lastAngle + wrapped * 0.10f;
            drawAngle = lastAngle;
        }

        float used = spacingCarry;
        boolean drawnAny = false;
        // Example: carry 3, distance 10, spacing 4 puts dabs at 3 and 7; used ends at 11, so 1 px
        // carries over to the next segment.
        while (used <= distance) {
            final float t = used / distance;
            final float drawSize = MenuUtils.mapValue(sizeEnd, sizeStart, t, sizeStart);
            final float drawAlpha = MenuUtils.mapValue(alphaEnd, alphaStart, t, alphaStart);
            final float drawSpacing = computeSpacing(drawSize);
            drawDab(startX + dx * t, startY + dy * t, drawSize, drawAngle, drawAlpha, drawSpacing);
            used += drawSpacing;
            drawnAny = true;
        }
        spacingCarry = used - distance;
        // Start values move only when a dab was placed, so a run of short segments keeps easing
        // from the last drawn dab.
        if (drawnAny) {
            currentSize = sizeEnd;
            lastAlpha = alphaEnd;
        }
    }

    /**
     * Finishes the branch at the given point and releases the cache. With stabilizing, it takes
     * one more smoothing step toward the point. With catch-up it keeps stepping until the pen is
     * within 5 px or 30 steps have run, then snaps every position onto the point.
     */
    public final void endBranch(float x, float y) {
        final long t1 = System.nanoTime();
        float distance = 0;
        int catchUpSteps = 0;
        if (smoothing) {
            smoothSegment(x, y, currentSize, lastAlpha);
            float remX = x - startX;
            float remY = y - startY;
            distance = (float) Math.sqrt(remY * remY + remX * remX);
            if (catchUp) {
                while (distance > 5 && catchUpSteps < 30) {
                    smoothSegment(x, y, currentSize, lastAlpha);
                    catchUpSteps++;
                    remX = x - startX;
                    remY = y - startY;
                    distance = (float) Math.sqrt(remY * remY + remX * remX);
                }
                startX = x;
                startY = y;
                lastX = x;
                lastY = y;
            }
        } else {
            // Without stabilizing, this covers the gap from the last drawn point; if addPoint
            // already reached this point, the zero distance draws nothing.
            drawSegment(lastX, lastY, x, y, currentSize, lastAlpha);
        }
        // A branch with no counted dabs in angle mode 2 still gets one dot. Easing is reset first,
        // so the dot is drawn at the full size and color alpha.
        if (angleMode == 2 && dabCount == 0) {
            float dotSize = size;
            if (scaleSize) dotSize /= scale;
            prevDiameter = -1;
            prevSideDiameter = -1;
            drawDab(x, y, dotSize, 0, Color.alpha(color), 0);
        }
        elapsedNanos += (System.nanoTime() - t1);
        if (AppSettings.isDebug()) {
            Logger.log("Branch finished: " + catchUpSteps + " steps added, Last delta: " + Math.round(distance) + "px");
        }
        if (AppSettings.isDebug() && AppSettings.isDecodeAfterDrawEnabled()) {
            // Normalizes each debug point into 0..1 within the branch's bounding box and logs them
            // as a ready-to-paste array.
            RectF enclosingRect = new RectF(debugPoints.get(0).x, debugPoints.get(0).y, debugPoints.get(0).x, debugPoints.get(0).y);
            for (TouchPoint point : debugPoints) enclosingRect.union(point.x, point.y);
            Logger.log("Branch enclosing rect: " + enclosingRect);
            Logger.log("Branch dimensions: " + (int) enclosingRect.width() + "x" + (int) enclosingRect.height());
            for (TouchPoint point : debugPoints) {
                point.x = Utils.mapRange(point.x, enclosingRect.left, enclosingRect.right, 0, 1);
                point.y = Utils.mapRange(point.y, enclosingRect.top, enclosingRect.bottom, 0, 1);
            }
            StringBuilder pointStr = new StringBuilder();
            pointStr.append("Branch decode: \n").append("   final Point[] POINTS = {         //")
                    .append("(Dimensions: ").append((int) enclosingRect.width())
                    .append(" x ").append((int) enclosingRect.height()).append(")\n");
            for (TouchPoint point : debugPoints)
                pointStr.append(String.format(Locale.US, "         new Point(%.3ff, %.3ff),%n", point.x, point.y));
            pointStr.append("};\n");
            Logger.log(pointStr.toString());
        }
        releaseCache();
    }
}
