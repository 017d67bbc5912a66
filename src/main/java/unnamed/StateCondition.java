/*
 * Answers one yes/no question, chosen by type, about whether a tool is active or which mode a
 * brush configuration has set, and re-evaluates it on each isReady call.
 */
package unnamed;

/**
 * Uses to determine state of something from outside
 */
public final class StateCondition implements Validatable {
    /** Mode of check */
    public final int type;
    /** Object of check: Tool or BrushSettingsDialog */
    public final Object target;
	
    public StateCondition(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean isReady() {
        // Types 0 to 13 need a BrushSettingsDialog target and any other type needs a Tool, or the
        // cast throws ClassCastException.
        switch (type) {
            // Tool active
            default: return ((Tool) target).isActive();
            // Types 0 to 3 test opacity modes 0 to 3.
            case 0: return ((BrushSettingsDialog) target).brushConfig.dynamicOpacityMode == 0;
            case 1: return ((BrushSettingsDialog) target).brushConfig.dynamicOpacityMode == 1;
            case 2: return ((BrushSettingsDialog) target).brushConfig.dynamicOpacityMode == 2;
            case 3: return ((BrushSettingsDialog) target).brushConfig.dynamicOpacityMode == 3;
            // Diameter modes 0, 1, 2 and 3 are tested by types 12, 13, 4 and 7.
            case 4: return ((BrushSettingsDialog) target).brushConfig.dynamicDiameterMode == 2;
            // Types 5 and 6 test stamp angle modes 1 and 2.
            case 5: return ((BrushSettingsDialog) target).brushConfig.stampAngleMode == 1;
            case 6: return ((BrushSettingsDialog) target).brushConfig.stampAngleMode == 2;
            case 7: return ((BrushSettingsDialog) target).brushConfig.dynamicDiameterMode == 3;
            // Types 8 to 11 test blend modes 1 to 4.
            case 8: return ((BrushSettingsDialog) target).brushConfig.blendMode == 1;
            case 9: return ((BrushSettingsDialog) target).brushConfig.blendMode == 2;
            case 10: return ((BrushSettingsDialog) target).brushConfig.blendMode == 3;
            case 11: return ((BrushSettingsDialog) target).brushConfig.blendMode == 4;
            case 12: return ((BrushSettingsDialog) target).brushConfig.dynamicDiameterMode == 0;
            case 13: return ((BrushSettingsDialog) target).brushConfig.dynamicDiameterMode == 1;
        }
    }
}
