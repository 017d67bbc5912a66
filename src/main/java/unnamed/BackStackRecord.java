package unnamed;

/**
 * One fragment transaction of FragmentManagerImpl: a chain of TreeNode ops (depth is the command:
 * 1 add, 6 detach, 7 attach; data is the fragment; left links to the next op, right to the
 * previous one). The manager runs it after enqueueAction, then moves the fragments to its state.
 */
public final class BackStackRecord implements Runnable {
    public final FragmentManagerImpl manager;
    public TreeNode head;
    public TreeNode tail;
    public boolean committed;
    public boolean addToBackStack;
    public int index = -1;

    public BackStackRecord(FragmentManagerImpl manager) {
        this.manager = manager;
    }

    public void addOp(TreeNode op) {
        if (head == null) {
            head = op;
        } else {
            op.right = tail;
            tail.left = op;
        }
        tail = op;
    }

    @Override
    public void run() {
        for (TreeNode op = head; op != null; op = op.left) {
            ProjectListFragment fragment = op.data;
            switch (op.depth) {
                case 1:
                    manager.addFragment(fragment);
                    break;
                case 6:
                    manager.detachFragment(fragment);
                    break;
                case 7:
                    manager.attachFragment(fragment);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown cmd: " + op.depth);
            }
        }
        manager.moveToState(manager.currentState, 0, 0, true);
    }
}
