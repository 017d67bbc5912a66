/*
 * Holds a PhysicsDrawView reference, a paint set later, a text starting at "00:00:00" and a time
 * starting at 0.
 */
package unnamed;

import android.graphics.Paint;

public final class TimeLabel {

    public final PhysicsDrawView view;
    public Paint paint = null;
    public String text = "00:00:00";
    public long time = 0;

    public TimeLabel(PhysicsDrawView physicsDrawView) {
        view = physicsDrawView;
    }
}
