/*
 * Runs one selection or layer operation on a BitmapLayer, chosen by a mode code fixed at
 * construction. The codes cover resetting, selecting a region, clearing or trimming history,
 * copying filter values into the layer, committing, clearing or moving the selection, mirroring,
 * hiding and copying to the clipboard. Mode 9 builds a popup menu whose items are further
 * ActionRunnables on the same layer, in modes 15 to 21. Mode 7 sets state 4 and then runs mode 14
 * on a new thread. Most failures are only logged, and several modes restore their flags when
 * applySelection returns false. Any unlisted mode sets state 1.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class ActionRunnable implements Runnable
    {
        /**
         * The same layer is shared by every runnable built from it, so the menu items act on the
         * layer the menu was opened for.
         */
        public final int mode;
        public final BitmapLayer target;

    public ActionRunnable(BitmapLayer target, int mode)
    {
    	this.mode = mode;
    	this.target = target;
    }

	public final void run()
	{
		BitmapLayer that = target;
		switch(mode)
    	{
    		case 0: that.reset(); break;
    		case 1:
			{
				DrawCore core = that.drawCore;
				try
				{
					// Any failure returns the layer to state 0. OutOfMemoryError gets its own
					// message, and its catch must come before the Throwable catch, which would
					// otherwise absorb it.
					that.selectRegion();
				}
				catch(OutOfMemoryError oom)
				{
					Logger.showError(R.string.not_enough_memory_try_make_canvas_smaller, core.activity);
					Logger.error(oom);
					that.setState(0);
				}
				catch(Throwable th)
				{
					Logger.showError(R.string.selection_failed, core.activity);
					Logger.error(th);
					that.setState(0);
				}
			}
			break;
			case 2:
			{
				// Empties history and marks dirtyRect unset by setting all four sides to -1
				// (bottom copies top, which was just set to -1), then redraws.
				that.history.clear();
				RectF rect = that.dirtyRect;
				rect.top = -1;
				rect.left = -1;
				rect.bottom = rect.top;
				rect.right = -1;
				that.drawCore.invalidateView();
			}
			break;

			case 3:
			{
				RangeValue filter = that.colorFilter;
				if(filter != null)
				{
					// A null filter leaves colorValue unchanged and skips the redraw; modes 4 and
					// 13 follow the same pattern for alpha and size.
					that.colorValue = filter.getClampedValue();
					that.drawCore.invalidateView();
				}
			}
			break;

			case 4:
			{
				RangeValue filter = that.alphaFilter;
				if(filter != null)
				{
					that.alphaValue = filter.getClampedValue();
					that.drawCore.invalidateView();
				}
			}
			break;

			case 5:
				// Runs only with an effect filter and the background removed; if applySelection
				// returns false, the filter's value goes back to savedEffectValue.
				if(that.effectFilter != null && that.backgroundRemoved)
				{
					try
					{
						if(!that.applySelection())
						{
							that.effectFilter.currentValue = that.savedEffectValue;
						}
					}
					catch(Throwable th)
					{
						Logger.error(th);
					}
				}
				break;

			case 6:
			{
				ArrayList history = that.history;
				// Drops the newest entry but never the last one: size 3 becomes 2, and size 1
				// stays 1. The view is redrawn either way.
				if(history.size() > 1)
				{
					history.remove(history.size() - 1);
				}
				that.drawCore.invalidateView();
			}
			break;

			case 7:
			{
				// State 4 is set on this thread before the new thread starts, so selectRegion in
				// mode 14 runs off the calling thread.
				that.setState(4);
				Runnable task = new ActionRunnable(that, 14);
				new Thread(task).start();
			}
			break;

			case 8:
				try
				{
					that.commitSelection();
					that.updateStatus();
					// Passing currentState back to setState re-applies the current state after the
					// commit.
					that.setState(that.currentState);
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
				break;

			case 9:
				try
				{
					OverlayRenderer overlay = that.overlay;
					overlay.updateLayout();

					RectF rect = overlay.panelRect;
					// panelRect spans the overlay's animated position plus its content size, and
					// the menu anchors at its truncated center: animX 100 and width 50 give x 125.
					rect.set(overlay.animX, overlay.animY, overlay.animX + overlay.contentWidth(), overlay.animY + overlay.contentHeight());

					float pivotX = rect.centerX();
					float pivotY = rect.centerY();
					int x = (int)pivotX;
					int y = (int)pivotY;
					PopupMenuBuilder menu = new PopupMenuBuilder(x, y, that.drawCore.view);
					menu.setTitle(R.string.instrumentSelectAndMove);
					menu.iconRes = R.drawable.menu_selection;
					// Both branches attach mode 15, which toggles the flag; only the label differs
					// with the current state.
					if(that.backgroundRemoved)
					{
    					MenuItemBuilder item = menu.addItem(R.string.restoreBackground);
    					item.iconRes = R.drawable.ic_remove_background;
    					item.action = new ActionRunnable(that, 15);
                    }
					else
					{
    					MenuItemBuilder item = menu.addItem(R.string.deleteBackground);
    					item.iconRes = R.drawable.ic_remove_background;
    					item.action = new ActionRunnable(that, 15);
                    }
                    {
    					MenuItemBuilder item = menu.addItem(R.string.mirror_horizontal);
    					item.iconRes = R.drawable.ic_mirror;
    					item.action = new ActionRunnable(that, 16);
					}
                    {
    					MenuItemBuilder item = menu.addItem(R.string.mirror_vertical);
    					item.iconRes = R.drawable.ic_mirror_vertical;
    					item.action = new ActionRunnable(that, 17);
					}
					// Shows restore (mode 18, clears hiddenOnPhoto) when the selection is hidden,
					// and hide (mode 19, sets it) otherwise.
					if(that.hiddenOnPhoto)
					{
    					MenuItemBuilder item = menu.addItem(R.string.restore);
    					item.iconRes = R.drawable.ic_hide;
    					item.action = new ActionRunnable(that, 18);
					}
					else
					{
    					MenuItemBuilder item = menu.addItem(R.string.do_hide_on_photo);
    					item.iconRes = R.drawable.ic_hide;
    					item.action = new ActionRunnable(that, 19);
					}

    				// Offered only from API 11, the same limit mode 20 checks before copying.
    				if(Build.VERSION.SDK_INT >= 11)
					{
    					MenuItemBuilder item = menu.addItem(R.string.copy_selected_to_clipboard);
    					item.iconRes = R.drawable.ic_copy;
    					item.action = new ActionRunnable(that, 20);
					}

					{
    					MenuItemBuilder item = menu.addItem(R.string.exportSelectedFragmentToGallery);
    					item.iconRes = R.drawable.menu_save;
    					item.action = new ActionRunnable(that, 21);
					}

					menu.show();
				}
				catch(Exception e)
				{
					Logger.error(e);
				}
			break;

    		case 10:
				try
				{
					// Unlike mode 8, this commits and then also clears the selection before
					// refreshing the status.
					that.commitSelection();
					that.clearSelection();
					that.updateStatus();
					that.setState(that.currentState);
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
				break;

    		case 11:
			{
				DrawCore editor = that.drawCore;

				try
				{
					that.clearSelection();

					// Each offset grows by Utils.dp(26) divided by the viewport scale: if dp(26)
					// gave 52 at scale 2, both offsets would grow by 26.
					float i = that.offsetX;
					float value = Utils.dp(26) / editor.viewport.scale;
					that.offsetX = i + value;

					i = that.offsetY;
					value = Utils.dp(26) / editor.viewport.scale;
					that.offsetY = i + value;
				}
				catch(Throwable th)
				{
					Logger.log("onCopyClick error: " + th.getMessage());
					Logger.error(th);
				}
			}
			break;

			case 12:
				try
				{
					that.clearSelection();
                    that.updateStatus();
                    that.setState(that.currentState);
					// Switches back to the earlier instrument only when one was recorded.
					if(that.previousInstrument != null)
					{
						that.drawCore.setInstrument(that.previousInstrument);
					}
				}
				catch(Throwable th)
				{
					Logger.log("onApplyClick error: " + th.getMessage());
					Logger.error(th);
				}
				break;

			case 13:
			{
				RangeValue filter = that.sizeFilter;
				if(filter != null)
				{
					// The clamped filter value is truncated to int, so 12.9 becomes 12.
					that.sizeValue = (int)filter.getClampedValue();
					that.drawCore.invalidateView();
				}
			}
			break;

			case 14:
				try
				{
					that.selectRegion();
				}
				catch(Throwable th)
				{
					Logger.showError(R.string.selection_failed, that.drawCore.activity);
					Logger.error(th);
					// A failure here returns the layer to state 1, whereas mode 1 falls back to
					// state 0.
					that.setState(1);
				}
				break;

			case 15:
			{
				RangeValue filter = that.effectFilter;
				if(filter != null)
				{
					try
					{
						// Flips backgroundRemoved, clears backgroundVisible when removal is turned
						// off, and makes filter.animated follow the new flag. If applySelection
						// returns false, all three are restored, with backgroundVisible taken from
						// savedBackgroundVisible.
						boolean oldRemoved = that.backgroundRemoved;
						that.backgroundRemoved = !oldRemoved;
						
						if(oldRemoved)
						{
							that.backgroundVisible = false;
						}
						
						filter.animated = that.backgroundRemoved;
                        
						if(!that.applySelection())
						{
							that.backgroundRemoved = oldRemoved;
							that.backgroundVisible = that.savedBackgroundVisible;
							that.effectFilter.animated = oldRemoved;
						}
					}
					catch(Throwable th)
					{
						Logger.error(th);
					}
				}
			}
			break;

			case 16:
				try
				{
					// The mirror toggles change only the flag and redraw; nothing goes through
					// applySelection.
					that.mirrorHorizontal = !that.mirrorHorizontal;
					that.drawCore.invalidateView();
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
				break;

			case 17:
				try
				{
					that.mirrorVertical = !that.mirrorVertical;
					that.drawCore.invalidateView();
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
				break;

			case 18:
				try
				{
					that.hiddenOnPhoto = false;
					// Modes 18 and 19 set hiddenOnPhoto first and put the old value back when
					// applySelection returns false.
					if(!that.applySelection())
					{
						that.hiddenOnPhoto = true;
					}
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
				break;

			case 19:
				try
				{
					that.hiddenOnPhoto = true;
					if(!that.applySelection())
					{
						that.hiddenOnPhoto = false;
					}
				}
				catch(Throwable th)
				{
					Logger.error(th);
				}
				break;

			case 20:
			{
				DrawCore drawCore = that.drawCore;
				
				try
				{
					// Each break inside this try leaves the switch, so below API 11, or when
					// captureBitmap returns null, nothing is copied.
					if(Build.VERSION.SDK_INT < 11)
					{
					    break;
					}
					
					Bitmap bmp = that.captureBitmap();
					if(bmp == null)
					{
					    break;
					}
	
					try
					{
						File cacheDir = drawCore.activity.getCacheDir();
						File imageFile = new File(cacheDir, "clipboard_image.png");
	
						// try-with-resources closes the stream before the URI is built, so the
						// file is complete when the clipboard reads it; PNG is lossless, so the
						// quality argument has no effect.
						try(FileOutputStream out = new FileOutputStream(imageFile))
						{
							bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						}
		             	// The fixed file name means each copy overwrites the previous image. The
		             	// URI has the authority packageName plus ".clipboard_provider" and the
		             	// path cache/clipboard_image.png.
		             	Uri imageUri = Uri.parse("content://" + drawCore.activity.getPackageName()
								+ ".clipboard_provider/cache/" + imageFile.getName());
						Logger.log("imageUri: " + imageUri);
	                    // Gives the system UI package read access to this URI.
	                    drawCore.activity.grantUriPermission("com.android.systemui", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
						ContentResolver resolver = drawCore.activity.getContentResolver();
						ClipData clip = ViewUtils3.createImageClip(resolver, imageUri);
						ClipboardManager cb = (ClipboardManager)drawCore.activity.getSystemService(Context.CLIPBOARD_SERVICE);
						cb.setPrimaryClip(clip);
					}
					finally
					{
					    // Recycles only a bitmap that captureBitmap created, never bitmap.
					    // This runs even if writing or the clipboard call fails.
					    if(bmp != that.bitmap && bmp.isRecycled() == false)
					    {
					        bmp.recycle();
					    }
					}
				}
				catch(Throwable th)
				{
					Logger.log("onCopyToClipboardClick error: " + th.getMessage());
					Logger.error(th);
				}
			}
			break;

			case 21:
				that.finishSelection();
				break;

			// Modes 22, 23 and 24 set states 3, 2 and 0; any other unlisted mode falls to state 1.
			case 22: that.setState(3); break;

			case 23: that.setState(2); break;

			case 24: that.setState(0); break;

    		default: that.setState(1);
		}
	}
}
