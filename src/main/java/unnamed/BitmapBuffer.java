/*
 * Holds one bitmap and its canvas for a TiledBitmap owner, plus two optional scratch bitmaps.
 * reset() marks the buffer for redraw, frees the scratch bitmaps and clears the owner's cached
 * bitmap and size, all under the owner's lock.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class BitmapBuffer
{
	public Bitmap bitmap;
	public Canvas canvas;
	public boolean needsRedraw = true;
	public Bitmap scratchBitmap = null;
	public Bitmap scratchMask = null;
	public final TiledBitmap owner;

	public BitmapBuffer(final TiledBitmap owner, final Bitmap bitmap, final Canvas canvas)
	{
		this.owner = owner;
		this.bitmap = bitmap;
		this.canvas = canvas;
	}

	/**
	 * Each scratch bitmap is recycled only when it is present and not yet recycled. Both
	 * references are then set to null, so a repeat call does nothing.
	 */
	public void recycleBitmaps()
	{
		if((this.scratchBitmap != null) && (!this.scratchBitmap.isRecycled()))
			this.scratchBitmap.recycle();

		if((this.scratchMask != null) && (!this.scratchMask.isRecycled()))
			this.scratchMask.recycle();

		this.scratchBitmap = null;
		this.scratchMask = null;
	}

	public void reset()
	{
		final TiledBitmap owner = this.owner;
		synchronized(owner)
		{
			owner.checkNotRecycled();
			this.needsRedraw = true;
			recycleBitmaps();
			owner.cachedBitmap = null;
			owner.cachedSize = 0;
		}
	}
}
