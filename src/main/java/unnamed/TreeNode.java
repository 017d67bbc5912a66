/*
 * Mutable node with left and right links, a ProjectListFragment payload, a child list and integer
 * fields.
 */
package unnamed;

import java.util.ArrayList;

public final class TreeNode {
	public TreeNode left;
	public TreeNode right;
	public ProjectListFragment data;
	public int maxValue;
	public ArrayList children;
	public int depth;
	public int start;
	public int end;
	public int minValue;
}
