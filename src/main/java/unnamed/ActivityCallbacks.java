package unnamed;

/**
 * Page-change callback of LayoutAttrs: told the new page after setCurrentItem or a swipe. It also
 * shows a message on the screen that owns the pages.
 */
public interface ActivityCallbacks {
    void onPageSelected(int position);

    void showMessage(int messageId);
}
