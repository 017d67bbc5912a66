/*
 * Repeats a history step while a view stays pressed. run loops on its calling thread, sleeping
 * between passes and posting an EditorTask to handler for each step. It stops when the press ends,
 * the activity loses window focus, or the page's history index reaches its bound.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

public final class RepeatRunnable implements Runnable {
    public final int mode;
    public final View view;
    public final DrawCore host;
    public final Handler handler;

    public RepeatRunnable(View view, DrawCore host, Handler handler, int mode) {
        this.mode = mode;
        this.view = view;
        this.host = host;
        this.handler = handler;
    }

    // Keeps stepping through the history while the button is held, going faster down to 50 ms
    @Override
    public final void run() {
        // The delay starts at 150 ms and drops by 10 after each wait until it reaches 50: 150,
        // 140, … 60, then 50 for every later step.
        int i = this.mode;
        int i2 = 150;
        Handler handler = this.handler;
        DrawCore host = this.host;
        View view = this.view;
        switch (i) {
            case 0:
                try {
                    // Mode 0 posts EditorTask mode 1 while historyIndex is at least 0; any
                    // exception ends the loop silently.
                    while (view.isPressed() && host.activity.hasWindowFocus() && host.project.getCurrentPage().historyIndex >= 0) {
                        Utils.sleep(i2);
                        if (i2 > 50) {
                            i2 -= 10;
                        }
                        handler.post(new EditorTask(host, 1));
                    }
                } catch (Exception e) {
                }
                return;

            default:
                try {
                    // Undoes up to the oldest step, size − 1; mode 0 redoes until nothing is undone
                    // (-1).
                    while (view.isPressed() && host.activity.hasWindowFocus() && host.project.getCurrentPage().historyIndex < host.project.getCurrentPage().actions.size() - 1) {
                        Utils.sleep(i2);
                        if (i2 > 50) {
                            i2 -= 10;
                        }
                        handler.post(new EditorTask(host, 0));
                    }
                } catch (Exception e) {
                }
                return;
        }
    }
}
