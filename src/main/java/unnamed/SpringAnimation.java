/*
 * Damped spring that moves value toward target, advanced by update calls using wall-clock time.
 * lastUpdateTime doubles as the running flag: zero means at rest, and update returns false until
 * setTarget starts the clock. The spring snaps exactly onto the target, and stops, once both the
 * distance and the speed are below their thresholds.
 */
package unnamed;

public final class SpringAnimation
{
	public float value;
	public float velocity;
	public float target;
	public final float stiffness;
	public final float damping;
	public final float positionThreshold;
	public final float velocityThreshold;
	public long lastUpdateTime = 0;

	public SpringAnimation(float stiffness, float damping, float positionThreshold, float velocityThreshold)
	{
		this.stiffness = stiffness;
		this.damping = damping;
		this.positionThreshold = positionThreshold;
		this.velocityThreshold = velocityThreshold;
		snapTo(0f);
	}

	public final void setTarget(float target)
	{
		this.target = target;
		// The clock starts only from rest, so changing the target mid-motion keeps the current
		// velocity and timing.
		if (lastUpdateTime == 0)
			lastUpdateTime = System.currentTimeMillis();
	}

	public final void snapTo(float value)
	{
		this.value = value;
		this.target = value;
		this.velocity = 0f;
		this.lastUpdateTime = 0;
	}

	public final boolean update()
	{
		if (lastUpdateTime == 0)
			return false;
		long nowMs = System.currentTimeMillis();
		// The step is clamped to between 1 and 50 ms, so a 200 ms gap between frames integrates as
		// only 0.05 s.
		float deltaSeconds = Math.min(0.05f, Math.max(0.001f, (nowMs - lastUpdateTime) / 1000f));
		lastUpdateTime = nowMs;
		float springForce = stiffness * (target - value);
		velocity += springForce * deltaSeconds;
		// With damping 10 and a 0.05 s step, velocity is multiplied by e^-0.5 ≈ 0.61.
		float dampingFactor = (float) Math.exp(-damping * deltaSeconds);
		velocity *= dampingFactor;
		// Velocity is updated before position, so the new velocity moves the value in this same
		// step.
		value += velocity * deltaSeconds;
		
		float positionError = Math.abs(target - value);
		float velocityAbs = Math.abs(velocity);
		if (positionError < positionThreshold && velocityAbs < velocityThreshold)
		{
			value = target;
			velocity = 0f;
			lastUpdateTime = 0;
		}
		// Returns true for every step taken, including the one that settles.
		return true;
	}
}
