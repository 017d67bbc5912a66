/*
 * A particle with random properties taken from the view's shared Random. x and y lie within the
 * view's current width and height, so if the view has not been laid out yet both are 0. The radius
 * ranges from dp(6) up to just under dp(40), speed is a whole number from 1 to 4, and the colour
 * is an opaque gray with each channel from 10 to 109.
 */
package unnamed;

import android.graphics.Color;

import java.util.Random;

public final class Particle2 {
   public final PhysicsDrawView view;
   public float x;
   public float y;
   public final float radius;
   public final float speed;
   public final int color;

   public Particle2(PhysicsDrawView view) {
      this.view = view;
      Random random = view.random;
      this.x = random.nextFloat() * (float)view.getWidth();
      this.y = random.nextFloat() * (float)view.getHeight();
      float minRadius = (float)Utils.dp(6);
      this.radius = random.nextFloat() * (float)Utils.dp(34) + minRadius;
      this.speed = random.nextInt(4) + 1;
      int gray = random.nextInt(100) + 10;
      this.color = Color.rgb(gray, gray, gray);
   }
}
