/*
 * Timer callback that passes further work to another thread's queue. Depending on kind, it posts a
 * LoadBitmapTask to an editor's handler, to an overlay's host view, or to a MainActivity's UI
 * thread. It passes itself so the posted task can reach the same target.
 */
package unnamed;

import com.zalverio.FP_sDraw.screens.MainActivity;

import java.util.TimerTask;

public final class CallbackTask extends TimerTask {
    public final int kind;                // A TimerTask lehetséges formái amiket csinál
    public final Object target; // maga a cél

    @Override
    public void run() {
        // target is cast according to kind, so a target of the wrong type throws
        // ClassCastException.
        switch(kind) {
        case 0:
              BitmapTaskHost router =(BitmapTaskHost) target;
                    try {
                        // The timer is cancelled and dropped before the repost, so a later firing
                        // finds timer null and does nothing.
                        if (router.timer != null) {
                            router.timer.cancel();
                            router.timer.purge();
                            router.timer = null;
                            if (router.running && !router.paused) {
                            router.editor.handler.post(new LoadBitmapTask(this, 7));
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
        break;
     
        case 1:
                final OverlayRenderer panel =(OverlayRenderer) target;
	    		if(panel.host!=null){
	    			 panel.host.post(
		    		          new LoadBitmapTask(this, 8));
	    		}
        break;
        
        default:
                ((MainActivity) target).runOnUiThread(new LoadBitmapTask(this, 16));
        break;
        }
   }
   public CallbackTask(Object invoker, int kind){
        this.kind = kind;
        this.target = invoker;
   }
}
