/*
 * Forwards slider changes to a ValueSetter after clamping them to the min..max range given at
 * construction, then refreshes the brush settings preview; the commit flag and onCommit have no
 * effect.
 */
package unnamed;

public final class ValueListener implements SliderListener2 {
    public final BrushSettingsDialog panel;
    public final ValueSetter sink;
    public final int min;
    public final int max;

    public ValueListener(BrushSettingsDialog panel, ValueSetter sink, int min, int max){
        this.sink = sink;
        this.min = min;
        this.max = max;
        this.panel = panel;
    }

    @Override
    public final void onValueChanged(int value, boolean commit){
        // With min 1 and max 100, a value of 0 is stored as 1 and 150 as 100.
        value = Utils.clamp(value, min, max);
        sink.set(value);
        panel.refreshPreview();
    }

    @Override
    public final void onCommit(){}
}
