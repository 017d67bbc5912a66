package unnamed;

/**
 * Writes value into target.brushConfig: field 0 sets the pressure influence, 1 the pressure
 * limit, any other the touch-size influence of the dynamic diameter.
 */
public final class FieldValueSetter implements ValueSetter {
    public final BrushSettingsDialog target;
    public final int field;

    public FieldValueSetter(BrushSettingsDialog target, int field) {
        this.field = field;
        this.target = target;
    }

    @Override
    public void set(int value) {
        switch (this.field) {
            case 0 -> this.target.brushConfig.dynamicDiameterPressureInfluencePercent = value;
            case 1 -> this.target.brushConfig.dynamicDiameterPressureLimitPercent = value;
            default -> this.target.brushConfig.dynamicDiameterTouchSizeInfluencePercent = value;
        }

    }
}
