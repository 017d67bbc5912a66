/*
 * Runnable that decodes a holder's icon at a given square size and then redraws the editor,
 * logging any failure, including running out of memory.
 */
package unnamed;

import android.content.res.Resources;

public final class BitmapLoadTask implements Runnable {
    public final BitmapTaskHost host;
    public final MenuItem2 holder;
    public final float targetSize;

    public BitmapLoadTask(BitmapTaskHost host, MenuItem2 holder, float targetSize) {
        this.host = host;
        this.holder = holder;
        this.targetSize = targetSize;
    }

    @Override
    public final void run() {
        MenuItem2 holder = this.holder;
        float targetSize = this.targetSize;
        DrawCore core = this.host.editor;
        try {
            Resources resources = core.activity.getResources();
            int groupId = holder.groupId;
            // The holder's groupId is used as the resource id, and the target size is truncated to
            // an int for both sides.
            int size = (int) targetSize;
            holder.icon = Utils.decodeResource(resources, groupId, size, size);
            core.invalidateView();
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
    }
}
