/*
 * Animated full-screen scene redrawn every frame: a drifting star field, a clock and a label
 * shifted by spring entities, and sparkle particles simulated with softened pairwise forces,
 * collisions and a circular boundary. onSizeChanged rebuilds stars, springs and particles for the
 * new size. onDraw advances the simulation by a clamped step, draws everything and invalidates
 * itself, so frames keep coming. Touch only records how many pointers are down, which flips the
 * particle force from attraction to repulsion, and collisions request throttled haptic ticks
 * through vibrate.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.screens.EasterEggScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public final class PhysicsDrawView extends View {
	// Arrays
	public final ArrayList<Sparkle> particles = new ArrayList<>();
	public final ArrayList<Particle2> stars = new ArrayList<>();
	public final Paint paint = new Paint();
	public final Random random = new Random();

	// Time tracking
	public long lastFrame = 0;
	/**
	 * Zero means no star frame yet, so the next onDraw measures a zero step and the stars do not
	 * move.
	 */
	public long lastStarTime = 0;
	public long startTime = System.currentTimeMillis();
	public long lastHapticTime = 0;
	/**
	 * Once set this stays true for the view's life, and vibrate returns at once.
	 */
	public boolean hapticDisabled = false;

	// Touch
	public int pointerCount = 0;

	// Entities
	public final Particle leftSpring = new Particle(this);
	/**
	 * leftSpring offsets the pinned particle, rightSpring the clock text and topSpring the label
	 * text, each through interpX and interpY.
	 */
	public final Particle rightSpring = new Particle(this);
	public final Particle topSpring = new Particle(this);
	/**
	 * Its time field holds when the clock string was last rebuilt; its paint is created on the
	 * first draw.
	 */
	public final TimeLabel timeLabel = new TimeLabel(this);
	/**
	 * Its target holds the label Paint once onDraw creates it, and its owner is cast back to this
	 * view.
	 */
	public final ToolSetting watermark = new ToolSetting(this);

	public PhysicsDrawView(final EasterEggScreen activity) {
		super(activity);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent e) {
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_MOVE:
			default:
				this.pointerCount = e.getPointerCount();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// getPointerCount still counts the pointer being lifted, so with two fingers down
				// and one lifting the count becomes 1.
				this.pointerCount = e.getPointerCount() - 1;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				this.pointerCount = 0;
				break;
		}

		// Don't let pointerCount go negative.
		if (this.pointerCount < 0) {
			this.pointerCount = 0;
		}
		// Consuming every event keeps the following move and up events coming to this view.
		return true;
	}

	@Override
	public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// resetParticles runs last because it invalidates, so the first frame sees the new stars
		// and springs too.
		this.resetBackground();
		this.resetSprings();
		this.resetParticles();
	}

	private void resetBackground() {
		this.stars.clear();

		if (this.getWidth() <= 0 || this.getHeight() <= 0) {
			return;
		}

		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setAntiAlias(false);

		// Star count scales with area, clamped to 180..900: 1080x1920 gives 2073600 / 3000 = 691,
		// while 400x600 gives 80 and is raised to 180.
		int amount = this.getWidth() * this.getHeight() / 3000;
		if (amount < 180) {
			amount = 180;
		}
		if (amount > 900) {
			amount = 900;
		}

		for (int i = 0; i < amount; i++) {
			this.stars.add(new Particle2(this));
		}
		this.lastStarTime = 0;
		this.startTime = System.currentTimeMillis();
	}

	private void resetSprings() {
		this.leftSpring.reset();
		this.rightSpring.reset();
		this.topSpring.reset();
	}

	private void resetParticles() {
		this.particles.clear();
		if (this.getWidth() <= 0 || this.getHeight() <= 0) {
			return;
		}

		for (int i = 0; i < 20; i++) {
			this.particles.add(new Sparkle(this, i));
		}
		// Zero makes the next onDraw only place the anchors, so the first step after a reset never
		// integrates over a stale interval.
		this.lastFrame = 0;
		this.invalidate();
	}

	/**
	 * Applies the pairwise forces between particles, integrates velocity and
	 * position, and resolves particle and boundary collisions.
	 *
	 * @param dt The clamped time step in seconds.
	 */
	private void gravity(final float dt) {
		final int count = this.particles.size();
		if (count == 0) {
			return;
		}
		final float w = this.getWidth();
		final float h = this.getHeight();
		final float cx = w / 2f;
		final float cy = h / 2f;

		// Particles attract each other and repel while the screen is touched
		final float repulsionBase = this.pointerCount > 0 ? -32.0f : 32.0f;
		final float spacingMultiplier = 2.2f;

		// --- PASS 1: Calculate Inter-particle Forces ---
		for (int i = 0; i < count; i++) {
			final Sparkle pi = this.particles.get(i);
			// Offsets accumulate this step's forces, so they must be cleared before the pair loop
			// adds into them.
			pi.offsetY = 0;
			pi.offsetX = 0;
		}

		for (int i = 0; i < count - 1; i++) {
			final Sparkle pi = this.particles.get(i);
			for (int j = i + 1; j < count; j++) {
				final Sparkle pj = this.particles.get(j);
				final PointF p1 = pi.anchor;
				final PointF p2 = pj.anchor;

				final boolean c1 = pi.isCore;
				final boolean c2 = pj.isCore;

				float dx = p2.x - p1.x;
				float dy = p2.y - p1.y;
				float distSq = dx * dx + dy * dy;
				// Clamping to one square pixel keeps dist nonzero for the dx / dist division
				// below.
				if (distSq < 1.0f) {
					distSq = 1.0f;
				}

				final float sumRadii = pi.radius + pj.radius;
				final float dist = (float) Math.sqrt(distSq);
				// Adding a quarter of the squared summed radii keeps the force finite at contact:
				// radii 10 and 10 at distance 0 give softenedSq 100 and a denominator of 1000.
				final float softenedSq = sumRadii * sumRadii * 0.25f + distSq;
				final float distCubedSoftened = softenedSq * (float) Math.sqrt(softenedSq);

				// Pairs with a core particle act at full strength and others at 5 percent; core
				// particles never take an offset, so nothing pushes them.
				float rScale = (c1 || c2) ? 1.0f : 0.05f;
				// dx points from pi to pj, so a positive magnitude pulls the pair together and the
				// negative one used while touched pushes them apart.
				float forceMag = (repulsionBase * rScale) / distCubedSoftened;

				if (!c1) {
					pi.offsetX += dx * forceMag * pj.mass;
					pi.offsetY += dy * forceMag * pj.mass;
				}
				if (!c2) {
					pj.offsetX -= dx * forceMag * pi.mass;
					pj.offsetY -= dy * forceMag * pi.mass;
				}

				final float collDist = sumRadii * spacingMultiplier;
				if (dist < collDist) {
					float rx = dx / dist;
					float ry = dy / dist;
					// The push grows as the gap closes: radii summing to 20 give collDist 44, and
					// at dist 22 the push is (1 - 0.5) * 8 = 4.
					float collForce = (1.0f - (dist / collDist)) * 8.0f;
					if (!c1) {
						pi.offsetX -= rx * collForce;
						pi.offsetY -= ry * collForce;
					}
					if (!c2) {
						pj.offsetX += rx * collForce;
						pj.offsetY += ry * collForce;
					}
				}
			}
		}

		// --- PASS 2: Update Velocity & Position ---
		for (int i = 0; i < count; i++) {
			final Sparkle pi = this.particles.get(i);
			final PointF p = pi.anchor;
			final PointF v = pi.velocity;

			if (pi.isCore) {
				// Core particles sit at the centre plus the left spring offset with no velocity,
				// acting as fixed obstacles.
				p.x = cx + this.leftSpring.interpX;
				p.y = cy + this.leftSpring.interpY;
				v.x = 0;
				v.y = 0;
				pi.offsetY = 0;
				pi.offsetX = 0;
			} else {
				v.x += pi.offsetX * dt;
				v.y += pi.offsetY * dt;

				v.x *= 1.0f;
				v.y *= 1.0f;

				// The speed cap scales with the smaller side: 1296 px per second on a 1080 px wide
				// view.
				final float currentMaxVel = 1.2f * Math.min(w, h);

				final float speedSq = v.x * v.x + v.y * v.y;
				if (speedSq > currentMaxVel * currentMaxVel) {
					final float ratio = currentMaxVel / (float) Math.sqrt(speedSq);
					v.x = v.x * ratio;
					v.y = v.y * ratio;
				}

				p.x += v.x * dt;
				p.y += v.y * dt;
			}
		}

		// --- PASS 3: Resolve Collisions (Inter-particle solid body resolution) ---
		for (int i = 0; i < count - 1; i++) {
			final Sparkle pi = this.particles.get(i);
			for (int j = i + 1; j < count; j++) {
				final Sparkle pj = this.particles.get(j);

				final PointF p1 = pi.anchor;
				final PointF p2 = pj.anchor;

				float dx = p2.x - p1.x;
				float dy = p2.y - p1.y;
				float distSq = dx * dx + dy * dy;
				float minDist = pi.radius + pj.radius;

				if (distSq >= minDist * minDist) {
					continue;
				}

				float dist = (float) Math.sqrt(distSq);
				float nx, ny;
				if (dist > 0.001f) {
					nx = dx / dist;
					ny = dy / dist;
				} else {
					// Coincident centres have no direction, so a unit x normal is used to separate
					// them.
					dist = minDist;
					nx = 1.0f;
					ny = 0.0f;
				}

				float overlap = minDist - dist;
				boolean c1 = pi.isCore;
				boolean c2 = pj.isCore;

				if (c1 || c2) {
					// Against a core particle only the other one moves, shifted out by the full
					// overlap along the normal pointing away from the core.
					Sparkle target = c1 ? pj : pi;
					float rNx = c1 ? nx : -nx;
					float rNy = c1 ? ny : -ny;

					PointF pTarget = target.anchor;
					pTarget.x += rNx * overlap;
					pTarget.y += rNy * overlap;

					PointF vTarget = target.velocity;
					float vDotN = vTarget.y * rNy + vTarget.x * rNx;
					// A negative dot product means motion toward the core; subtracting twice the
					// normal component mirrors the velocity, and a tick is requested.
					if (!(vDotN >= 0)) {
						vTarget.x -= (1.0f + 1.0f) * vDotN * rNx;
						vTarget.y -= (1.0f + 1.0f) * vDotN * rNy;

						pi.host.vibrate(System.currentTimeMillis());
					}
				} else {
					float invM1 = 1.0f / pi.mass;
					float invM2 = 1.0f / pj.mass;
					float invSum = invM1 + invM2;

					float shiftX = nx * overlap;
					float shiftY = overlap * ny;

					// The correction is split by inverse mass: masses 1 and 3 give shares of 0.75
					// and 0.25, so the lighter particle moves three times as far.
					p1.x -= shiftX * invM1 / invSum;
					p1.y -= shiftY * invM1 / invSum;
					p2.x += shiftX * invM2 / invSum;
					p2.y += shiftY * invM2 / invSum;

					PointF v1 = pi.velocity;
					PointF v2 = pj.velocity;

					float rvx = v2.x - v1.x;
					float rvy = v2.y - v1.y;
					float velAlongNormal = rvy * ny + rvx * nx;

					// Pairs already separating keep their velocities; only their positions were
					// corrected.
					if (velAlongNormal > 0) {
						continue;
					}

					// 2.3 is one plus a restitution of 1.3, so the speed at which the pair
					// separates along the normal becomes 1.3 times the speed at which it closed.
					float jImpulse = velAlongNormal * -2.3f / invSum;

					float ix = nx * jImpulse;
					float iy = jImpulse * ny;

					v1.x -= ix * invM1;
					v1.y -= invM1 * iy;
					v2.x += ix * invM2;
					v2.y += iy * invM2;

					pi.host.vibrate(System.currentTimeMillis());
				}
			}
		}

		// --- PASS 4: Resolve Collisions (Boundary solid body resolution) ---
		for (int i = 0; i < count; i++) {
			final Sparkle pi = this.particles.get(i);

			PhysicsDrawView view = pi.host;
			final PointF p = pi.anchor;

			if (pi.isCore) {
				continue;
			}

			final float centerX = view.getWidth() / 2.0f;
			final float centerY = view.getHeight() / 2.0f;

			float dx = p.x - centerX;
			float dy = p.y - centerY;
			// The boundary circle reaches far past the screen edges: a 1080x1920 view gives 2304
			// minus the particle radius.
			float maxDist = Math.max(view.getWidth(), view.getHeight()) * 1.2f - pi.radius;

			if (maxDist < 1.0f) {
				maxDist = 1.0f;
			}

			float distSq = dy * dy + dx * dx;
			if (distSq > maxDist * maxDist) {
				float dist = (float) Math.sqrt(distSq);

				float nx, ny;
				if (dist > 0.001f) {
					nx = dx / dist;
					ny = dy / dist;
				} else {
					nx = 1.0f;
					ny = 0.0f;
				}

				p.x = centerX + (nx * maxDist);
				p.y = centerY + (maxDist * ny);

				PointF v = pi.velocity;

				float vDotN = v.y * ny + v.x * nx;
				// Only outward motion is reflected: 1.85 removes the outward component and sends
				// 85 percent of it back inward.
				if (vDotN > 0) {
					float bounce = vDotN * 1.85f;
					v.x -= nx * bounce;
					v.y -= bounce * ny;

					view.vibrate(System.currentTimeMillis());
				}
			}
		}
	}

	public final void vibrate(final long currentTime) {
		try {
			if (this.hapticDisabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
					|| !(Boolean) AppSettings.get(AppSettings.hapticKey())) {
				return;
			}
			// Ticks are at least 35 ms apart, so many collisions in one frame produce one tick.
			if (currentTime - this.lastHapticTime < 35L) {
				return;
			}
			// SEGMENT_FREQUENT_TICK needs API 34, hence the early return on older versions; a
			// false result turns haptics off for good.
			if (this.performHapticFeedback(HapticFeedbackConstants.SEGMENT_FREQUENT_TICK)) {
				this.lastHapticTime = currentTime;
			} else {
				this.hapticDisabled = true;
			}
		} catch (final Throwable e) {
			this.hapticDisabled = true;
			Logger.error(e);
		}
	}

	public final void updateAnchors(final long currentTime) {
		// The spring length is 5 percent of the smaller side, for example 54 px on a 1080 px wide
		// view.
		final float springLength = Math.min(this.getWidth(), this.getHeight()) * 0.05f;
		this.leftSpring.update(currentTime, springLength);
		this.rightSpring.update(currentTime, springLength);
		this.topSpring.update(currentTime, springLength);

		if (!this.particles.isEmpty()) {
			// The first particle is pinned to the centre plus the left spring offset with its
			// motion cleared, whatever its isCore flag.
			final Sparkle p = this.particles.get(0);
			p.anchor.x = this.getWidth() / 2.0f + this.leftSpring.interpX;
			p.anchor.y = this.getHeight() / 2.0f + this.leftSpring.interpY;
			p.velocity.x = 0f;
			p.velocity.y = 0f;
			p.offsetX = 0f;
			p.offsetY = 0f;
		}
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (!this.particles.isEmpty()) {
			final long currentTime = System.currentTimeMillis();
			// With no previous frame there is no step to measure, so only the time and the anchors
			// are set.
			if (this.lastFrame == 0) {
				this.lastFrame = currentTime;
				this.updateAnchors(currentTime);
			} else {
				float delta = (currentTime - this.lastFrame) / 1000.0f;
				this.lastFrame = currentTime;
				if (delta <= 0) {
					delta = 0;
				} else if (delta > 0.05f) {
					delta = 0.05f;
				}
				if (delta > 0) {
					this.updateAnchors(currentTime);
					this.gravity(delta);
				}
			}
		}

		canvas.drawColor(Color.BLACK);

		if (!this.stars.isEmpty()) {
			final long currentTime = System.currentTimeMillis();
			if (this.lastStarTime == 0) {
				this.lastStarTime = currentTime;
			}
			float dt = (currentTime - this.lastStarTime) / 1000.0f;
			this.lastStarTime = currentTime;
			if (dt < 0) {
				dt = 0;
			}
			if (dt > 0.05f) {
				dt = 0.05f;
			}

			final double elapsedMillis = currentTime - this.startTime;
			// The drift direction turns a full circle every 300000 ms, and each star moves at its
			// radius in pixels per second.
			final float globalAngle = (float) (elapsedMillis * Math.PI * 2.0 / 300000.0);

			final float driftX = (float) Math.cos(globalAngle);
			final float driftY = (float) Math.sin(globalAngle);

			for (int i = 0; i < this.stars.size(); i++) {
				final Particle2 s = this.stars.get(i);
				final PhysicsDrawView view = s.view;
				s.x += driftX * s.radius * dt;
				s.y += driftY * s.radius * dt;

				final float width = view.getWidth() + 8;
				final float height = view.getHeight() + 8;

				// Stars wrap within a band 4 px past each edge, with a period of width + 8; the
				// loops also absorb steps longer than one period.
				while (s.x < -4) {
					s.x += width;
				}
				while (s.x > view.getWidth() + 4) {
					s.x -= width;
				}
				while (s.y < -4) {
					s.y += height;
				}
				while (s.y > view.getHeight() + 4) {
					s.y -= height;
				}

				final Paint p = view.paint;
				p.setColor(s.color);
				// The star's speed field sets the point's stroke width, and with it the drawn
				// size.
				p.setStrokeWidth(s.speed);
				canvas.drawPoint(s.x, s.y, p);
			}
		}

		final float trX = this.rightSpring.interpX;
		final float trY = this.rightSpring.interpY;
		final View tv = this.timeLabel.view;

		// Refresh the time string at most every 500 ms
		final long currentTime = System.currentTimeMillis();
		// time holds the time of the last refresh here.
		if (currentTime - this.timeLabel.time > 500L) {
			this.timeLabel.time = currentTime;
			final Calendar calendar = Calendar.getInstance();
			final int hour = calendar.get(Calendar.HOUR_OF_DAY);
			final int minute = calendar.get(Calendar.MINUTE);
			final int second = calendar.get(Calendar.SECOND);

			final StringBuilder timeText = new StringBuilder();
			timeText.append(hour < 10 ? MenuUtils.appendNumber(hour, "0") : hour)
					.append(":")
					.append(minute < 10 ? MenuUtils.appendNumber(minute, "0") : minute)
					.append(":")
					.append(second < 10 ? MenuUtils.appendNumber(second, "0") : second);
			this.timeLabel.text = timeText.toString();
		}

		// The clock paint is sized once: it starts at a quarter of the label view's smaller side
		// and shrinks by 2 until the current string fits 90 percent of that view's width, always
		// shrinking at least once.
		if (this.timeLabel.paint == null) {
			this.timeLabel.paint = new Paint();
			this.timeLabel.paint.setTextSize(Math.min(tv.getHeight(), tv.getWidth()) / 4f);
			this.timeLabel.paint.setColor(Color.rgb(20, 20, 20));
			this.timeLabel.paint.setAntiAlias(true);
			do {
				this.timeLabel.paint.setTextSize(this.timeLabel.paint.getTextSize() - 2);
			} while (this.timeLabel.paint.measureText(this.timeLabel.text)
					> (tv.getWidth() * 0.90f));
		}

		canvas.drawText(this.timeLabel.text,
				tv.getWidth() / 2.0f + trX - (this.timeLabel.paint.measureText(this.timeLabel.text) / 2.0f),
				(tv.getHeight() / 4.0f) + trY, this.timeLabel.paint);

		final float tX = this.topSpring.interpX;
		final float tY = this.topSpring.interpY;
		final PhysicsDrawView view = (PhysicsDrawView) this.watermark.owner;

		Paint watermarkPaint = (Paint) this.watermark.target;
		if (watermarkPaint == null) {
			watermarkPaint = new Paint();
			this.watermark.target = watermarkPaint;
			watermarkPaint.setTextSize(80);
			// Starting from 80, the text size drops by 2 until the label fits half the view width;
			// this is computed once and then reused.
			do {
				watermarkPaint.setTextSize(watermarkPaint.getTextSize() - 2);
			} while (watermarkPaint.measureText("sDraw 10.2")
					> view.getWidth() / 2);
			watermarkPaint.setAntiAlias(true);
			watermarkPaint.setColor(Color.rgb(40, 40, 40));
		}

		canvas.drawText("sDraw 10.2", view.getWidth() / 2.0f + tX
						- (watermarkPaint.measureText("sDraw 10.2") / 2.0f),
				view.getHeight() * 0.8f + tY, watermarkPaint);


		for (int i = 0; i < this.particles.size(); i++) {
			final Sparkle pi = this.particles.get(i);

			final Paint bodyPaint = pi.paint;
			bodyPaint.setAlpha(255);
			// Bitmaps are drawn from anchor minus radius, which centres them on the particle.
			canvas.drawBitmap(pi.compositeBitmap, pi.anchor.x - pi.radius, pi.anchor.y - pi.radius, bodyPaint);

			bodyPaint.setAlpha(255);
			canvas.drawBitmap(pi.glowBitmap, pi.anchor.x - pi.radius,
					pi.anchor.y - pi.radius, bodyPaint);

			bodyPaint.setAlpha(50);
			// Shrinking the radius by half the stroke width keeps a stroke drawn on this circle
			// inside the particle's radius.
			canvas.drawCircle(pi.anchor.x, pi.anchor.y,
					pi.radius - bodyPaint.getStrokeWidth() / 2.0f, bodyPaint);
		}

		// Invalidating at the end of each draw requests the next frame, so the animation keeps
		// running.
		this.invalidate();
	}
}
