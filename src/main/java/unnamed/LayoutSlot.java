/*
 * Holds a FrameLayout, a RegulatorView and a BrushTip, all fixed at construction, plus an int
 * state that callers may change freely.
 */
package unnamed;

import android.widget.FrameLayout;

public final class LayoutSlot {
    public final FrameLayout container;
    public final RegulatorView style;
    public final BrushTip callback;
    public int state;

    public LayoutSlot(FrameLayout container, RegulatorView style, BrushTip callback) {
        this.container = container;
        this.style = style;
        this.callback = callback;
    }
}
