package unnamed;

/**
 * Page-change callback of LayoutAttrs: told the new page after setCurrentItem or a swipe.
 */
public interface ActivityCallbacks {
    void onPageSelected(int position);
}
