/*
 * Renders the text tool's text into a layer on a worker thread, using only values copied into
 * final fields when the task was built. It lays the text out in a fresh TextFitter and draws it
 * while the CanvasDrawer records. A history step is added only if pixels changed. Success or a
 * caught Exception or OutOfMemoryError ends the same way: one ErrorReportTask posted to the tool's
 * handler.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Background job of TextTool.applyText: lays the text out again from the copied values, draws it
 * into the active layer as one history step, then hands the result to ErrorReportTask on the
 * editor's handler.
 */
public final class ApplyTextTask implements Runnable {
	public final TextTool tool;
	public final String text;
	public final float width;
	public final float height;
	public final float frameSize;
	public final Typeface typeface;
	public final float textScale;
	public final int gravity;
	public final boolean antialias;
	public final TiledBitmap tiles;
	public final CanvasDrawer canvas;
	public final float centerX;
	public final float centerY;
	public final float rotation;
	public final int opacity;
	public final int textColor;
	public final int fillColor;
	public final int outlineColor;
	public final float outline;
	public final Page page;
	public final Layer layer;
	public final Project project;
	public final boolean closeAfterFinish;
	public final JobDialog progress;

	public ApplyTextTask(TextTool tool, String text, float width, float height, float frameSize, Typeface typeface,
			float textScale, int gravity, boolean antialias, TiledBitmap tiles, CanvasDrawer canvas, float centerX,
			float centerY, float rotation, int opacity, int textColor, int fillColor, int outlineColor, float outline,
			Page page, Layer layer, Project project, boolean closeAfterFinish, JobDialog progress) {
		this.tool = tool;
		this.text = text;
		this.width = width;
		this.height = height;
		this.frameSize = frameSize;
		this.typeface = typeface;
		this.textScale = textScale;
		this.gravity = gravity;
		this.antialias = antialias;
		this.tiles = tiles;
		this.canvas = canvas;
		this.centerX = centerX;
		this.centerY = centerY;
		this.rotation = rotation;
		this.opacity = opacity;
		this.textColor = textColor;
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.outline = outline;
		this.page = page;
		this.layer = layer;
		this.project = project;
		this.closeAfterFinish = closeAfterFinish;
		this.progress = progress;
	}

	@Override
	public final void run() {
		// These keep their defaults unless reached, so a failure after addHistoryStep reports
		// changed as true together with the error.
		boolean changed = false;
		Throwable error = null;
		try {
			// A separate layout, so the tool's own renderer is not touched from this thread.
			TextFitter fitter = new TextFitter();
			fitter.setContent(text, width, height, frameSize, typeface, textScale, gravity);
			Paint paint = new Paint();
			paint.setAntiAlias(antialias);
			canvas.startRecording();
			// Holding the tiles monitor keeps this draw exclusive with other code that locks the
			// same object, as BitmapLayer does with its canvas's tiledBitmap.
			synchronized (tiles) {
				// Same order of colours as the preview: text, backdrop, outline.
				canvas.drawShadowedShape(fitter, centerX, centerY, rotation, opacity, textColor, fillColor, outlineColor,
						outline, paint);
			}
			// Recording must stop before isDirty and makeSnapshot read its outcome.
			canvas.stopRecording();
			changed = canvas.isDirty();
			// Text that leaves every pixel unchanged, such as an empty string, adds no undo entry.
			if (changed) {
				page.addHistoryStep(canvas.makeSnapshot(), canvas.dirtyRect, layer.getLayerId());
			}
			canvas.clearSnapshots();
		} catch (Exception | OutOfMemoryError e) {
			Logger.error(e);
			error = e;
		}
		// Posted outside the try, so the UI side hears back on success and failure alike; the
		// current thread passed is this worker.
		tool.context.handler.post(new ErrorReportTask(tool, Thread.currentThread(), project, page, changed, layer, error,
				text, closeAfterFinish, progress));
	}
}
