/*
 * Draws a pixelated overlay over the camera frame area. A vignette bitmap is built from a radial
 * gradient plus faint noise. It is then sampled into square cells of the configured mosaic size,
 * and the cached mosaic is drawn at the frame's top-left corner. Both bitmaps and the last cell
 * size persist across calls and are rebuilt only when the frame size or the mosaic size changes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public final class PixelateDrawable implements PreviewOverlay {
	public final Paint paint = new Paint();
	public Bitmap vignette = null;
	public Bitmap mosaic = null;
	/**
	 * -1 never matches a real cell size, so it forces the mosaic to be filled on the next call.
	 */
	public int lastPixelSize = -1;

	/**
	 * Reports false unconditionally; drawOverlay still draws whenever it is called.
	 */
	@Override
	public final boolean isVisible() {
		return false;
	}

	@Override
	public final void drawOverlay(Canvas canvas, RectF cameraFrame, int width, int height) {
		// The cell size is read from settings on every call. The loops advance by it, so it must
		// be positive.
		int pixelSize = (Integer) AppSettings.get(AppSettings.mosaicSize());
		if (this.vignette == null || this.vignette.getWidth() != (int) cameraFrame.width()
				|| this.vignette.getHeight() != (int) cameraFrame.height()) {
			this.vignette = Bitmap.createBitmap((int) cameraFrame.width(), (int) cameraFrame.height(),
					Bitmap.Config.ARGB_8888);
			Canvas vignetteCanvas = new Canvas(this.vignette);
			// The gradient is centred in the frame with a radius of 40% of the frame width, for
			// example 250 for a 625-wide frame, and it clamps beyond that radius.
			this.paint.setShader(new RadialGradient(cameraFrame.width() / 2.0f, cameraFrame.height() / 2.0f,
					cameraFrame.width() * 0.4f, -1, -16777216, Shader.TileMode.CLAMP));
			vignetteCanvas.drawRect(0.0f, 0.0f, this.vignette.getWidth(), this.vignette.getHeight(), this.paint);
			this.paint.setShader(null);
			// Noise is blended at alpha 110 of 255, then alpha is restored so later drawing with
			// the shared paint is not left at the reduced value.
			this.paint.setAlpha(110);
			vignetteCanvas.drawBitmap(Utils.createNoiseBitmap(this.vignette.getWidth(), this.vignette.getHeight(), 0.03D, -1),
					0.0f, 0.0f, this.paint);
			this.paint.setAlpha(255);
		}

		if (this.mosaic == null || this.mosaic.getWidth() != (int) cameraFrame.width()
				|| this.mosaic.getHeight() != (int) cameraFrame.height()) {
			this.mosaic = Bitmap.createBitmap((int) cameraFrame.width(), (int) cameraFrame.height(),
					Bitmap.Config.ARGB_8888);
			// A new mosaic bitmap is blank, so resetting the cached size forces its cells to be
			// filled below.
			this.lastPixelSize = -1;
		}

		if (this.lastPixelSize != pixelSize) {
			this.paint.setAntiAlias(false);
			Canvas mosaicCanvas = new Canvas(this.mosaic);
			// Unless square corners are set, cells are clipped to a rectangle with 6dp rounded
			// corners.
			if (!AppSettings.isSquareCorners()) {
				Path path = new Path();
				path.addRoundRect(new RectF(0.0f, 0.0f, this.mosaic.getWidth(), this.mosaic.getHeight()), Utils.dp(6),
						Utils.dp(6), Path.Direction.CW);
				mosaicCanvas.clipPath(path);
			}

			// fill each cell with the color sampled at its center
			for (int x = 0; x < this.mosaic.getWidth(); x += pixelSize) {
				for (int y = 0; y < this.mosaic.getHeight(); y += pixelSize) {
					// Edge cells are clamped to the bitmap. For example, width 100 and size 30
					// give cells starting at 0, 30, 60 and 90, with the last one spanning 90 to
					// 100 and sampled at x 95.
					int right = Math.min(x + pixelSize, this.vignette.getWidth());
					int bottom = Math.min(y + pixelSize, this.vignette.getHeight());
					int pixelCenterX = x + (right - x) / 2;
					int pixelCenterY = y + (bottom - y) / 2;
					this.paint.setColor(this.vignette.getPixel(pixelCenterX, pixelCenterY));
					mosaicCanvas.drawRect(x, y, right, bottom, this.paint);
				}
			}

			this.lastPixelSize = pixelSize;
		}

		canvas.drawBitmap(this.mosaic, cameraFrame.left, cameraFrame.top, this.paint);
	}
}
