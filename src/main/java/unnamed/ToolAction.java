/*
 * Lets one ToolPopup serve as apply action, size source, knob overlay, value callback and
 * readiness check. Each method first derives a detail flag, true only when the popup's editor and
 * its viewport exist and the viewport is in pixel-art mode. It hands that flag to the popup's
 * dataProvider so the lookup uses that mode's values. After a change it redraws the affected item
 * containers, clears the provider's selection and refreshes the editor.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

public final class ToolAction implements Applicable, SizeProvider, PreviewOverlay, IntCallback, Readiness {
    public final int mode;
    public final ToolPopup owner;

    public ToolAction(ToolPopup toolPopup, int mode) {
        this.mode = mode;
        this.owner = toolPopup;
    }

    @Override
    public boolean isVisible() {
        // Reports not visible regardless of mode.
        return false;
    }

    @Override
    public void apply() {
        ToolPopup toolPopup = owner;
        ItemModel provider = toolPopup.dataProvider;
        ArrayList items = toolPopup.itemHolders;
        DrawCore editor = toolPopup.editor;
        boolean currentIsDetailed = editor != null && editor.viewport != null && editor.viewport.isPixelArtMode();
        // One index for the current mode is computed once and copied into every item's state. Each
        // container is then invalidated so it redraws with that state.
        int targetDetail = provider.findIndex(currentIsDetailed);
        for (int i = 0; i < items.size(); i++) {
            LayoutSlot item = (LayoutSlot) items.get(i);
            item.state = targetDetail;
            item.container.invalidate();
        }
        View slider = toolPopup.opacitySlider;
        if (slider != null) {
            slider.invalidate();
        }
        provider.clearSelection();
        if (editor != null) {
            editor.refreshUi();
        }
    }

    @Override
    public int getSize() {
        ToolPopup toolPopup = owner;
        DrawCore editor = toolPopup.editor;
        boolean detailed = editor != null && editor.viewport != null && editor.viewport.isPixelArtMode();
        return toolPopup.dataProvider.computeHeight(detailed);
    }

    @Override
    public boolean isReady() {
        ToolPopup toolPopup = owner;
        // Mode 1 and every other mode both return the pixel-art flag, so the result does not
        // depend on mode.
        switch (mode) {
            default:
                DrawCore editor = toolPopup.editor;
                return editor != null && editor.viewport != null && editor.viewport.isPixelArtMode();
            case 1:
                boolean detailed;
                DrawCore editor2 = toolPopup.editor;
                if (editor2 == null || editor2.viewport == null || !editor2.viewport.isPixelArtMode()) {
                    detailed = false;
                } else {
                    detailed = true;
                }
                return detailed;
        }
    }

    @Override
    public void drawOverlay(Canvas canvas, RectF rectF, int y, int x) {
        ToolPopup toolPopup = owner;
        boolean detailed;
        DrawCore editor = toolPopup.editor;
        if (editor == null || editor.viewport == null || !editor.viewport.isPixelArtMode()) {
            detailed = false;
        } else {
            detailed = true;
        }
        RectF rectF2 = rectF;
        Canvas canvas2 = canvas;
        // The knob is drawn in the given rectangle at the provider's computed height for the
        // current mode.
        RegulatorView.drawKnob(canvas2, rectF2, toolPopup.dataProvider.computeHeight(detailed));
    }

    @Override
    public void onEvent(int n) {
        ToolPopup toolPopup = owner;
        ArrayList items = toolPopup.itemHolders;
        ItemModel provider = toolPopup.dataProvider;
        DrawCore editor = toolPopup.editor;
        boolean detailed;
        if (editor != null && editor.viewport != null && editor.viewport.isPixelArtMode()) {
            detailed = true;
        } else {
            detailed = false;
        }
        // The value is held to 5..255 before it is stored: 300 becomes 255 and 2 becomes 5.
        provider.setItemChecked(Utils.clamp(n, 5, 255), detailed);

        String currentValue = provider.getSubtitle();
        // Only the first item whose callback name equals the provider's subtitle is redrawn; a
        // null name never matches.
        for (int j = 0; j < items.size(); j++) {
            LayoutSlot item2 = (LayoutSlot) items.get(j);
            String label = item2.callback.name;
            if (label != null && label.equals(currentValue)) {
                item2.container.invalidate();
                break;
            }
        }
        provider.clearSelection();
        if (editor != null) {
            editor.refreshUi();
        }
    }
}
