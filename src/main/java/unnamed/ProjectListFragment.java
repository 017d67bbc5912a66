/*
 * Controller for the project picker screen that keeps its own fragment bookkeeping: index,
 * who-string, lifecycle flags and an arguments bundle. It implements ComponentCallbacks and the
 * context-menu listener itself. createView reads the project directories and gallery flag from the
 * arguments and builds an empty root FrameLayout. showLoadingState then fills that root with a
 * spinner and starts a background ProjectListTask. Opening a project, starting a new one or
 * opening the gallery is reported to the host OpenProjectActivity as a RESULT_OK intent with a
 * marker extra, after which the activity finishes. Static helpers start zip export through the
 * system document creator and ORA export on a worker thread.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class ProjectListFragment implements ComponentCallbacks, View.OnCreateContextMenuListener
{
	/**
	 * Classes loaded by instantiate, keyed by class name and shared by all instances; each name is
	 * loaded once and then reused.
	 */
	public static final HashMap fragmentClassCache = new HashMap();
	public ArrayList<ProjectVersions> projects;
	public File legacyProjectDir;
	public File projectDir;
	public FrameLayout inflatedView;
	public FrameLayout contentView;
	public FrameLayout headerView;
	public FrameLayout rootView;
	public AbsListView listView;
	public OpenProjectActivity hostActivity;
	public ProjectListFragment parentFragment;
	public FragmentManagerImpl fragmentManager;
	public FragmentManagerImpl childManager;
	public ProjectListFragment targetFragment;
	public Bundle arguments;
	public Bundle savedState;
	public String tagName;
	public String fragmentWho;
	public SparseArray savedViewState;
	public ViewGroup containerView;
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the fragment must be
	 * built on a thread that has one, normally the main thread.
	 */
	public final Handler mainHandler;
	public CountLabelUpdater loadTask;
	public Thread loaderThread;
	
	public int lifecycleState;
	public int fragmentIndex;
	public int retainIndex;
	public int targetRequestCode;
	public int fragmentId;
	public int containerViewId;
	public int containerId;
	public int pendingSequence;
	public int pendingState;
	public boolean hasSavedState;
	public boolean galleryEnabled;
	public boolean isMenuHidden;
	public boolean isInflated;
	public boolean hasMenuItems;
	public boolean wasRestored;
	public boolean needsRefresh;
	public boolean isResumed;
	public boolean isVisibleFlag;
	public boolean isInLayout;
	public boolean isDetached;
	public boolean hasView;
	public boolean isRemoving;
	public boolean isStopped;
	public boolean isDetachedFlag;
	public boolean menuVisible;
	public boolean isHidden;
	public boolean isLoading;

	public ProjectListFragment()
	{
		this.mainHandler = new Handler();
		this.pendingState = 0;
		// The fragment index and target request code start at -1, meaning unassigned.
		this.fragmentIndex = -1;
		this.targetRequestCode = -1;
		this.menuVisible = true;
		this.isVisibleFlag = true;
		this.isLoading = false;
		this.loadTask = null;
		this.loaderThread = null;
		this.galleryEnabled = false;
	}
	
	public static void startExportIntent(Activity activity, File exportFile, String defaultName)
	{
		try
		{
			// ACTION_CREATE_DOCUMENT exists only from API 19, so older devices just get a dialog
			// that shows the file's path.
			if (Build.VERSION.SDK_INT < 19)
			{
				StyledDialog dialog = new StyledDialog(activity);
				String msg = activity.getString(R.string.file_export_requires_android_4_4, exportFile.getAbsolutePath());
				dialog.setMessage(msg);
				dialog.setIcon(R.drawable.ic_export);
				dialog.show();
				return;
			}
			else
			{
				OpenProjectActivity.exportFile = exportFile;
				OpenProjectActivity.exportPending = false;
				Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
				intent.addCategory("android.intent.category.OPENABLE");
				intent.setType("application/zip");
				// Locale.US keeps the date digits in ASCII whatever the device locale is.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd ", Locale.US);
				Date date = new Date();
				// Only the dated name goes through sanitizeFileName; the underscore, the epoch
				// milliseconds and ".zip" are appended afterwards, so sanitizing never changes
				// them.
				String dateStr = format.format(date) + defaultName;
				String safeName = Utils.sanitizeFileName(dateStr);
				safeName += "_" + System.currentTimeMillis() + ".zip";
			    intent.putExtra("android.intent.extra.TITLE", safeName);
			    activity.startActivityForResult(intent, 344);
				return;
			}
		}
		catch (Exception ex)
		{
			// Any exception, including ActivityNotFoundException when no app handles the intent,
			// shows the no-export-app message and is logged.
			Logger.showMessage(R.string.no_export_app, activity);
			Logger.error(ex);
		}
	}
	
	public static void exportAsOra(final Activity activity, final Project project)
	{
		try
		{
			// With no project or no backing file there is nothing to export, so the method returns
			// silently.
			if (project == null)
				return;
			if (project.file == null)
				return;
			if (Build.VERSION.SDK_INT < 19)
			{
				StyledDialog dialog = new StyledDialog(activity);
				String msg = activity.getString(R.string.file_export_requires_android_4_4, project.file.getAbsolutePath());
				dialog.setMessage(msg);
				dialog.setIcon(R.drawable.ic_export);
				dialog.show();
				return;
			}
			JobDialog dialog = new JobDialog(activity, null, null, activity.getString(R.string.export_as_ora) + "...");
			dialog.show();
			// The dialog is shown first, and the export then runs on a new plain thread through
			// BackgroundTask2, which receives both the activity and the dialog.
			BackgroundTask2 task = new BackgroundTask2(project, activity, dialog, 10);
			new Thread(task).start();
		}
		catch (Exception ex)
		{
			Logger.showMessage(R.string.no_export_app, activity);
			Logger.error(ex);
		}
	}

	public static ProjectListFragment instantiate(Context context, String className, Bundle args)
	{
		try
		{
	        // Looks the class up in the shared cache first, so the context's class loader is asked
	        // for each name only once.
	        Class clazz = (Class)fragmentClassCache.get(className);
	        if (clazz == null)
	        {
	            clazz = context.getClassLoader().loadClass(className);
	            fragmentClassCache.put(className, clazz);
	        }
	        // newInstance needs a public no-argument constructor; if the class is not a
	        // ProjectListFragment, the cast throws ClassCastException, which is not wrapped.
	        ProjectListFragment instance = (ProjectListFragment)clazz.newInstance();
	        if (args != null)
	        {
	            // The bundle gets the fragment's class loader so parcelable arguments unmarshal
	            // with the right classes.
	            args.setClassLoader(instance.getClass().getClassLoader());
	            instance.arguments = args;
	        }
	        return instance;
		}
		catch (ClassNotFoundException ex)
		{
			// The three reflective failures are each rethrown as WrappedException with the same
			// message and the original cause.
			throw new WrappedException("Unable to instantiate fragment " + className + ": make sure class name exists, is public, and has an"
										+ " empty constructor that is public", ex);
		}
		catch (InstantiationException ex)
		{
			throw new WrappedException("Unable to instantiate fragment " + className + ": make sure class name exists, is public, and has an"
										+ " empty constructor that is public", ex);
		}
		catch (IllegalAccessException ex)
		{
			throw new WrappedException("Unable to instantiate fragment " + className + ": make sure class name exists, is public, and has an"
										+ " empty constructor that is public", ex);
		}
	}
	
	public static ProjectListFragment newInstance(File projectDir, File legacyProjectDir, boolean galleryActive)
	{
		Logger.log("Create instance of ProjectListFragment for " + projectDir.getAbsolutePath() + "...");
		ProjectListFragment fragment = new ProjectListFragment();
		Bundle args = new Bundle();
		// Stores absolute path strings under "path" and "legacypath" and the gallery flag under
		// "showGallery"; createView reads the same keys back.
		args.putString("path", projectDir.getAbsolutePath());
		args.putString("legacypath", legacyProjectDir.getAbsolutePath());
		args.putBoolean("showGallery", galleryActive);
		if (fragment.fragmentIndex >= 0)
			throw new IllegalStateException("Fragment already active");
		fragment.arguments = args;
		return fragment;
	}

	public void onNewProjectClick()
	{
		try
		{
			Logger.log("CLICK NEW PROJECT");
			Intent intent = new Intent();
			intent.putExtra("newProject", "yes");
			// The result is sent only when an activity is attached; otherwise the click just logs
			// and returns.
			if (hostActivity == null)
				return;
			hostActivity.setResult(Activity.RESULT_OK, intent);
			hostActivity.finish();
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}
	
	public void onGalleryClick()
	{
		try
		{
			Logger.log("CLICK GALLERY");
			Intent intent = new Intent();
			intent.putExtra("openGallery", "yes");
			if (hostActivity == null)
				return;
			hostActivity.setResult(Activity.RESULT_OK, intent);
			hostActivity.finish();
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}
	
	public FrameLayout createView()
	{
		if (childManager != null)
			childManager.stateSaved = false;
		if (arguments != null)
		{
			// getString can return null even when the key exists, and the null checks below then
			// leave the existing File field as it was.
			String projectPathStr = "", legacyProjectDir0 = "";
			if (arguments.containsKey("path"))
				projectPathStr = arguments.getString("path");
			if (arguments.containsKey("showGallery"))
				galleryEnabled = arguments.getBoolean("showGallery");
			if (arguments.containsKey("legacypath"))
				legacyProjectDir0 = arguments.getString("legacypath");
			if (projectPathStr != null)
				projectDir = new File(projectPathStr);
			if (legacyProjectDir0 != null)
				legacyProjectDir = new File(legacyProjectDir0);
		}
		Logger.log("Create view for " + projectDir + "...");
		// hostActivity must already be set; each call replaces rootView with a new, empty
		// FrameLayout.
		rootView = new FrameLayout(hostActivity);
		return rootView;
	}
	
	public void showLoadingState()
	{
		// Called off the main thread, the method hands off to a ProjectListTask on the UI thread
		// and returns, so the view changes below only run on the main thread.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			hostActivity.runOnUiThread(new ProjectListTask(0, this));
			return;
		}
		LoadingArcView loadingSpinner = new LoadingArcView(hostActivity);
		TextView loadingLabel = new TextView(hostActivity);
		loadingLabel.setText(R.string.loading_projects_);
		loadingLabel.setTextSize(20);
		loadingLabel.setTextColor(MainMenuDialog.textColor);
		LinearLayout loadingLayout = new LinearLayout(hostActivity);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = android.view.Gravity.CENTER;
		loadingLayout.setLayoutParams(layoutParams);
		loadingLayout.setOrientation(LinearLayout.VERTICAL);
		loadingLayout.setGravity(android.view.Gravity.CENTER);
		loadingLayout.addView(loadingSpinner);
		loadingLayout.addView(loadingLabel);
		// Old content is removed so the spinner and label are the only children of rootView.
		rootView.removeAllViews();
		rootView.addView(loadingLayout);
		// Projects load on a new background thread, and loaderThread keeps its reference.
		loaderThread = new Thread(new ProjectListTask(1, this));
		loaderThread.start();
	}
	
	public void setFragmentIndex(int index, ProjectListFragment parent)
	{
		fragmentIndex = index;
		if (parent != null)
		{
			// Builds a hierarchical id: index 3 under a parent whose id is "android:fragment:2"
			// gives "android:fragment:2:3".
			fragmentWho = parent.fragmentWho + ":" + fragmentIndex;
		}
		else
		{
			fragmentWho = "android:fragment:" + fragmentIndex;
		}
	}
	
	public void setUserVisible(boolean isUserVisible)
	{
		// When a stopped fragment becomes visible before pendingState reaches 4, its start is
		// resumed: deferred if the manager is executing actions, otherwise done now by moving it
		// to the manager's current state.
		if (!this.isVisibleFlag && isUserVisible && this.pendingState < 4)
		{
	        final FragmentManagerImpl fm = fragmentManager;
	        if (isStopped)
	        {
	        	if (fm.executingActions)
	        	{
	        		fm.havePendingDeferredStart = true;
	        	}
	        	else
	        	{
		            isStopped = false;
		            fm.moveToState(this, fm.currentState, 0, 0, false);
	        	}
	        }
		}
		// Both flags are always updated, so hiding a fragment also marks it stopped.
		this.isVisibleFlag = isUserVisible;
		this.isStopped = !isUserVisible;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Identity equality: two fragments are equal only when they are the same object.
		return this == o;
	}

	public Resources getResources()
	{
		Context activity = hostActivity;
		// Throws IllegalStateException instead of returning null when no activity is attached.
		if (activity == null)
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		return activity.getResources();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only marks the list for refresh; nothing reloads here.
		needsRefresh = true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		hostActivity.onCreateContextMenu(contextMenu, v, menuInfo);
	}

	public void openProject(final Project target)
	{
		try
		{
			// A null target or a null file throws NullPointerException, which the catch logs, and
			// the activity then stays open.
			Logger.log("Project: " + target.getName2());
			Intent intent = new Intent();
			intent.putExtra("path", target.file.getAbsolutePath());
			Logger.log("path: " + target.file.getAbsolutePath());
			hostActivity.setResult(Activity.RESULT_OK, intent);
			hostActivity.finish();
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}
	
	@Override
	public void onLowMemory()
	{
		// Like a configuration change, low memory only sets the refresh flag.
		needsRefresh = true;
	}

	@Override
	public String toString()
	{
		// The identity prefix comes from PoolAndProfiler, then the optional index, id and tag, and
		// a closing brace; for example, a fragmentId of 255 appears as " id=0xff".
		StringBuilder builder = new StringBuilder(128);
		PoolAndProfiler.appendObjectId(this, builder);
		if (fragmentIndex >= 0)
		{
			builder.append(" #");
			builder.append(fragmentIndex);
		}
		if (fragmentId != 0)
		{
			builder.append(" id=0x");
			builder.append(Integer.toHexString((int)fragmentId));
		}
		if (tagName != null)
		{
			builder.append(" ");
			builder.append(tagName);
		}
		builder.append('}');
		return builder.toString();
	}
}
