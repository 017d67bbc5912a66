/*
 * Forwards each overridden callback to a platform View.AccessibilityDelegate that arrives as an
 * untyped Object, by casting it and calling one delegate method. Every such argument must really
 * be a View.AccessibilityDelegate, or the cast throws ClassCastException. getTagValue supplies a
 * new default delegate, and createHolder wraps a helper for callers.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityDelegateBridge extends EdgeEffectHelper {
	public AccessibilityDelegateBridge() {
		super(0);
	}

	@Override
	public final boolean onPopulateAccessibility(Object delegate, ViewGroup group, View child, AccessibilityEvent event) {
		// The returned boolean is the delegate's onRequestSendAccessibilityEvent answer for this
		// child and event.
		return ((View.AccessibilityDelegate)delegate).onRequestSendAccessibilityEvent(group, child, event);
	}

	@Override
	public final void onVisibilityChanged(Object delegate, View view, int eventType) {
		((View.AccessibilityDelegate)delegate).sendAccessibilityEvent(view, eventType);
	}

	@Override
	public final void onInitAccessibility(Object delegate, View view, AccessibilityEvent event) {
		((View.AccessibilityDelegate)delegate).sendAccessibilityEventUnchecked(view, event);
	}

	@Override
	public final boolean onRequestSendAccessibility(Object delegate, View view, AccessibilityEvent event) {
		return ((View.AccessibilityDelegate)delegate).dispatchPopulateAccessibilityEvent(view, event);
	}

	@Override
	public Object createHolder(AccessibilityHelper helper) {
		ValueHolder holder = new ValueHolder(helper);
		// The helper is wrapped in a ValueHolder first, and the AccessibilityBridge built from it
		// with 0 is the object handed back.
		return new AccessibilityBridge(holder, 0);
    }

	@Override
	public final Object getTagValue() {
		// Each call yields a fresh delegate rather than a shared one.
		return new View.AccessibilityDelegate();
	}

	@Override
	public final void onAccessibilityEvent(Object delegate, View view, AccessibilityEvent event) {
		((View.AccessibilityDelegate)delegate).onInitializeAccessibilityEvent(view, event);
	}

	@Override
	public final void onAccessibilityNode(Object delegate, View view, ValueWrapper info) {
		// The wrapper's value must be an AccessibilityNodeInfo for the cast below.
		Object nodeInfo = info.value;
		((View.AccessibilityDelegate)delegate).onInitializeAccessibilityNodeInfo(view, (AccessibilityNodeInfo)nodeInfo);
	}

	@Override
	public final void onSendAccessibility(Object delegate, View view, AccessibilityEvent event) {
		((View.AccessibilityDelegate)delegate).onPopulateAccessibilityEvent(view, event);
	}
}
