package unnamed;

/**
 * Adds nothing; all behaviour comes from ViewAccessibilityDelegateBase.
 */
public final class ViewCompatDefaultImpl extends ViewAccessibilityDelegateBase {
}
