/*
 * Moves an offset between random targets that lie inside a disk of radius maxSpeed, drawing from
 * the emitter's shared Random. Each update call measures the time since the current step began.
 * Once 100000 time units have passed, the old target becomes the start and a new target is drawn.
 * Between those points interpX and interpY come from the start, the target and how far the step
 * has run. reset zeroes every field, so the next update starts a fresh step.
 */
package unnamed;

import java.util.Random;

public final class Particle {
   public float interpY;
   public float velocityX;
   public float startY;
   public final PhysicsDrawView emitter;
   public float startX;
   /**
    * Zero means no step has begun yet; update reads it as the signal to set the clock and pick a
    * first target.
    */
   public long lastTime;
   public float interpX;
   public float velocityY;

   public Particle(PhysicsDrawView emitter) {
      this.emitter = emitter;
      this.lastTime = 0L;
   }

   public final void randomizeVelocity(float maxSpeed) {
      Random random = this.emitter.random;
      float angle = random.nextFloat() * (float)Math.PI * 2.0F;
      // The angle is uniform in [0, 2π). Taking the square root of a uniform value for the radius
      // spreads targets evenly over the disk's area instead of bunching them near the centre.
      float speed = (float)Math.sqrt((double)random.nextFloat()) * maxSpeed;
      double angleValue = (double)angle;
      this.velocityX = (float)Math.cos(angleValue) * speed;
      this.velocityY = (float)Math.sin(angleValue) * speed;
   }

   public final void reset() {
      this.interpX = 0.0F;
      this.interpY = 0.0F;
      this.startX = 0.0F;
      this.startY = 0.0F;
      this.velocityX = 0.0F;
      this.velocityY = 0.0F;
      this.lastTime = 0L;
   }

   public final void update(long time, float maxSpeed) {
      // Stays 0 when a step has just rolled over, so progress restarts at 0 from the new start.
      long elapsed = 0L;
      if(this.lastTime == 0L) {
         this.lastTime = time;
         this.randomizeVelocity(maxSpeed);
      }

      long sinceLast = time - this.lastTime;
      if(sinceLast >= 100000L) {
         float targetX = this.velocityX;
         this.interpX = targetX;
         float targetY = this.velocityY;
         this.interpY = targetY;
         this.startX = targetX;
         this.startY = targetY;
         this.lastTime = time;
         this.randomizeVelocity(maxSpeed);
      } else {
         elapsed = sinceLast;
      }

      // Progress is the fraction of the step that has run: 25000 units since the step began gives
      // 0.25.
      float progress = (float)elapsed / 100000.0F;
      float fromX = this.startX;
      this.interpX = MenuUtils.mapValue(this.velocityX, fromX, progress, fromX);
      float fromY = this.startY;
      this.interpY = MenuUtils.mapValue(this.velocityY, fromY, progress, fromY);
   }
}
