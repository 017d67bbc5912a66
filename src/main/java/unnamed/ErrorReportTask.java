/*
 * Applies the outcome of a finished text job, but only if the job's thread, project and current
 * page still match the host tool's context. It may then mark the layer visible and stamp its time.
 * After that it either shows a toast for an error, or records the text in history and then resets
 * the tool or moves it on for the next entry. Whatever happens, the finally block clears the
 * drawing thread if it still belongs to this job, calls callback.complete() and redraws the view.
 */
package unnamed;

import android.graphics.Point;

import com.zalverio.FP_sDraw.R;

public final class ErrorReportTask implements Runnable {
    public final TextTool host;
    public final Thread thread;
    public final Project document;
    public final Page page;
    public final boolean saveRequested;
    public final Layer state;
    public final Throwable error;
    public final String text;
    public final boolean finished;
    public final JobDialog callback;

    public ErrorReportTask(TextTool host, Thread thread, Project document, Page page, boolean saveRequested, Layer state, Throwable error, String text, boolean finished, JobDialog callback) {
        this.host = host;
        this.thread = thread;
        this.document = document;
        this.page = page;
        this.saveRequested = saveRequested;
        this.state = state;
        this.error = error;
        this.text = text;
        this.finished = finished;
        this.callback = callback;
    }

    @Override
    public final void run() {
        TextTool host = this.host;
        Thread thread = this.thread;
        Project document = this.document;
        Page page = this.page;
        boolean saveRequested = this.saveRequested;
        Layer state = this.state;
        Throwable error = this.error;
        String text = this.text;
        boolean finished = this.finished;
        JobDialog callback = this.callback;
        // The default toast text for failures inside run(); it is replaced with the out-of-memory
        // message when that is the cause.
        int messageId = R.string.error;
        try {
            try {
                // A newer job, another project or a page change since the job began makes the
                // result stale. Nothing is applied, but the finally block still runs.
                if (host.context.drawingThread == thread && host.context.project == document && document.getCurrentPage() == page) {
                    // Marks the layer visible, stamps lastModified with the current wall-clock
                    // time and reports the edit as finished with true.
                    if (saveRequested) {
                        state.visible = true;
                        Point point = Utils.displaySize;
                        state.lastModified = System.currentTimeMillis();
                        document.onEditFinished(true);
                    }
                    if (error != null) {
                        Logger.showToast(error instanceof OutOfMemoryError
                                ? R.string.not_enough_memory_try_make_canvas_smaller
                                : R.string.error, host.context.activity);
                    } else {
                        // The text is added to history before the identity check, so it is
                        // recorded even when a newer job has replaced host.text. That check
                        // compares references, not contents.
                        document.addTextHistory(text);
                        // Only the job that is still current may update the tool
                        if (host.text == text) {
                            host.context.drawingThread = null;
                            // finished resets the tool. Otherwise 20dp in each axis on screen is
                            // converted to image units in host.delta, added to the centre, and
                            // then clamped.
                            if (finished) {
                                host.reset();
                            } else {
                                host.context.viewport.mapVectorToImage(Utils.dpToPx(20), Utils.dpToPx(20), host.delta);
                                host.center.x += host.delta.x;
                                host.center.y += host.delta.y;
                                host.clampToBounds();
                            }
                        }
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                // Failures while applying the result are logged and shown as a toast instead of
                // leaving run().
                Logger.error(e);
                if (e instanceof OutOfMemoryError) {
                    messageId = R.string.not_enough_memory_try_make_canvas_smaller;
                }
                Logger.showToast(messageId, host.context.activity);
            }
        } finally {
            // Cleared only when this job still owns it, so a newer job's thread is left alone.
            if (host.context.drawingThread == thread) {
                host.context.drawingThread = null;
            }
            // complete() runs on every path, including stale results and caught failures.
            callback.complete();
            host.context.invalidateView();
        }
    }
}
