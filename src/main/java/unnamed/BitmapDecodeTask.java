/*
 * Background job that decodes one bitmap at a requested size and stores it on the tool that asked
 * for it. The integer selector picks the target: 0 to 2 fill one of three bitmap slots on a
 * PanScaleTool from app drawables, and any other value decodes an ImageInserter's image URI. After
 * a result is stored, the host view is invalidated so the new bitmap gets drawn. The matching
 * thread field is then set to null whether decoding worked or failed, so each tool can see that no
 * load is in progress.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zalverio.FP_sDraw.R;

public final class BitmapDecodeTask implements Runnable
{
	public final int onlyAddVariableParameters;
	public final Tool hasDefaultImpl0;
	public final float isFocusTraversable;
	public final float declaredInterfaces;

	public BitmapDecodeTask(Tool in, float newTaskId, float newTaskType, int newTaskPriority)
	{
		this.onlyAddVariableParameters = newTaskPriority;
		this.hasDefaultImpl0 = in;
		this.isFocusTraversable = newTaskId;
		this.declaredInterfaces = newTaskType;
	}

	@Override
	public final void run()
	{
		Tool target = hasDefaultImpl0;
		float targetWidth = isFocusTraversable;
		float targetHeight = declaredInterfaces;
		switch (onlyAddVariableParameters)
		{
		case 0:
			PanScaleTool pst;
			DrawCore host;
			// The cast sits outside the try block, so a Tool that is not a PanScaleTool throws
			// ClassCastException out of run instead of being logged.
			pst = (PanScaleTool)target;
			host = pst.toolHost;
			try
			{
				// The float sizes are truncated toward zero before decoding, so 48.9 becomes 48.
				pst.bitmapC = Utils.decodeResource(host.activity.getResources(), R.drawable.ic_pixel_art, (int)targetWidth, (int)targetHeight);
				host.invalidateView();
				pst.threadC = null;
			}
			catch (Exception e)
			{
				Logger.error(e);
				// The thread field is cleared on failure too, leaving the slot free for another
				// attempt.
				pst.threadC = null;
			}
			break;
		case 1:
			pst = (PanScaleTool)target;
			host = pst.toolHost;
			try
			{
				pst.bitmapA = Utils.decodeResource(host.activity.getResources(), R.drawable.menu_scale, (int)targetWidth, (int)targetHeight);
				host.invalidateView();
				pst.threadA = null;
			}
			catch (Exception ex)
			{
				Logger.error(ex);
				pst.threadA = null;
			}
			break;
		case 2:
			pst = (PanScaleTool)target;
			host = pst.toolHost;
			try
			{
				pst.bitmapB = Utils.decodeResource(host.activity.getResources(), R.drawable.ic_screen_rotation_lock, (int)targetWidth, (int)targetHeight);
				host.invalidateView();
				pst.threadB = null;
			}
			catch (Exception e)
			{
				Logger.error(e);
				pst.threadB = null;
			}
			break;
		default:
			ImageInserter io;
			DrawCore core;
			Uri imageUri;
			Bitmap bitmap, firstSelected, selectedFrames;
			
			io = (ImageInserter) target;
			core = io.editor;
			imageUri = io.imageUri;
			try
			{
				Logger.log("ImageInserter: Decode URI preview: " + imageUri);
				bitmap = Utils.decodeUri(core.activity, imageUri, (int) targetWidth, (int) targetHeight);
				// The result is kept only if this thread is still the inserter's current loader;
				// if loaderThread was replaced or cleared during the decode, the bitmap is dropped
				// and an older preview cannot overwrite a newer one.
				if (Thread.currentThread() == io.loaderThread)
				{
					firstSelected = bitmap;
					selectedFrames = firstSelected;
					// The full bitmap and the scaled bitmap end up pointing at the same decoded
					// object.
					io.bitmap = firstSelected;
					io.scaledBitmap = selectedFrames;
					core.invalidateView();
				}
			}
			catch (Exception ex)
			{
				Logger.error(ex);
			}
			finally
			{
				// Set in finally, so success, failure and a discarded stale result all leave
				// loaderThread null.
				io.loaderThread = null;
			}
			break;
		}
	}
}
