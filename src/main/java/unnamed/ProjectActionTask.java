/*
 * Runs one of two project-list actions under a progress dialog. Action 0 reloads the project from
 * its file, clears every page's history, saves the result as a new file and deletes the old files;
 * any other action reloads it and saves a copy with a fresh id, a prefixed name and the current
 * time. Both paths update the dialog message before loading and before saving, turn failures into
 * a toast plus a log entry, and finally complete the dialog and put the owning list fragment back
 * into its loading state.
 */
package unnamed;

import android.content.Context;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

public final class ProjectActionTask implements Runnable {

	public final Context context;

	public final Project project;

	public final int actionType;

	public final JobDialog progress;

	public final ProjectListAdapter owner;

	public ProjectActionTask(ProjectListAdapter owner, JobDialog progress, Project project, Context context, int actionType) {
		this.actionType = actionType;
		this.owner = owner;
		this.progress = progress;
		this.project = project;
		this.context = context;
	}

	@Override
	public final void run() {
		JobDialog progress = this.progress;
		Context context = this.context;
		Project project = this.project;
		ProjectListAdapter owner = this.owner;
		if (actionType == 0) {
			// Re-save the project with the history of every page cleared
			ProjectListFragment fragment = owner.host;
			try {
				Project project2 = new Project();
				// The list reference is taken before load, so the loop only sees pages if load
				// fills this same list.
				ArrayList<Page> pages = project2.pages;
				progress.setMessageRes(R.string.opening_);
				project2.load(project.file, context, progress);
				for (int i = 0; i < pages.size(); i++) {
					pages.get(i).clearHistory();
				}
				progress.setMessageRes(R.string.saving_project);
				project2.save(Project.getProjectsDir(context), project2.generateFileName(), context, progress, false, null);
				// The old files are deleted only after the new save returned without throwing, so
				// a failed save leaves the original in place.
				project.deleteFiles();
				Logger.showToast(R.string.clear_history_done, context);
			}
			catch (ErrorCodeException e) {
				Logger.showToast(e.code, context);
				Logger.error(e);
			}
			catch (Exception e) {
				Logger.showToast(R.string.error, context);
				Logger.error(e);
			}
			catch (OutOfMemoryError e) {
				Logger.showToast(R.string.not_enough_RAM_memory_to_open_this_project, context);
				Logger.error(e);
			}
			finally {
				progress.complete();
				fragment.showLoadingState();
			}
		}
		else {
			// Save a copy of the project under a new id and name
			ProjectListFragment fragment = owner.host;
			try {
				Project project2 = new Project();
				progress.setMessageRes(R.string.opening_);
				project2.load(project.file, context, progress);
				// A new id and file name keep the copy from overwriting the source, whose files
				// are left untouched.
				project2.id = Utils.generateId();
				project2.name = context.getString(R.string.copyya) + " " + project2.getName2();
				project2.dateSaved = System.currentTimeMillis();
				progress.setMessageRes(R.string.saving_project);
				project2.save(Project.getProjectsDir(context), project2.generateFileName(), context, progress, true, null);
				Logger.showToast(R.string.export_done, context);
			}
			catch (ErrorCodeException e) {
				Logger.showToast(e.code, context);
				Logger.error(e);
			}
			catch (Exception e) {
				Logger.showToast(R.string.error, context);
				Logger.error(e);
			}
			catch (OutOfMemoryError e) {
				Logger.showToast(R.string.not_enough_RAM_memory_to_open_this_project, context);
				Logger.error(e);
			}
			finally {
				progress.complete();
				fragment.showLoadingState();
			}
		}
	}
}
