/*
 * Handles the save click by taking the crop from a CropView and saving it to the gallery as a
 * dated PNG. On success it shows the saved file name and closes the activity. Any exception is
 * logged rather than thrown.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SaveCroppedActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SaveCroppedClickListener implements View.OnClickListener
{
	public final SaveCroppedActivity activity;
	public final CropView cropView;
	public final int defaultWidth;
	public final int defaultHeight;

	public SaveCroppedClickListener(final SaveCroppedActivity activity, final CropView cropView, final int defaultWidth, final int defaultHeight)
	{
		this.activity = activity;
		this.cropView = cropView;
		this.defaultWidth = defaultWidth;
		this.defaultHeight = defaultHeight;
	}

	@Override public void onClick(final View view)
	{
		final SaveCroppedActivity activity = this.activity;
		final CropView cropView = this.cropView;
		final int defWidth = this.defaultWidth;
		final int defHeight = this.defaultHeight;

		try
		{
			Logger.log("CLICK: save fragment");
			final Bitmap cropBitmap = cropView.getCropBitmap();
			Bitmap finalBitmap = cropBitmap;

			// Only crops with an aspect ratio are scaled, to defaultWidth by defaultHeight.
			// Otherwise the crop keeps its own size.
			if(cropView.hasAspectRatio())
				finalBitmap = Utils.scaleBitmap(cropBitmap, defWidth, defHeight);

			final String prefix = new SimpleDateFormat("yyyyMMdd_", Locale.US).format(new Date());
			// The name joins the yyyyMMdd date, the word Cropped and the epoch time in seconds,
			// and is then passed through sanitizeFileName.
			final String fileName = Utils.sanitizeFileName(prefix + "Cropped" + "_" + (System.currentTimeMillis() / 1000L) + ".png");

			final File saved = Utils.saveImageToGallery(activity, finalBitmap, fileName, Bitmap.CompressFormat.PNG, null);
			// A null result means no file came back, so the activity stays open and no message is
			// shown.
			if(saved != null)
			{
				Logger.showMessage(activity, activity.getString(R.string.export_done) + ":\n" + saved.getName());
				activity.finish();
			}
		}
		catch(final Exception e)
		{
			Logger.error(e);
		}
	}
}
