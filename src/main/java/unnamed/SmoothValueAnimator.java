/*
 * Moves a value linearly toward 0 or 100 after animateTo, working it out from elapsed uptime
 * whenever getValue is read; subclasses react in onValueChanged.
 */
package unnamed;

import android.os.SystemClock;

public abstract class SmoothValueAnimator {
	public float value = 0f;
	public float duration = 300f;
	public boolean boost = false;
	public boolean animating = false;
	public float startValue = 0f;
	public float targetValue = 0f;
	public long startTime = 0;

	public abstract void onValueChanged();

	public final float getValue() {
		if (this.animating) {
			// The full range takes duration ms, or a third of that when boosting toward 100: with
			// duration 300, a value starting at 0 is 50 after 150 ms, or 100 when boosted.
			float delta = Math.max(0L, SystemClock.uptimeMillis() - this.startTime)
					* 100f * (this.boost && this.targetValue == 100f ? 3f : 1f)
					/ this.duration;
			if (this.targetValue > this.startValue) {
				this.value = Math.min(this.targetValue, this.startValue + delta);
			} else {
				this.value = Math.max(this.targetValue, this.startValue - delta);
			}
			// onValueChanged fires only while the value is still moving, not on the read that
			// reaches the target.
			if (this.value == this.targetValue) {
				this.animating = false;
			} else {
				this.onValueChanged();
			}
		}
		return this.value;
	}

	public final void setDuration(final int duration) {
		// The minimum of 1 keeps the division in getValue defined.
		this.duration = Math.max(1, duration);
	}

	public void animateTo(final boolean target) {
		this.startValue = this.getValue();
		this.targetValue = target ? 100f : 0f;
		this.startTime = SystemClock.uptimeMillis();
		this.animating = this.startValue != this.targetValue;
		this.onValueChanged();
	}
}
