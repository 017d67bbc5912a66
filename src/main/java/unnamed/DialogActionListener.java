/*
 * Wraps another view-event listener: each event is forwarded unchanged first, then the text tool's
 * context refreshes its UI and the tool's color popup is dismissed.
 */
package unnamed;

import android.view.View;

public final class DialogActionListener implements ViewEventListener {
    public final ViewEventListener listener;
    public final TextTool textTool;

    public DialogActionListener(TextTool textTool, ViewEventListener listener) {
        this.textTool = textTool;
        this.listener = listener;
    }

    @Override
    public final void onViewEvent(int i, int i2, View view) {
        // The wrapped listener runs before the popup is dismissed, so it still sees the popup
        // open.
        this.listener.onViewEvent(i, i2, view);
        TextTool textTool = this.textTool;
        textTool.context.refreshUi();
        textTool.colorPopup.dismiss();
    }
}
