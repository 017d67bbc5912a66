/*
 * Holds the state of one bitmap job tied to an OverlayRenderer: its result bitmap, worker thread,
 * key, completion Runnable and the keepAlive, busy and cancelled flags. Other code reads and
 * mutates these public fields directly.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapJob {
    public final OverlayRenderer host;
    public Bitmap bitmap = null;
    public Thread worker = null;
    public final String key;
    public final Runnable onFinish;
    public boolean keepAlive;
    public boolean busy = false;
    public boolean cancelled = false;
    public int id;

    public BitmapJob(OverlayRenderer host, int id, String key, Runnable onFinish, boolean keepAlive) {
        this.host = host;
        this.id = id;
        this.key = key;
        this.onFinish = onFinish;
        this.keepAlive = keepAlive;
    }
}
