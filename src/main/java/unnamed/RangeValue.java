/*
 * Holds a bounded float value with precision, start and end callbacks and animation state fields;
 * the methods clamp the value to its range and format it, using two decimals when the range spans
 * 2 or less.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Locale;

public final class RangeValue {

    public final OverlayRenderer host;
    public Bitmap bitmap = null;
    public final int precision;
    public float currentValue;
    public final float minValue;
    public float maxValue;
    public final Runnable onStart;
    public final Runnable onEnd;
    public boolean animated;
    public Thread thread = null;
    public boolean busy;
    public float startValue = 0;
    public float endValue = 0;
    public float progressValue = 0;
    public boolean cancelled = false;

    public RangeValue(OverlayRenderer host, int precision, float currentValue,
                      float minValue, float maxValue, Runnable onStart,
                      Runnable onEnd, boolean animated) {
        this.host = host;
        busy = false;

        this.precision = precision;
        this.currentValue = currentValue;
        this.minValue = minValue;
        this.maxValue = maxValue;

        this.onStart = onStart;
        this.onEnd = onEnd;
        this.animated = animated;
    }

    public final float getClampedValue() {
        // Clamps into [minValue, maxValue]; e.g. with 0..100, 150 gives 100, -5 gives 0, 42 stays
        // 42.
        if (currentValue > maxValue) return maxValue;
        return Math.max(currentValue, minValue);
    }


    public final boolean isFractional() {
        // True for a span of 2 or less, or when min, max or current value is not a whole number;
        // e.g. 0..1 is true, 0..10 holding 3.5 is true, 0..10 holding 3 is false.
        if (Math.abs(maxValue - minValue) <= 2) return true;

        if (minValue != Math.round(minValue)) return true;
        if (maxValue != Math.round(maxValue)) return true;
        if (currentValue != Math.round(currentValue)) return true;
        return false;
    }

    public final String getDisplayText() {
        float value = getClampedValue();

        // Uses only the span test, not the whole-number checks, so 0..10 holding 3.5 displays "4"
        // while 0..1 holding 0.5 displays "0.50".
        if (Math.abs(maxValue - minValue) <= 2 ) {
            return String.format(Locale.US, "%.2f", value);
        } else {
            return String.valueOf(Math.round(value));
        }
    }

}
