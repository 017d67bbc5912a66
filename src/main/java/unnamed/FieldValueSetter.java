package unnamed;

/**
 * Writes value into target.params: field 0 sets w, 1 sets x, any other sets y.
 */
public final class FieldValueSetter implements ValueSetter {
    public final EffectTarget target;
    public final int field;

    public FieldValueSetter(EffectTarget target, int field) {
        this.field = field;
        this.target = target;
    }

    @Override
    public void set(int value) {
        switch (this.field) {
            case 0 -> this.target.params.w = value;
            case 1 -> this.target.params.x = value;
            default -> this.target.params.y = value;
        }

    }
}
