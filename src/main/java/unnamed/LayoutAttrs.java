/*
 * Measures every visible child to the pager's inner area, places child n at n times the client
 * width, and shows one page by moving scrollX. populate asks the adapter for each page it has not
 * yet given, then passes it the current page through onRelease and calls onReset. Touches are seen
 * first by onInterceptTouchEvent, which takes the gesture once it becomes a horizontal swipe.
 * onTouchEvent then drags scrollX and, on release, picks a page that setCurrentItem animates
 * through the Scroller and computeScroll. The scrolling and dragging flags are shared by all of
 * these paths, and onLayout checks them before snapping the scroll position.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pager: lays its pages side by side, one page wide each, and shows one at a time. Pages come from
 * an ObservableAdapter (getItem adds the page view, isSelectable tells which child is which page);
 * a horizontal swipe or setCurrentItem scrolls to a page and tells the ActivityCallbacks.
 */
public class LayoutAttrs extends ViewGroup {
    /** The layout_gravity attribute, read by GravityLayoutParams. */
    public static final int[] LAYOUT_PARAMS = new int[] { android.R.attr.layout_gravity };

    public ObservableAdapter adapter;
    public int currentItem = 0;
    public ActivityCallbacks pageChangeListener;
    /**
     * Registered on the current adapter's observable and unregistered when setAdapter replaces
     * that adapter.
     */
    public RefreshObserver observer;
    /** The adapter's object for each position, null until getItem gave it. */
    public Object[] items = new Object[0];
    public final Scroller scroller;
    /**
     * True while an animated scroll runs; it is cleared when the animation ends, when a touch
     * aborts it, or by settle.
     */
    public boolean scrolling = false;
    /**
     * True once a touch has become a horizontal swipe past the touch slop.
     */
    public boolean dragging = false;
    /**
     * The initial values feed the slop test in startDragIfSwiped; lastMotionX is the base for each
     * drag step's delta.
     */
    public float initialMotionX;
    public float initialMotionY;
    public float lastMotionX;
    public VelocityTracker velocityTracker;
    public final int touchSlop;
    public final int minFlingVelocity;

    public LayoutAttrs(Context context) {
        super(context);
        scroller = new Scroller(context, new EaseOutQuintInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // Four times the platform minimum, so only brisk flings override the nearer-page rule on
        // release.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Ends a scroll: the pager rests on the current page.
     */
    public static void settle(LayoutAttrs pager) {
        pager.scrolling = false;
        if (!pager.scroller.isFinished()) {
            pager.scroller.abortAnimation();
        }
        // Snaps to the page's offset; for example, page 2 with a client width of 500 gives scrollX
        // 1000.
        pager.scrollTo(pager.currentItem * pager.getClientWidth(), 0);
    }

    public ObservableAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ObservableAdapter newAdapter) {
        if (adapter != null) {
            // Each page the old adapter gave is handed back through bindView before that adapter
            // is dropped.
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    adapter.bindView(this, items[i]);
                }
            }
            adapter.onReset();
            adapter.observable.unregisterObserver(observer);
            // Resetting items, the page and the scroll lets the new adapter start from page 0.
            items = new Object[0];
            currentItem = 0;
            scrollTo(0, 0);
        }
        adapter = newAdapter;
        if (adapter != null) {
            observer = new RefreshObserver(this);
            adapter.observable.registerObserver(observer);
            populate();
        }
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnPageChangeListener(ActivityCallbacks listener) {
        pageChangeListener = listener;
    }

    /**
     * Scrolls to the page, smoothly once the pager has been laid out. An index outside the pages
     * is clamped.
     */
    public void setCurrentItem(int item) {
        // With no pages nothing changes and the listener is not told.
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        int count = adapter.getCount();
        // An index outside the pages is clamped, so with 3 pages an item of 7 becomes 2 and -2
        // becomes 0.
        if (item < 0) {
            item = 0;
        } else if (item >= count) {
            item = count - 1;
        }
        // This is computed before the assignment, so re-selecting the same page still scrolls back
        // to it but does not notify the listener.
        boolean changed = currentItem != item;
        currentItem = item;
        populate();
        int dest = item * getClientWidth();
        // Before the first layout the width is 0, so the pager jumps instead of animating;
        // otherwise a 400 ms scroll starts and computeScroll carries it on.
        if (getWidth() > 0) {
            scroller.startScroll(getScrollX(), 0, dest - getScrollX(), 0, 400);
            scrolling = true;
            postInvalidate();
        } else {
            scrollTo(dest, 0);
        }
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageSelected(item);
        }
    }

    /**
     * The adapter's data changed: pages past the new count are given back, the rest are kept.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // For example, with 5 items and a count of 3, items 3 and 4 go back through bindView and
        // the array is cut to 3.
        if (items.length > count) {
            for (int i = count; i < items.length; i++) {
                if (items[i] != null) {
                    adapter.bindView(this, items[i]);
                }
            }
            Object[] kept = new Object[count];
            System.arraycopy(items, 0, kept, 0, count);
            items = kept;
        }
        // Keeps the invariant that currentItem indexes a given page, or is 0 when there are none;
        // populate relies on this.
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        populate();
        requestLayout();
    }

    /**
     * Asks the adapter for every page it has not given yet, makes the current one primary and lets
     * the adapter finish the update.
     */
    public void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // The array only grows here; refresh is where it shrinks.
        if (items.length < count) {
            Object[] grown = new Object[count];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        for (int i = 0; i < count; i++) {
            if (items[i] == null) {
                items[i] = adapter.getItem(this, i);
            }
        }
        // items[currentItem] needs currentItem < count, which setCurrentItem, refresh and
        // setAdapter keep. With no pages, null is passed.
        adapter.onRelease(count > 0 ? items[currentItem] : null);
        adapter.onReset();
    }

    /**
     * The width one page takes up, and the distance between page offsets.
     */
    public int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * This is a linear search; it returns -1 when there is no adapter or no page matches the
     * child.
     */
    public int positionOf(View child) {
        if (adapter != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && adapter.isSelectable(child, items[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new GravityLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new GravityLayoutParams(getContext(), attrs);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // Every page is measured exactly to the inner area, and padding larger than the size is
        // floored at 0.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getClientWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // A child that matches no page is laid out at position 0.
            int position = Math.max(0, positionOf(child));
            int left = getPaddingLeft() + position * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        // During an animation or a drag, snapping here would make the motion jump.
        if (!scrolling && !dragging) {
            scrollTo(currentItem * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        // Each animation step scrolls and asks for another frame until the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (scrolling) {
            // Clearing the flag first means the TaskRunnable with code 3 is posted only once, at
            // the end of each animation.
            scrolling = false;
            post(new TaskRunnable(this, 3));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The down event may reach only this method, so velocity tracking starts here too.
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialMotionX = lastMotionX = event.getX();
                initialMotionY = event.getY();
                dragging = false;
                // A touch during a scroll catches the page where it is.
                if (scrolling) {
                    scroller.abortAnimation();
                    scrolling = false;
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfSwiped(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the page's children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no pages the pager consumes no touches.
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        trackVelocity(event);
        int width = getClientWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                scrolling = false;
                initialMotionX = lastMotionX = event.getX();
                initialMotionY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfSwiped(event);
                }
                if (dragging) {
                    float x = event.getX();
                    // The finger moving left lowers x and raises scrollX, bringing in the next
                    // page. The clamp keeps scrollX within 0 to (count-1) times width, so 3 pages
                    // of width 500 allow at most 1000.
                    float scrollX = getScrollX() + lastMotionX - x;
                    lastMotionX = x;
                    scrollX = Math.max(0, Math.min(scrollX, (adapter.getCount() - 1) * width));
                    scrollTo((int) scrollX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && width > 0) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    // For example, width 500 and scrollX 1300 give page 2 with an offset of 0.6.
                    int page = getScrollX() / width;
                    float offset = (getScrollX() - page * width) / (float) width;
                    // A fling goes on in its direction; a slow release goes to the nearer page.
                    int target;
                    // A positive velocity means the finger moves right, so the left page is
                    // chosen; a negative one chooses page + 1. setCurrentItem clamps a target past
                    // the last page.
                    if (Math.abs(velocity) > minFlingVelocity) {
                        target = velocity > 0 ? page : page + 1;
                    } else {
                        // Without a fling, an offset of 0.6 is over half, so page 2 becomes page
                        // 3.
                        target = offset > 0.5f ? page + 1 : page;
                    }
                    setCurrentItem(target);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag springs back to the current page.
                    setCurrentItem(currentItem);
                }
                endDrag();
                break;
        }
        return true;
    }

    public void startDragIfSwiped(MotionEvent event) {
        float dx = Math.abs(event.getX() - initialMotionX);
        float dy = Math.abs(event.getY() - initialMotionY);
        // Only a swipe longer than the slop and more horizontal than vertical starts a drag, which
        // leaves vertical gestures to others.
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            lastMotionX = event.getX();
            if (getParent() != null) {
                // This keeps the parent from stealing the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    public void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Each touch starts a new velocity measurement.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    public void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            // The tracker goes back to the pool, and trackVelocity obtains a new one on the next
            // event.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
