/*
 * Applies a class name, the scrollable flag and added actions directly to a platform
 * AccessibilityNodeInfo passed as a plain Object; the constructor hands 1 to its superclass.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

public class NodeInfoCompatImpl extends EdgeEffectHelper {
	public NodeInfoCompatImpl() {
		super(1);
	}

	@Override
	public final void onNameSet(Object info, String name) {
		((AccessibilityNodeInfo) info).setClassName(name);
	}
	
	@Override
	public final void setEnabledState(Object info, boolean enabled) {
		((AccessibilityNodeInfo) info).setScrollable(enabled);
	}
	
	@Override
	public final void onSetState(Object info, int state) {
		((AccessibilityNodeInfo) info).addAction(state);
	}
}
