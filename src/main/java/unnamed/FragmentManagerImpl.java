package unnamed;

import android.view.ViewGroup;

import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.util.ArrayList;

/**
 * Keeps the pages (ProjectListFragment) of OpenProjectActivity and moves them through the
 * activity's states: 0 none, 1 created, 2 view created (the page's view is added to its container
 * and starts loading its list), 3 stopped, 4 started, 5 resumed. Transactions (BackStackRecord)
 * are queued by enqueueAction and run by executePendingTransactions.
 */
public final class FragmentManagerImpl {
    public static boolean debugEnabled = false;
    public final OpenProjectActivity activity;
    /** Finds the container view of a page by its containerViewId. */
    public final ViewFinder container;
    public final ArrayList active = new ArrayList();
    public final ArrayList added = new ArrayList();
    public ArrayList pendingActions;
    public ArrayList backStackIndices;
    public ArrayList availBackStackIndices;
    public int currentState = 0;
    public boolean stateSaved;
    public boolean executingActions;
    public boolean havePendingDeferredStart;

    public FragmentManagerImpl(OpenProjectActivity activity, ViewFinder container) {
        this.activity = activity;
        this.container = container;
    }

    public void enqueueAction(BackStackRecord record) {
        synchronized (this) {
            if (pendingActions == null) {
                pendingActions = new ArrayList();
            }
            pendingActions.add(record);
            // The first queued transaction also runs on its own from the activity's handler,
            // if nobody executes it before.
            if (pendingActions.size() == 1) {
                activity.handler.post(new TaskRunnable(this, 0));
            }
        }
    }

    /**
     * Runs the queued transactions, then starts the pages whose start waited while they ran.
     * Returns whether there was anything to run.
     */
    public boolean executePendingTransactions() {
        if (executingActions) {
            throw new IllegalStateException("Recursive entry to executePendingTransactions");
        }
        boolean didSomething = false;
        while (true) {
            Object[] records;
            synchronized (this) {
                if (pendingActions == null || pendingActions.size() == 0) {
                    break;
                }
                records = pendingActions.toArray();
                pendingActions.clear();
            }
            executingActions = true;
            try {
                for (int i = 0; i < records.length; i++) {
                    ((BackStackRecord) records[i]).run();
                }
            } finally {
                executingActions = false;
            }
            didSomething = true;
        }
        if (havePendingDeferredStart) {
            havePendingDeferredStart = false;
            for (int i = 0; i < active.size(); i++) {
                ProjectListFragment fragment = (ProjectListFragment) active.get(i);
                if (!fragment.isStopped) {
                    moveToState(fragment, currentState, 0, 0, false);
                }
            }
        }
        return didSomething;
    }

    public ProjectListFragment findFragmentByTag(String tag) {
        if (tag != null) {
            for (int i = 0; i < active.size(); i++) {
                ProjectListFragment fragment = (ProjectListFragment) active.get(i);
                if (tag.equals(fragment.tagName)) {
                    return fragment;
                }
            }
        }
        return null;
    }

    public void addFragment(ProjectListFragment fragment) {
        if (fragment.fragmentIndex < 0) {
            fragment.setFragmentIndex(active.size(), null);
            active.add(fragment);
        }
        if (!fragment.isDetached) {
            if (added.contains(fragment)) {
                throw new IllegalStateException("Fragment already added: " + fragment);
            }
            added.add(fragment);
        }
    }

    public void detachFragment(ProjectListFragment fragment) {
        if (!fragment.isDetached) {
            fragment.isDetached = true;
            added.remove(fragment);
        }
    }

    public void attachFragment(ProjectListFragment fragment) {
        if (fragment.isDetached) {
            fragment.isDetached = false;
            if (!added.contains(fragment)) {
                added.add(fragment);
            }
        }
    }

    /**
     * Moves every page to newState; with always false nothing happens when the state is already
     * newState.
     */
    public void moveToState(int newState, int transit, int transitionStyle, boolean always) {
        if (!always && currentState == newState) {
            return;
        }
        currentState = newState;
        for (int i = 0; i < active.size(); i++) {
            moveToState((ProjectListFragment) active.get(i), newState, transit, transitionStyle, false);
        }
    }

    public void moveToState(ProjectListFragment fragment, int newState, int transit, int transitionStyle, boolean keepActive) {
        // A page that is not added (or is detached) goes no further than created.
        if (!added.contains(fragment) && newState > 1) {
            newState = 1;
        }
        // A page the user cannot see waits stopped until setUserVisible(true) starts it.
        if (fragment.isStopped && fragment.pendingState < 4 && newState > 3) {
            newState = 3;
        }
        if (fragment.pendingState < newState) {
            if (fragment.pendingState < 1) {
                fragment.hostActivity = activity;
                fragment.fragmentManager = this;
            }
            if (fragment.pendingState < 2 && newState >= 2) {
                ViewGroup containerView = null;
                if (fragment.containerViewId != 0) {
                    containerView = (ViewGroup) container.findView(fragment.containerViewId);
                    if (containerView == null) {
                        throw new IllegalArgumentException("No view found for id 0x"
                                + Integer.toHexString(fragment.containerViewId) + " for fragment " + fragment);
                    }
                }
                fragment.containerView = containerView;
                fragment.inflatedView = fragment.createView();
                if (containerView != null) {
                    containerView.addView(fragment.inflatedView);
                }
                // A new view shows the loading state while its list loads.
                fragment.showLoadingState();
            }
            if (newState >= 5) {
                fragment.isResumed = true;
            }
        } else if (fragment.pendingState > newState) {
            if (newState < 5) {
                fragment.isResumed = false;
            }
            if (newState < 2 && fragment.inflatedView != null) {
                if (fragment.containerView != null) {
                    fragment.containerView.removeView(fragment.inflatedView);
                }
                fragment.inflatedView = null;
                fragment.containerView = null;
            }
        }
        fragment.pendingState = newState;
        fragment.lifecycleState = newState;
    }
}
