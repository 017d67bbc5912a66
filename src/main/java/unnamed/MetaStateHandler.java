package unnamed;

import android.view.KeyEvent;

/**
 * Routes the meta-state checks and normalisation to the KeyEvent and ViewHelper helpers.
 */
public final class MetaStateHandler extends EdgeEffectHelper {
    public MetaStateHandler() {
        super(7);
    }

    @Override
    public final boolean isNoneFlags(int i) {
        return KeyEvent.metaStateHasNoModifiers(i);
    }

    @Override
    public final boolean isRequiredFlag(int i) {
        return ViewHelper.hasModifiers(i);
    }

    @Override
    public final int normalizeFlags(int i) {
        return KeyEvent.normalizeMetaState(i);
    }
}
