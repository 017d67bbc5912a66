/*
 * Builds one particle for a physics view. Particle 0 is the core, fixed at the center with radius
 * 10% of the shorter side. Each later particle goes on one of three rings around the core, with a
 * jittered position and a tangential velocity derived from the core's mass. Each one also renders
 * the launcher icon into a circle-cropped bitmap, recolored to a random hue unless it is the core,
 * plus a separate radial shading bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Random;

public final class Sparkle {

    public final float mass; //Used to derive the orbital speed of the other particles
    public final Bitmap glowBitmap;
    public final Bitmap compositeBitmap;
    public final Paint paint;

    public final PointF anchor;
    public final PointF velocity;
    public float radius, offsetX, offsetY;

    public final boolean isCore;
    public final PhysicsDrawView host;


    public Sparkle(PhysicsDrawView host, int num) {
        this.host = host;
        this.paint = new Paint();

        Paint starPaint = this.paint;
        starPaint.setStyle(Paint.Style.STROKE);
        starPaint.setStrokeWidth(Utils.dp(1) / 2.0F);

        int hostWidth = host.getWidth();
        ArrayList<Sparkle> hostParticles = host.particles;
        Random random = host.random;
        int size = Math.min(hostWidth, host.getHeight());
        boolean isCore = num == 0;
        this.isCore = isCore;
        float revolution = random.nextFloat() * 360.0F; //Random hue applied to the icon of non-core particles
        starPaint.setColor(Color.WHITE);
        starPaint.setAlpha(20);

        float newRadius;
        if(isCore) {
            newRadius = size * 0.1F;
            this.radius = newRadius;
        } else {
            // A non-core radius is 2 to 3% of the shorter side, e.g. 20 to 30 px for a 1000 px
            // view, before the dp(10) minimum below.
            float baseRadius = 0.02F + (random.nextFloat() * 0.01F);
            newRadius = baseRadius * size;
            this.radius = newRadius;
        }
        if(newRadius < Utils.dp(10)) { //Ensure a minimum size (don't allow becoming too small)
            newRadius = Utils.dp(10);
            this.radius = newRadius;
        }
        // Mass is radius cubed: a radius of 20 gives 8000.
        this.mass = newRadius * newRadius * newRadius;

        //Randomly generate each particle's starting position and orbiting speed
        float centerW = host.getWidth() / 2.0F;
        float centerH = host.getHeight() / 2.0F;

        if(isCore) { //Core particle sits in the center without moving
            this.anchor = new PointF(centerW, centerH);
            this.velocity = new PointF(0.0F, 0.0F); //(0|0) means no movement
        } else { //Other particles orbit the core with slightly randomized speeds
            // The core must already be at index 0 of the host's list before any particle with num
            // greater than 0 is built.
            Sparkle sun = hostParticles.get(0);
            // Particles cycle over three rings by number: num 1, 4, 7 go on ring 0, num 2, 5, 8 on
            // ring 1, and num 3, 6, 9 on ring 2.
            int orbit = (num - 1) % 3;
            float circleCollisionDist = 0.08F * size;
            float preventCollision = circleCollisionDist + (sun.radius + newRadius) + Utils.dp(8);
            float maxOrbit = (size * 0.48F) - newRadius;
            // If the view is too small, maxOrbit is raised to the minimum orbit; band then becomes
            // 0 and all three rings collapse onto preventCollision.
            if (maxOrbit < preventCollision) {
                maxOrbit = preventCollision;
            }

            float band = (maxOrbit - preventCollision) / 2.0F;
            // With size 1000, core radius 100, particle radius 25 and dp(8) as 24,
            // preventCollision is 229 and maxOrbit is 455. band is 113, so the rings sit at 229,
            // 342 and 455.
            float orbitalRadius = preventCollision + (band * orbit);

            float orbitStep = Math.max(Utils.dp(8), band * 0.35F);
            // The jitter moves the orbit up to half of orbitStep either way; it is then clamped
            // back into [preventCollision, maxOrbit].
            orbitalRadius += (random.nextFloat() - 0.5F) * orbitStep;
            if(orbitalRadius < preventCollision) {
                orbitalRadius = preventCollision;
            }
            if(orbitalRadius > maxOrbit) {
                orbitalRadius = maxOrbit;
            }

            int ringIndex = (num - 1) / 3;
            int spawnPhase = 21 - orbit;
            int sliceCount = Math.max(1, spawnPhase / 3);
            // Ring 0 splits the circle into 7 slots (21/3), and rings 1 and 2 into 6 (20/3 and
            // 19/3 truncate). For example, num 4 takes slot 1 of ring 0 at 2π/7. Rings are also
            // offset by 0.37 rad each, and the jitter adds up to ±0.175 rad.
            float orbitOffset = (orbit * 0.37F) + ((float) (6.283185307179586D * ringIndex / sliceCount));
            float angleJitter = (random.nextFloat() - 0.5F) * 0.35F;
            float angle = orbitOffset + angleJitter;
            double angleD = angle;
            this.anchor = new PointF(centerW + (((float) Math.cos(angle)) * orbitalRadius), centerH + (((float) Math.sin(angle)) * orbitalRadius));

            // This takes the circular-orbit form sqrt(GM/r), using G = 32 and the core's mass, and
            // then scales it by a random factor from 0.92 to 1.08.
            float baseSpeed = (float) Math.sqrt((sun.mass * 32.0F) / orbitalRadius);
            float speed = baseSpeed * (0.92F + (random.nextFloat() * 0.16F));
            // (-sin, cos) is perpendicular to the radius vector, so the velocity starts tangent to
            // the orbit.
            this.velocity = new PointF(-(speed * ((float) Math.sin(angleD))), speed * ((float) Math.cos(angle)));
        }

        //Render the launcher icon into a square bitmap
        Bitmap coreRaw = Bitmap.createBitmap((int) this.radius * 2, (int) this.radius * 2, Bitmap.Config.ARGB_8888);
        Drawable icon = host.getContext().getResources().getDrawable(R.mipmap.ic_launcher);
        Canvas c = new Canvas(coreRaw);
        icon.setBounds(0, 0, (int) this.radius * 2, (int) this.radius * 2);
        icon.draw(c);

        if(!isCore) {
            //Recolor the icon with the random hue
            int rx = coreRaw.getWidth() * coreRaw.getHeight();
            int[] pix = new int[rx];
            float[] hsv = new float[3];
            coreRaw.getPixels(pix, 0, coreRaw.getWidth(), 0, 0, coreRaw.getWidth(), coreRaw.getHeight());
            for (int ix = 0; ix < rx; ix++) {
                int alpha = Color.alpha(pix[ix]);
                // Fully transparent pixels are skipped so the outline stays clear; for the rest,
                // alpha is kept and only the hue is replaced.
                if (alpha != 0) {
                    Color.colorToHSV(pix[ix], hsv);
                    hsv[0] = revolution;
                    pix[ix] = Color.HSVToColor(alpha, hsv);
                }
            }
            coreRaw.setPixels(pix, 0, coreRaw.getWidth(), 0, 0, coreRaw.getWidth(), coreRaw.getHeight());
        }
        //Round mask (solid white circle)
        Bitmap glow = Bitmap.createBitmap((int) this.radius * 2, (int) this.radius * 2, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(glow);
        Paint solidWhite = new Paint();
        solidWhite.setColor(Color.WHITE);
        solidWhite.setAntiAlias(true);
        maskCanvas.drawCircle((float)(int) this.radius, (float)(int) this.radius, (float)(int) this.radius, solidWhite);


        //Radial-gradient shading layer
        Bitmap glowLayer = Bitmap.createBitmap((int) this.radius * 2, (int) this.radius * 2, Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(glowLayer);
        Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Transparent out to 40% of the radius, then darkening to alpha 190 at the rim.
        gradientPaint.setShader(new RadialGradient((float) (int) this.radius, (float) (int) this.radius, (float) (int) this.radius,
                new int[]{Color.argb(0, 0, 0, 0), Color.argb(0, 0, 0, 0), Color.argb(190, 0, 0, 0)},
                new float[]{0.0F, 0.4F, 1.0F},
                Shader.TileMode.CLAMP));
        drawCanvas.drawCircle((float) (int) this.radius, (float) (int) this.radius, (float) (int) this.radius, gradientPaint);
        gradientPaint.setShader(null); //Reset shader
        this.glowBitmap = glowLayer;

        //Composite the icon, cut to the round mask
        Bitmap compositeBitmap = Bitmap.createBitmap(glow.getWidth(), glow.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(compositeBitmap);
        Paint paintDst = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintDst.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        float scale = 1.1F;
        canvas.save();
        // The icon is drawn 1.1x about the center, so its outer edge spills past the bitmap and is
        // cropped.
        canvas.scale(scale, scale, (float) glow.getWidth() / 2.0F, (float) glow.getHeight() / 2.0F);
        canvas.drawBitmap(coreRaw, 0.0F, 0.0F, null);
        canvas.restore();
        // DST_IN keeps the icon only where the white disk is opaque, leaving a round cutout.
        canvas.drawBitmap(glow, 0.0F, 0.0F, paintDst);
        paintDst.setXfermode(null);
        this.compositeBitmap = compositeBitmap;
    }

}
