/*
 * Describes an entry that a ToolPopup can show for a BrushTip: whether it applies to a preset, its
 * height, icon and content views, title and subtitle, the actions it offers, its visible, active,
 * expanded and ready states, per-index checked and state updates, child entries and a type number.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public interface ItemModel {

    boolean canHandle(final BrushTip preset);

    int computeHeight(final boolean flag);

    View getIconView();

    void attachView(final View view, final BrushTip preset, final ToolPopup popup);

    void bindItem(final BrushTip preset, final ToolPopup popup);

    boolean isSelectable();

    int getItemCount();

    String getTitle();

    String getSubtitle();

    View getContentView();

    ToolItem[] getActions(final ToolPopup popup);

    boolean isVisible();

    boolean isActive();

    boolean isExpanded();

    boolean isReady();

    void setItemChecked(final int index, final boolean checked);

    void setItemState(final int index, final boolean state);

    int findIndex(final boolean flag);

    void clearSelection();

    ArrayList getChildren();

    int getType();
}
