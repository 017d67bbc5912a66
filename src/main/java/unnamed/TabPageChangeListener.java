/*
 * Keeps two tab strips in step with a pager: on each page change it gives the tab of the current
 * item the accent fill color and the other tab the divider color, then asks the pager to relayout.
 * Messages appear as toasts in the pager's context.
 */
package unnamed;

public final class TabPageChangeListener implements ActivityCallbacks {

    public final RippleLayout leftTab;
    public final WrapHeightPager pager;
    public final RippleLayout rightTab;

    public TabPageChangeListener(RippleLayout leftTab, WrapHeightPager pager, RippleLayout rightTab) {
        this.leftTab = leftTab;
        this.pager = pager;
        this.rightTab = rightTab;
    }

    @Override
    public final void onPageSelected(int i) {
        final int left = pager.getCurrentItem() == 0 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor;
        final int right = pager.getCurrentItem() == 1 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor;
        leftTab.setBackgroundColor(left);
        rightTab.setBackgroundColor(right);
        pager.requestLayout();
    }

    @Override
    public final void showMessage(int messageId) {
        Logger.showToast(messageId, pager.getContext());
    }
}
