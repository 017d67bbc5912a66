/*
 * Each bind call takes a brush's last preview render time and its computed load and smooths both
 * with an exponential moving average of weight 0.3. It writes them into the time label, showing
 * the tip once the smoothed load reaches 80 and hiding it below 70. Smoothing restarts whenever
 * pixel mode or the preview view size changes.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

/**
 * Smooths and shows the preview render time and load.
 */
public final class RenderTimeDisplay implements PanelCallback {
	public final BrushSettingsDialog host;
	public final TextView timeView;
	public final TextView tipView;

	/**
	 * -1 means no sample yet, so the next sample is taken as it is.
	 */
	public double smoothedPreviewMs;
	public double smoothedLoadMs;
	public boolean lastPreviewMode;
	public int lastWidth;
	public int lastHeight;

	public RenderTimeDisplay(final BrushSettingsDialog host, final TextView tipView, final TextView timeView) {
		this.tipView = tipView;
		this.timeView = timeView;
		this.host = host;
		this.smoothedPreviewMs = -1.0;
		this.smoothedLoadMs = -1.0;
	}

	@Override
	public int getSpan(final boolean pixelMode) {
		return host.brushProvider.getIndex(pixelMode);
	}

	@Override
	public void bind(final Brush brush) {
		final BrushSettingsDialog h = host;
		final Context ctx = h.context;

		int w = h.previewView.getWidth();
		int ht = h.previewView.getHeight();

		// A new mode or preview size makes older timings not comparable, so both averages and the
		// tip are reset.
		if (lastPreviewMode != h.pixelMode || lastWidth != w || lastHeight != ht) {
			smoothedPreviewMs = -1.0;
			smoothedLoadMs = -1.0;
			tipView.setVisibility(View.GONE);
		}
		lastPreviewMode = h.pixelMode;
		lastWidth = w;
		lastHeight = ht;

		// Calculate and format time metrics with smoothing
		double rawPreviewMs = (double) brush.elapsedNanos / 1000000.0;
		double alpha = 0.3;
		if (smoothedPreviewMs < 0.0) {
			smoothedPreviewMs = rawPreviewMs;
		} else {
			// For example, a smoothed 10 ms and a new 20 ms give 10 + (20 - 10) * 0.3 = 13 ms.
			smoothedPreviewMs = smoothedPreviewMs + ((rawPreviewMs - smoothedPreviewMs) * alpha);
		}

		double rawLoadMs = brush.computeRate(AppSettings.getPreviewSetting(), Utils.getDevicePerformance(ctx));
		// A negative value means no load is available: the load average resets and only the render
		// time is shown.
		if (rawLoadMs < 0.0) {
			smoothedLoadMs = -1.0;
			tipView.setVisibility(View.GONE);
			timeView.setText(ctx.getString(R.string.tip_preview_render_time, smoothedPreviewMs));
		} else {
			if (smoothedLoadMs < 0.0) {
				smoothedLoadMs = rawLoadMs;
			} else {
				smoothedLoadMs = smoothedLoadMs + ((rawLoadMs - smoothedLoadMs) * alpha);
			}
			timeView.setText(ctx.getString(R.string.tip_preview_render_time_with_load, smoothedPreviewMs, smoothedLoadMs));
			// Between 70 and 80 the tip keeps its last visibility, so it does not flicker when the
			// load hovers near one threshold.
			if (smoothedLoadMs >= 80.0) {
				tipView.setVisibility(View.VISIBLE);
			} else if (smoothedLoadMs < 70.0) {
				tipView.setVisibility(View.GONE);
			}
		}
	}
}
