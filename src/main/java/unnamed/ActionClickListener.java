/*
 * Click handler for a tool preset menu. Mode 0 opens a confirmation dialog for picking a file to
 * import, and any other mode opens the tips panel. Both paths give haptic feedback first. The tips
 * path is gated on the pro level and uses the host's state field as a click counter that persists
 * across clicks.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final ToolPresetMenu host;
    public final ToolPopup task;

    public ActionClickListener(final ToolPresetMenu host, final ToolPopup task, final int mode) {
        this.mode = mode;
        this.host = host;
        this.task = task;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            case 0:
                Utils.performHaptic(view);
                final StyledDialog d = new StyledDialog(host.context);
                d.setTitleRes(R.string.tip_import_title);
                d.setIcon(R.drawable.ic_import);
                d.setMessageRes(R.string.tip_import_pick_message);
                d.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
                // The positive button passes the same host and popup on to DialogClickListener2
                // with mode 1, which runs once the user confirms.
                d.setPositiveButtonRes(R.string.tip_import_select_file, R.drawable.ic_import, new DialogClickListener2(host, task, 1));
                d.positiveButton.setBackgroundColor(Color.argb(60, 100, 255, 100));
                d.show();
                break;

            default:
                final Context activity = host.context;
                Utils.performHaptic(view);

                if (AppSettings.getProLevel() <= 0) {
                    // Without pro, state counts repeated clicks starting from 0: the first and
                    // second clicks show the limit tip, and the third resets state to 0 and shows
                    // the pro offer, so the offer appears on every third click.
                    host.state++;

                    if (host.state >= 3) {
                        host.state = 0;
                        Utils.showProOffer(R.string.tip_more_pro_title, activity);
                    } else {
                        host.showLimitReachedTip();
                    }
                } else {
                    host.state = 0;
                    // A fresh default tip list is built from resources on every click. It is
                    // handed to a new TipsPanel popup along with the clicked view, the menu's
                    // content view and the current popup.
                    final ArrayList list = PoolAndProfiler.createDefaultTips(activity.getResources());
                    final View contentView = host.getContentView();
                    final ToolPopup popup = new ToolPopup(host.host, new TipsPanel(host, list, view, contentView, task));
                    popup.show();
                }
                break;
        }
    }
}
