/*
 * Lets another part of the program handle a view's accessibility work. Most callbacks pass the
 * view and event, together with AccessibilityHelper.emptyHandle, to AccessibilityHelper.backend
 * and return what it returns. The mode set at construction changes only two callbacks. In mode 1
 * the node provider comes from the backend and scroll actions page the LayoutAttrs reached through
 * the held ValueHolder; other modes use the default delegate for those two. Node info is always
 * filled by the held value's populateAccessibilityInfo, so target must be a ValueHolder whenever
 * that callback runs.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

public final class AccessibilityBridge extends View.AccessibilityDelegate {
    /**
     * Only the value 1 is tested, in getAccessibilityNodeProvider and performAccessibilityAction;
     * every other callback does the same thing whatever mode holds.
     */
    public final int mode;
    /**
     * Kept as Object and cast to ValueHolder where it is used, so a holder of another type fails
     * with ClassCastException once node info or a mode-1 action is requested.
     */
    public final Object target;

    public AccessibilityBridge(Object held, int mode) {
        this.mode = mode;
        this.target = held;
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        // Both branches make the same backend call, and its boolean goes straight back to the
        // view.
        switch (mode) {
            case 0:
                return AccessibilityHelper.backend.onRequestSendAccessibility(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
            default:
                return AccessibilityHelper.backend.onRequestSendAccessibility(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
        }
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View view) {
        switch (mode) {
            case 1:
                // The backend's result carries the provider in its source field; a null result
                // makes this method return null.
                MorphologyFilter accessibilityNodeProvider = AccessibilityHelper.backend.createAccessibilityNode(view, AccessibilityHelper.emptyHandle);
                return (AccessibilityNodeProvider) (accessibilityNodeProvider != null ? accessibilityNodeProvider.source : null);
            default:
                return super.getAccessibilityNodeProvider(view);
        }
    }

    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        switch (mode) {
            case 0:
                AccessibilityHelper.backend.onAccessibilityEvent(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
                // This is set after the backend call, so the event always reports LayoutAttrs's
                // class name, whatever the backend wrote into it.
                accessibilityEvent.setClassName(LayoutAttrs.class.getName());
                return;
            default:
                AccessibilityHelper.backend.onAccessibilityEvent(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
                accessibilityEvent.setClassName(LayoutAttrs.class.getName());
                return;
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo accessibilityNodeInfo) {
        // The platform node info is wrapped in a new ValueWrapper on every call and handed, with
        // the view, to the held value to fill.
        switch (mode) {
            case 0:
                ((ValueHolder) target).value.populateAccessibilityInfo(view, new ValueWrapper(accessibilityNodeInfo));
                return;
            default:
                ((ValueHolder) target).value.populateAccessibilityInfo(view, new ValueWrapper(accessibilityNodeInfo));
                return;
        }
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        switch (mode) {
            case 0:
                AccessibilityHelper.backend.onSendAccessibility(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
                return;
            default:
                AccessibilityHelper.backend.onSendAccessibility(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
                return;
        }
    }

    @Override
    public final boolean onRequestSendAccessibilityEvent(ViewGroup viewGroup, View view, AccessibilityEvent accessibilityEvent) {
        switch (mode) {
            case 0:
                return AccessibilityHelper.backend.onPopulateAccessibility(AccessibilityHelper.emptyHandle, viewGroup, view, accessibilityEvent);
            default:
                return AccessibilityHelper.backend.onPopulateAccessibility(AccessibilityHelper.emptyHandle, viewGroup, view, accessibilityEvent);
        }
    }

    @Override
    public boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        switch (mode) {
            case 1:
                boolean handled = true;
                // This is resolved before the backend is asked, so a target with no value fails
                // here even when the backend would have handled the action.
                LayoutAttrs layoutAttrs = ((ValueHolder) target).value.node;
                // The backend is asked first; only actions it declines reach the paging logic
                // below.
                if (AccessibilityHelper.backend.onPerformAction(AccessibilityHelper.emptyHandle, view, action, bundle)) {
                    return true;
                }
                // 4096 scrolls forward, 8192 scrolls backward
                if (action != 4096) {
                    if (action == 8192) {
                        ObservableAdapter observableAdapter = layoutAttrs.adapter;
                        if (observableAdapter != null) {
                            int current = layoutAttrs.currentItem;
                            // A backward step needs a current item above 0 and inside the adapter.
                            // With 5 items, current 3 becomes 2, while current 0 drops through and
                            // reports false.
                            if (current > 0 && current < observableAdapter.getCount()) {
                                layoutAttrs.setCurrentItem(layoutAttrs.currentItem - 1);
                                return handled;
                            }
                        }
                    }
                } else {
                    ObservableAdapter observableAdapter2 = layoutAttrs.adapter;
                    if (observableAdapter2 == null) {
                        return false;
                    }
                    int current = layoutAttrs.currentItem;
                    // A forward step needs room for one more page. With 5 items, current 3 moves
                    // to 4, but current 4 is already last (4 >= 5 - 1) and returns false, as does
                    // a missing adapter.
                    if (current < 0 || current >= observableAdapter2.getCount() - 1) {
                        return false;
                    }
                    layoutAttrs.setCurrentItem(layoutAttrs.currentItem + 1);
                    return handled;
                }
                // Reached by any other action and by a backward scroll that could not move, so
                // both report the action as unhandled.
                handled = false;
                return handled;
            default:
                return super.performAccessibilityAction(view, action, bundle);
        }
    }

    @Override
    public final void sendAccessibilityEvent(View view, int eventType) {
        switch (mode) {
            case 0:
                AccessibilityHelper.backend.onVisibilityChanged(AccessibilityHelper.emptyHandle, view, eventType);
                return;
            default:
                AccessibilityHelper.backend.onVisibilityChanged(AccessibilityHelper.emptyHandle, view, eventType);
                return;
        }
    }

    @Override
    public final void sendAccessibilityEventUnchecked(View view, AccessibilityEvent accessibilityEvent) {
        switch (mode) {
            case 0:
                AccessibilityHelper.backend.onInitAccessibility(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
                return;
            default:
                AccessibilityHelper.backend.onInitAccessibility(AccessibilityHelper.emptyHandle, view, accessibilityEvent);
                return;
        }
    }
}
