/*
 * Supplies the two pages of the project picker as fragments, one listing saved projects and one
 * listing rescued ones. getItem and bindView queue attach, add or detach operations on one shared,
 * lazily created transaction. onReset commits that transaction, registers it on the back stack
 * when requested and executes pending work, so queued operations take effect only once onReset
 * runs. onRelease tracks the primary page and moves menu and user visibility from the old page to
 * the new one.
 */
package unnamed;

import android.view.View;

import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.util.ArrayList;

public final class ProjectPagerAdapter extends ObservableAdapter {
	public final OpenProjectActivity activity;
	public final FragmentManagerImpl fragmentManager;
	/**
	 * Null between commits; it is created on the first getItem or bindView after onReset clears
	 * it.
	 */
	public BackStackRecord transaction = null;
	public ProjectListFragment currentPrimary = null;

	public ProjectPagerAdapter(OpenProjectActivity activity, FragmentManagerImpl fm) {
		this.activity = activity;
		this.fragmentManager = fm;
	}

	@Override
	public final void bindView(LayoutAttrs finder, Object object) {
		if (this.transaction == null) {
			this.transaction = new BackStackRecord(this.fragmentManager);
		}

		ProjectListFragment fragment = (ProjectListFragment) object;
		// detach
		TreeNode op = new TreeNode();
		op.depth = 6;
		op.data = fragment;
		this.transaction.addOp(op);
	}

	@Override
	public final void onReset() {
		BackStackRecord transaction = this.transaction;
		if (transaction != null) {
			// A transaction may be committed only once; a second commit throws.
			if (transaction.committed) {
				throw new IllegalStateException("commit already called");
			}
			boolean debug = FragmentManagerImpl.debugEnabled;
			transaction.committed = true;
			if (transaction.addToBackStack) {
				FragmentManagerImpl manager = transaction.manager;
				int index;
				synchronized (manager) {
					// Freed back stack slots are reused from the end of the free list. For
					// example, a free list of [3, 5] yields index 5 and replaces entry 5.
					// Otherwise the transaction is appended at the current size.
					ArrayList available = manager.availBackStackIndices;
					if (available != null && available.size() > 0) {
						ArrayList availableIndices = manager.availBackStackIndices;
						index = (Integer) availableIndices.remove(availableIndices.size() - 1);
						manager.backStackIndices.set(index, transaction);
					} else {
						ArrayList indices = manager.backStackIndices;
						if (indices == null) {
							indices = new ArrayList<>();
							manager.backStackIndices = indices;
						}
						index = indices.size();
						manager.backStackIndices.add(transaction);
					}
				}
				transaction.index = index;
			} else {
				// Transactions not added to the back stack get index -1.
				transaction.index = -1;
			}
			transaction.manager.enqueueAction(transaction);
			// The field is cleared before executing, so the next getItem or bindView starts a
			// fresh transaction.
			this.transaction = null;
			this.fragmentManager.executePendingTransactions();
		}

	}

	@Override
	public final int getCount() {
		return 2;
	}

	@Override
	public final Object getItem(LayoutAttrs finder, int position) {
		if (this.transaction == null) {
			this.transaction = new BackStackRecord(this.fragmentManager);
		}

		// Tags combine the container id and the position, so id 42 and position 1 give
		// android:switcher:42:1. This lets an existing fragment be found again instead of
		// recreated.
		String name = "android:switcher:" + finder.getId() + ":" + position;
		ProjectListFragment fragment = this.fragmentManager.findFragmentByTag(name);
		if (fragment != null) {
			// attach
			TreeNode attachOp = new TreeNode();
			attachOp.depth = 7;
			attachOp.data = fragment;
			this.transaction.addOp(attachOp);
		} else {
			OpenProjectActivity openProjectActivity = this.activity;
			// Position 0 builds the projects page, and any other position builds the rescue page,
			// which starts flagged as loading. The activity keeps a reference to each page, and
			// each gets a CountLabelUpdater carrying its position.
			if (position == 0) {
				fragment = ProjectListFragment.newInstance(Project.getProjectsDir(openProjectActivity),
						AppSettings.getImagesDir(openProjectActivity), true);
				openProjectActivity.projectsFragment = fragment;
				fragment.loadTask = new CountLabelUpdater(this, 0);
			} else {
				fragment = ProjectListFragment.newInstance(Project.getRescueDir(openProjectActivity),
						AppSettings.getRescueImagesDir(openProjectActivity), false);
				openProjectActivity.rescueFragment = fragment;
				fragment.isLoading = true;
				fragment.loadTask = new CountLabelUpdater(this, 1);
			}

			BackStackRecord transaction = this.transaction;
			int viewId = finder.getId();
			name = "android:switcher:" + finder.getId() + ":" + position;
			fragment.fragmentManager = transaction.manager;
			String currentTag = fragment.tagName;
			// A fragment may keep its tag or receive a new one, but an existing tag that differs
			// is rejected.
			if (currentTag != null && !name.equals(currentTag)) {
				throw new IllegalStateException("Can\'t change tag of fragment " + fragment + ": was "
						+ fragment.tagName + " now " + name);
			}

			fragment.tagName = name;
			// A zero view id leaves the fragment's ids unchanged. Otherwise, a different nonzero
			// id that is already set is rejected.
			if (viewId != 0) {
				int currentViewId = fragment.fragmentId;
				if (currentViewId != 0 && currentViewId != viewId) {
					throw new IllegalStateException("Can\'t change container ID of fragment " + fragment
							+ ": was " + fragment.fragmentId + " now " + viewId);
				}

				fragment.fragmentId = viewId;
				fragment.containerViewId = viewId;
			}

			// add
			TreeNode addOp = new TreeNode();
			addOp.depth = 1;
			addOp.data = fragment;
			transaction.addOp(addOp);
		}

		// Every returned page that is not primary is hidden from menus and user visibility;
		// onRelease turns both back on when it becomes primary.
		if (fragment != this.currentPrimary) {
			if (fragment.menuVisible) {
				fragment.menuVisible = false;
			}
			fragment.setUserVisible(false);
		}

		return fragment;
	}

	@Override
	public final boolean isSelectable(View v, Object object) {
		// A page matches a view only if that view is the exact instance the fragment inflated.
		return ((ProjectListFragment) object).inflatedView == v;
	}

	@Override
	public final void onRelease(Object object) {
		ProjectListFragment fragment = (ProjectListFragment) object;
		ProjectListFragment currentPrimary = this.currentPrimary;
		// Releasing the current primary again changes nothing. A null fragment only hides the
		// previous page and clears currentPrimary.
		if (fragment != currentPrimary) {
			if (currentPrimary != null) {
				if (currentPrimary.menuVisible) {
					currentPrimary.menuVisible = false;
				}
				currentPrimary.setUserVisible(false);
			}

			if (fragment != null) {
				if (!fragment.menuVisible) {
					fragment.menuVisible = true;
				}
				fragment.setUserVisible(true);
			}

			this.currentPrimary = fragment;
		}

	}
}
