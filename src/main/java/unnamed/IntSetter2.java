package unnamed;

// Обработчик
public final class IntSetter2 implements ValueSetter {
    /**
     * Receives the value in one field of its brushConfig.
     */
    public final EffectTarget target;
    // Тип обработчика
    public final int kind;

    /**
     * type picks which brushConfig field setValue writes.
     */
    public IntSetter2(EffectTarget target, int type) {
        this.kind = type;
        this.target = target;
    }

    @Override
    public void setValue(int value) {
        // Only the listed kinds have their own field. 16, 21, 23 to 25, 27, anything above 28 and
        // negatives all write otherSetting.
        switch (this.kind) {
            case 0:
                this.target.brushConfig.setting0 = value;
                break;
            case 1:
                this.target.brushConfig.setting1 = value;
                break;
            case 2:
                this.target.brushConfig.setting2 = value;
                break;
            case 3:
                this.target.brushConfig.setting3 = value;
                break;
            case 4:
                this.target.brushConfig.setting4 = value;
                break;
            case 5:
                this.target.brushConfig.setting5 = value;
                break;
            case 6:
                this.target.brushConfig.setting6 = value;
                break;
            case 7:
                this.target.brushConfig.setting7 = value;
                break;
            case 8:
                this.target.brushConfig.setting8 = value;
                break;
            case 9:
                this.target.brushConfig.setting9 = value;
                break;
            case 10:
                this.target.brushConfig.setting10 = value;
                break;
            case 11:
                this.target.brushConfig.setting11 = value;
                break;
            case 12:
                this.target.brushConfig.setting12 = value;
                break;
            case 13:
                this.target.brushConfig.setting13 = value;
                break;
            case 14:
                this.target.brushConfig.setting14 = value;
                break;
            case 15:
                this.target.brushConfig.setting15 = value;
                break;
            case 17:
                this.target.brushConfig.setting17 = value;
                break;
            case 18:
                this.target.brushConfig.setting18 = value;
                break;
            case 19:
                this.target.brushConfig.setting19 = value;
                break;
            case 20:
                this.target.brushConfig.setting20 = value;
                break;
            case 22:
                this.target.brushConfig.setting22 = value;
                break;
            case 26:
                this.target.brushConfig.setting26 = value;
                break;
            case 28:
                this.target.brushConfig.setting28 = value;
                break;
            // Several kinds share this field, so values written through them overwrite each other.
            default:
                this.target.brushConfig.otherSetting = value;
                break;
        }
    }
}
