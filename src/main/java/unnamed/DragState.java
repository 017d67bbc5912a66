/*
 * Per-pointer drag data; -1 marks an unset pointer id and start.
 */
package unnamed;

public final class DragState
{
	public int pointerId = -1;
	public float offset = 0f;
	public final float touchRadius = Utils.dp(12);
	public float startX = -1f, startY = -1f;
	
}
