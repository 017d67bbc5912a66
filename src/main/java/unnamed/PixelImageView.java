/*
 * Shows one bitmap resource scaled uniformly to fit the view and centred in it, with bitmap
 * filtering off so each pixel stays a hard-edged block. setImageResource decodes at native size,
 * drops the cached scaled copy and invalidates. onDraw rebuilds the scaled copy only when the
 * target size differs from the cached one.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class PixelImageView extends View {
	public final Paint paint;
	public Bitmap image;
	public Bitmap scaledImage;

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (image == null) {
			return;
		}

		// Get canvas size
		int cw = getWidth();
		int ch = getHeight();

		// Get the original bitmap's width and height
		int ow = image.getWidth();
		int oh = image.getHeight();

		// Calculate scale
		float scale = Math.min((float) cw / ow, (float) ch / oh);

		// Scale both dimensions
		int sw = Math.round(ow * scale);
		int sh = Math.round(oh * scale);

		// Reuse bitmap
		if (scaledImage == null || !(scaledImage.getWidth() == sw && scaledImage.getHeight() == sh)) {
			// The final false turns off filtering, so scaling repeats pixels rather than blurring
			// them.
			scaledImage = Bitmap.createScaledBitmap(image, sw, sh, false);
		}

		// Calculate image position (center it)
		int ix = (cw - sw) / 2;
		int iy = (ch - sh) / 2;

		// Draw
		paint.setFilterBitmap(false);
		canvas.drawBitmap(scaledImage, ix, iy, paint);
	}

	public void setImageResource(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the resource at its stored pixel size, whatever the screen density.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		image = BitmapFactory.decodeResource(getResources(), resId, options);
		scaledImage = null;
		Logger.log("Loaded pixel image: " + image.getWidth() + " x " + image.getHeight());
		invalidate();
	}

	public PixelImageView(Context context) {
		super(context);
		paint = new Paint();
		new Rect();
		new Rect();
	}
}
