/*
 * Single click handler serving two screens, where kind decides how target, index, views and extra
 * are read. Kind 0 treats target as an array of row listeners and extra as Validatable conditions;
 * it runs the row's listener and then repaints the row backgrounds. Any other kind treats target
 * as a brush settings dialog and extra as int statuses, and selects shape number index. Both paths
 * catch and log any exception, so a failing click is not thrown to the view.
 */
package unnamed;

import android.view.View;

import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class CompositeClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int index;
    public final View[] views;
    public final Object extra;

    public CompositeClickListener(final Object target, final int index, final View[] views, final Object extra, final int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.views = views;
        this.extra = extra;
    }

    @Override
    public final void onClick(final View view) {
        final int kind = this.kind;
        final Object extra = this.extra;
        final View[] views = this.views;
        final int index = this.index;
        final Object target = this.target;

        switch (kind) {
            case 0:
                final View.OnClickListener[] listeners = (View.OnClickListener[]) target;
                final Validatable[] conditions = (Validatable[]) extra;
                final int iconSize = SettingsScreen.iconSize;

                try {
                    Utils.performHaptic(view);
                    // A null slot means the row has no action of its own, but the backgrounds are
                    // still refreshed.
                    if (listeners[index] != null) {
                        listeners[index].onClick(view);
                    }
                    SettingsScreen.applyRowBackgrounds(views, conditions);
                } catch (final Exception e) {
                    Logger.error(e);
                }
                break;

            default:
                final BrushSettingsDialog dialog = (BrushSettingsDialog) target;
                final int[] statuses = (int[]) extra;

                try {
                    Utils.performHaptic(view);
                    // The shape is stored first, and only then are visibility, shape highlights
                    // and preview refreshed, in that order.
                    dialog.brushConfig.shape = index;
                    dialog.updateDynamicVisibility();
                    dialog.updateShapeHighlights(views, statuses);
                    dialog.refreshPreview();
                } catch (final Exception ex) {
                    Logger.error(ex);
                }
                break;
        }
    }
}
