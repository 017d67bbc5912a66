/*
 * Routes invalidation and posted tasks to the view's animation-frame variants. It reports the
 * view's importantForAccessibility value as getCount and passes detach handling to CodecHelper.
 */
package unnamed;

public class ViewCompatApi16Impl extends AccessibilityViewImpl {

    @Override
    public final void postInvalidate(LayoutAttrs view) {
        view.postInvalidateOnAnimation();
    }

    @Override
    public final void postDelayedAction(LayoutAttrs view, TaskRunnable task) {
        view.postOnAnimation(task);
    }

    @Override
    public final void onDetached(LayoutAttrs view) {
        CodecHelper.makeAccessible(view);
    }

    @Override
    public final int getCount(LayoutAttrs view) {
        return view.getImportantForAccessibility();
    }
}
