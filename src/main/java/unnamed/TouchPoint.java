/*
 * A mutable 2D point in float coordinates that can be filled from MotionEvent positions. The value
 * (-1, -1) marks it as unset, and the no-argument constructor, reset and isUnset all rely on that
 * marker.
 */
package unnamed;

import android.view.MotionEvent;

public final class TouchPoint {
    public float x;
    public float y;

    public TouchPoint() {
        this.x = -1.0f;
        this.y = -1.0f;
    }

    public TouchPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public TouchPoint(TouchPoint touchPoint) {
        this.x = -1.0f;
        this.y = -1.0f;
        this.x = touchPoint.x;
        this.y = touchPoint.y;
    }

    public TouchPoint(MotionEvent motionEvent) {
        this.x = -1.0f;
        this.y = -1.0f;
        this.x = motionEvent.getX();
        this.y = motionEvent.getY();
    }

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean distance; from (0, 0) to (3, 4) it gives sqrt(9 + 16) = 5.
     */
    public final float distanceTo(TouchPoint touchPoint) {
        float abs = Math.abs(touchPoint.x - this.x);
        float abs2 = Math.abs(touchPoint.y - this.y);
        return (float) Math.sqrt((abs2 * abs2) + (abs * abs));
    }

    public final float distanceTo(MotionEvent motionEvent) {
        float abs = Math.abs(motionEvent.getX() - this.x);
        float abs2 = Math.abs(motionEvent.getY() - this.y);
        return (float) Math.sqrt((abs2 * abs2) + (abs * abs));
    }

    public final void reset() {
        this.x = -1.0f;
        this.y = -1.0f;
    }

    /**
     * Uses exact float equality; a null argument gives false.
     */
    public final boolean isSameAs(TouchPoint touchPoint) {
        if (touchPoint == null) {
            return false;
        }
        return touchPoint.x == this.x && touchPoint.y == this.y;
    }

    /**
     * True only when both coordinates are exactly -1, so a real point at (-1, -1) also reads as
     * unset.
     */
    public final boolean isUnset() {
        return this.x == -1.0f && this.y == -1.0f;
    }

    /**
     * Lowers each coordinate on its own: (5, 10).setMin(8, 3) gives (5, 3).
     */
    public final void setMin(float x, float y) {
        if (this.x > x) {
            this.x = x;
        }
        if (this.y > y) {
            this.y = y;
        }
    }

    /**
     * Raises each negative coordinate to 0 one axis at a time and leaves the others unchanged.
     */
    public final void clampToZero() {
        if (this.x < 0.0f) {
            this.x = 0.0f;
        }
        if (this.y < 0.0f) {
            this.y = 0.0f;
        }
    }

    public final void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(TouchPoint touchPoint) {
        this.x = touchPoint.x;
        this.y = touchPoint.y;
    }

    public final void setFrom(MotionEvent motionEvent) {
        this.x = motionEvent.getX();
        this.y = motionEvent.getY();
    }

    @Override
    public final String toString() {
        // Produces text such as "(1.5, 2.0)" from String.valueOf of each float.
        return new StringBuilder(new StringBuilder("(").append(String.valueOf(this.x)).toString()).append(", ").toString() + String.valueOf(this.y) + ")";
    }
}
