/*
 * Writes one integer from a settings control into the brushConfig of a BrushSettingsDialog. The
 * kind given to the constructor chooses which field each set call replaces. Each control gets its
 * own instance, so many setters can share one dialog and each changes only its own field.
 */
package unnamed;

// Обработчик
public final class IntSetter2 implements ValueSetter {
    /**
     * Each set reads target.brushConfig when it is called, so the write lands on whatever config
     * object the dialog holds at that moment.
     */
    public final BrushSettingsDialog target;
    // Тип обработчика
    public final int kind;

    /**
     * type picks which brushConfig field set writes.
     */
    public IntSetter2(BrushSettingsDialog target, int type) {
        // The kind never changes after construction. An out-of-range or negative kind is not
        // rejected here; it simply reaches the default branch of set.
        this.kind = type;
        this.target = target;
    }

    /**
     * The value is stored as given, with no clamping or scaling. Any range a field needs, such as
     * 0 to 255 for the opacity fields or a degree range for the angles, must be kept by the
     * control that calls set.
     */
    @Override
    public void set(int value) {
        // Only the listed kinds have their own field; 29 (and any unlisted kind) writes the speed
        // limit. 16, 21, 23 to 25 and 27 are checkbox kinds, read by ClickActionListener.
        switch (this.kind) {
            // Each case assigns exactly one field and then breaks, so one call never changes two
            // settings. For example, new IntSetter2(dialog, 14).set(50) sets stampSpacingPercent
            // to 50 and leaves every other field as it was.
            case 0:
                this.target.brushConfig.dynamicDiameterTouchSizeLimitPercent = value;
                break;
            case 1:
                this.target.brushConfig.stampOpacity255 = value;
                break;
            case 2:
                this.target.brushConfig.stampOpacityJitterPercent = value;
                break;
            case 3:
                this.target.brushConfig.stampOpacityPixelMode255 = value;
                break;
            case 4:
                this.target.brushConfig.stampOpacityJitterPixelModePercent = value;
                break;
            case 5:
                this.target.brushConfig.opacityStartPercent = value;
                break;
            case 6:
                this.target.brushConfig.stampDiameterJitterPercent = value;
                break;
            case 7:
                this.target.brushConfig.dynamicOpacitySpeedInfluencePercent = value;
                break;
            case 8:
                this.target.brushConfig.dynamicOpacitySpeedLimitPercent = value;
                break;
            case 9:
                this.target.brushConfig.dynamicOpacityPressureInfluencePercent = value;
                break;
            case 10:
                this.target.brushConfig.dynamicOpacityPressureLimitPercent = value;
                break;
            case 11:
                this.target.brushConfig.dynamicOpacityTouchSizeInfluencePercent = value;
                break;
            case 12:
                this.target.brushConfig.dynamicOpacityTouchSizeLimitPercent = value;
                break;
            case 13:
                this.target.brushConfig.stampPositionJitterPercent = value;
                break;
            case 14:
                this.target.brushConfig.stampSpacingPercent = value;
                break;
            case 15:
                this.target.brushConfig.stampDiameterJitterPixelModePercent = value;
                break;
            case 17:
                this.target.brushConfig.stampBlurPercent = value;
                break;
            case 18:
                this.target.brushConfig.stampAngleDeg = value;
                break;
            case 19:
                this.target.brushConfig.stampAngleJitterDeg = value;
                break;
            case 20:
                this.target.brushConfig.diameterStartPercent = value;
                break;
            case 22:
                this.target.brushConfig.stabilizationStrengthPercent = value;
                break;
            case 26:
                this.target.brushConfig.stabilizationStrengthPixelModePercent = value;
                break;
            // Kind 28 and the default branch both set diameter speed dynamics: 28 writes the
            // influence and the default writes the limit.
            case 28:
                this.target.brushConfig.dynamicDiameterSpeedInfluencePercent = value;
                break;
            default:
                this.target.brushConfig.dynamicDiameterSpeedLimitPercent = value;
                break;
        }
    }
}
