/*
 * Loads a project file in two runs of the same task, selected by `mode`. The first run drops the
 * current project, loads a new `Project` from the file, records it in the settings and installs it
 * in `activity.core`. It then posts a second run to the core's view, and that run completes the
 * job dialog, clears `drawingThread` and refreshes the UI. On failure, each path reports to the
 * user, completes the callback, and either starts a new project or posts an `ActivityTask`.
 */
package unnamed;

import android.os.Build;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.io.File;

public final class ProjectLoadTask implements Runnable {

	public final int mode;
	public final MainActivity activity;
	public final File file;
	public final JobDialog callback;

	public ProjectLoadTask(MainActivity activity, File file, final JobDialog callback, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.file = file;
		this.callback = callback;
	}

	@Override
	public final void run() {
		MainActivity activity = this.activity;
		File file = this.file;
		JobDialog callback = this.callback;

		// mode 0 loads the project and then posts the finishing step (any other mode)
		switch (mode) {
		case 0:
			try {
				Logger.log("Loading project file: " + file);
				// Dropping the current project reference before building the new one lets the old
				// project be collected. Below Android O, an explicit collection is also requested
				// before the allocation.
				activity.core.project = null;

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
					System.gc();

				Project project = new Project(activity.core, 800, 1000);
				project.load(file, activity, callback);

				// Preferences and the last-project id are written only after `load` returns; any
				// thrown failure skips them.
				project.savePreferences();
				AppSettings.setLastProjectId(project.getId());

				{
					DrawCore core = activity.core;
					core.project = project;

					if (core.viewport != null)
						core.viewport.resetScale();

					// `View.post` runs the finishing task on the view's UI thread rather than on
					// the loading thread.
					activity.core.view.post(new ProjectLoadTask(activity, file, callback, 1));
				}
			} catch (ErrorCodeException e) {
				Logger.error(e);
				Logger.showMessage(e.code, activity);
				callback.complete();
				if (activity.core != null) {
					activity.core.drawingThread = null;
					activity.core.newProject(true);
				}

			} catch (Exception e) {
				Logger.error(e);
				Logger.showError(R.string.corrupted_file, activity);
				callback.complete();
				if (activity.core != null) {
					activity.core.drawingThread = null;
					activity.core.newProject(true);
				}

			} catch (OutOfMemoryError e) {
				Logger.showMessage(R.string.not_enough_RAM_memory_to_open_this_project, activity);
				Logger.error(e);
				callback.complete();
				if (activity.core != null)
					activity.core.handler.post(new ActivityTask(activity, 1));

			} finally {
				// Clears the marker only when this thread holds it, leaving any other thread's
				// claim on `drawingThread` untouched.
				if (activity.core != null && activity.core.drawingThread == Thread.currentThread()) 
					activity.core.drawingThread = null;
			}
			break;

		default:
			try {
				Logger.log("Finishing loading project: " + file);
				callback.complete();

				activity.core.drawingThread = null;
				activity.core.refreshUi();

			} catch (Exception e) {
				Logger.error(e);
				Logger.showError(R.string.error, activity);
				if (activity.core != null) {
					activity.core.drawingThread = null;
					activity.core.newProject(true);
				}

			} finally {
				// Unlike the loading branch, this branch clears `drawingThread` whichever thread
				// holds it.
				if (activity.core != null)
					activity.core.drawingThread = null;
			}
			break;
		}
	}
}
