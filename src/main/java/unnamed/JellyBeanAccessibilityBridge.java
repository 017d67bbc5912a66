/*
 * Adapts a platform View.AccessibilityDelegate, passed in as an untyped Object, to the
 * AccessibilityDelegateBridge operations: actions are forwarded to it, its node provider is
 * wrapped in a MorphologyFilter, and holders wrap the helper in a ValueHolder.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;

public final class JellyBeanAccessibilityBridge extends AccessibilityDelegateBridge {

    @Override
    public final boolean onPerformAction(Object obj, View view, int i, Bundle bundle) {
        return ((View.AccessibilityDelegate) obj).performAccessibilityAction(view, i, bundle);
    }

    @Override
    public final MorphologyFilter createAccessibilityNode(View view, Object obj) {
        AccessibilityNodeProvider accessibilityNodeProvider = ((View.AccessibilityDelegate) obj).getAccessibilityNodeProvider(view);
        // Returns null when the delegate supplies no provider.
        if (accessibilityNodeProvider != null) {
            return new MorphologyFilter(accessibilityNodeProvider, 0);
        }
        return null;
    }

    @Override
    public final Object createHolder(AccessibilityHelper accessibilityHelper) {
        return new AccessibilityBridge(new ValueHolder(accessibilityHelper), 1);
    }
}
