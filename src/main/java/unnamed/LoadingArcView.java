/*
 * Draws an indeterminate loading spinner: one accent-colored arc whose leading end turns steadily
 * while its length shrinks and grows, redrawn every frame. Attach records the start time, onDraw
 * derives both angles from the elapsed uptime, and detach clears the start time so a reattached
 * view starts the animation over.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class LoadingArcView extends View {
    public long startTime;
    public Paint arcPaint;
    public RectF arcBounds;

    public LoadingArcView(Context context){
        super(context);
    }

    @Override
    public final void onAttachedToWindow(){
        super.onAttachedToWindow();
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow(){
        startTime = 0;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Both specs are AT_MOST with size Utils.dp(60), and View's default measuring takes the
        // spec size in that mode, so the view is that size square whatever the parent offers.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Utils.dp(60), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Utils.dp(60), MeasureSpec.AT_MOST));
    }

    @Override
    public final void onDraw(Canvas canvas){
        if(arcPaint == null){
            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setColor(MainMenuDialog.accentColor);
        }
        arcPaint.setStrokeWidth(Utils.dp(6));
        if(arcBounds == null)
            arcBounds = new RectF();
        // Inset by twice the stroke width per side so the stroke never touches the view edges.
        arcBounds.set(arcPaint.getStrokeWidth() * 2, arcPaint.getStrokeWidth() * 2, getWidth() - arcPaint.getStrokeWidth() * 2, getHeight() - arcPaint.getStrokeWidth() * 2);
        long newTime = SystemClock.uptimeMillis();
        // Covers a draw before attach or after detach has reset the time to 0.
        if(startTime == 0)
            startTime = newTime;
        long dt = newTime - startTime;
        dt = Math.max(0, dt);
        // tEvolve turns a full 2π every 450ms; tRotate, the sweep, rises by π every 450ms until it
        // reaches 5π/3 at 1500ms.
        double tEvolve = Math.PI * dt / 225;
        double tRotate = Math.PI * dt / 450;
        // after reaching 5*pi/3 the sweep shrinks to pi/18 and grows back, repeating every 29*pi/9
        if(tRotate > 5.235987755982989){
            tRotate -= 5.235987755982989;
            double piNum = 10.122909661567112;
            tRotate = tRotate % piNum;
            if(tRotate < piNum / 2)
                tRotate = 5.235987755982989 - tRotate;
            else
                tRotate = tRotate + 0.17453292519943295 - piNum / 2;
        }
        // Start is tEvolve minus the sweep, so start plus sweep equals tEvolve: the arc's end
        // follows the steady rotation and only its tail moves back and forth.
        double angle1 = (tEvolve - tRotate) % (2 * Math.PI);
        double angle2 = tRotate;
        // drawArc takes degrees, hence the conversions; false draws an open arc with no lines to
        // the center.
        canvas.drawArc(arcBounds, (float)Math.toDegrees(angle1), (float)Math.toDegrees(angle2), false, arcPaint);
        // Invalidating from onDraw schedules the next frame, which keeps the animation running as
        // long as the view is drawn.
        invalidate();
    }
}
