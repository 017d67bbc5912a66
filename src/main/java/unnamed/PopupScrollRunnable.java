package unnamed;

import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Type 0 refreshes and type 1 repositions. Any other type scrolls the selected item into view.
 */
public final class PopupScrollRunnable implements Runnable {
    public final ToolPopup data;
    public final int type;

    public PopupScrollRunnable(ToolPopup data, int type) {
        this.type = type;
        this.data = data;
    }

    @Override
    public void run() {
        switch (type) {
            case 0 : {
                data.refresh();
                break;
            }
            case 1 : {
                data.updatePosition(true);
                break;
            }
            // Scroll to the selected item
            default : {
                // Find out which view is currently selected
                ArrayList children = data.itemHolders;
                PopupWindow popup = data.popupWindow;

                if (popup == null || !popup.isShowing()) break;

                String currentId = data.dataProvider.getSubtitle();
                if (currentId == null) break;

                // Calculate visible height
                int visibleHeight = data.scrollView.getHeight() - data.scrollView.getPaddingTop() - data.scrollView.getPaddingBottom();
                // The height is 0 before layout, so there is nothing to scroll yet.
                if (visibleHeight <= 0) break;

                // Find selected child and scroll to it
                for (int i = 0; i < children.size(); i++) {
                    LayoutSlot layoutSlot = (LayoutSlot) children.get(i);

                    String curId = layoutSlot.callback.id;
                    View curView = layoutSlot.container;

                    // If the view is correct
                    if (currentId.equals(curId)) {
                        // Scroll the popup to the view
                        int scrollY = data.scrollView.getScrollY();
                        int viewTop = curView.getTop();  // Get current position of the view
                        int viewBottom = curView.getBottom();

                        // If the view is already visible on screen, nothing needs to be done
                        if (viewTop >= scrollY && viewBottom <= scrollY + visibleHeight) return;

                        // Calculate proper scroll position to center the view in visible area
                        int halfHeight = curView.getHeight() / 2;
                        // This centres the item. Example: top 400, height 60, visible 300 gives
                        // 400 + 30 - 150 = 280.
                        int targetScrollY = viewTop + halfHeight - (visibleHeight / 2);
                        
                        // Clamp to valid scroll range (0 to itemsLayout height - visible height)
                        int maxScroll = data.itemsLayout.getHeight() - visibleHeight;
                        // When the content is shorter than the visible area, maxScroll is negative
                        // and the range collapses to 0.
                        targetScrollY = Utils.clamp(targetScrollY, 0, Math.max(0, maxScroll));

                        data.scrollView.scrollTo(0, targetScrollY);
                        // Only the first item with a matching id is used.
                        break;
                    }
                }
                break;
            }
        }
    }
}
