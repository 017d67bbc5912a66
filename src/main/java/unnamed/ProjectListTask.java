/*
 * Loads the project list and shows it in the host fragment, with the step chosen by loadMode: 0
 * shows the loading state, 1 loads the list, and any other value builds the list view. Mode 1
 * stores the result in host.projects and then posts work to host.mainHandler. That work is either
 * a message overlay for an empty list or a load error, or a new mode-2 task that reads
 * host.projects back. Mode 2 swaps host.rootView's content for a grid or list bound to a
 * ProjectListAdapter. If that fails, it falls back to a plain scrollable list of names.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;

import java.io.File;
import java.util.ArrayList;

public final class ProjectListTask implements Runnable {
    /**
     * Selects the branch in run(): 0 for the loading state, 1 for loading, anything else for
     * building the view.
     */
    public final int loadMode;
    public final ProjectListFragment host;

    public ProjectListTask(int loadMode, ProjectListFragment host) {
        this.loadMode = loadMode;
        this.host = host;
    }

    @Override
    public void run() {
        switch (loadMode) {
            case 0:
                host.showLoadingState();
                return;
            case 1: {
                final Handler handler = host.mainHandler;
                try {
                    // The list is read from both the current and the legacy project directories.
                    // It is stored on the host before any branching, because the posted mode-2
                    // task reads host.projects instead of receiving the list.
                    final ArrayList<ProjectVersions> projects = Project.loadProjectList(host.hostActivity, host.projectDir, host.legacyProjectDir);
                    host.projects = projects;
                    // The empty-state message is shown only when the list is empty and the gallery
                    // is disabled. Every other case goes on to build the list view.
                    if (projects.size() <= 0 && !host.galleryEnabled) {
                        RippleLayout htext;
                        try {
                            final OpenProjectActivity ee = host.hostActivity;
                            // The zip view is attached to the empty-state message only when zip is
                            // supported, the zip provider authority resolves, and the fragment is
                            // showing the default projects directory. Otherwise htext stays null.
                            if (Utils.isZipSupported()) {
                                final File projectsFolder = OpenProjectActivity.exportFile;
                                if (ee.getPackageManager().resolveContentProvider("com.zalverio.FP_sDraw.zip_projects_provider", 0) != null
                                        && host.projectDir.equals(Project.getProjectsDir(ee))) {
                                    htext = ee.zipProjectsView;
                                } else htext = null;
                            } else htext = null;
                        } catch (Exception e) {
                            // A failure while probing for the zip view only drops that view; the
                            // empty-state message is still posted.
                            Logger.error(e);
                            htext = null;
                        }

                        final int resId = R.string.saved_projects_will_appear_here;
                        final String text = host.hostActivity.getString(resId);
                        handler.post(new MessageOverlayTask(host, text, R.drawable.ic_images, htext));
                    } else handler.post(new ProjectListTask(2, host));
                } catch (Exception e) {
                    final int resId = R.string.error;
                    final String text = host.hostActivity.getString(resId);
                    handler.post(new MessageOverlayTask(host, text, R.drawable.ic_exclamation, null));
                    Logger.error(e);
                } finally {
                    // The reference is cleared on success and on failure alike, so the host does
                    // not keep seeing a loader as running.
                    host.loaderThread = null;
                }
                return;
            }
            default:
                try {
                    if (host.loadTask != null) {
                        try {
                            // A failure in updateCount is logged and skipped, so the list is still
                            // built.
                            host.loadTask.updateCount(host.projects);
                        } catch (Exception e) {
                            Logger.log("OnLoad Finished Error: " + e.getMessage());
                            Logger.error(e);
                        }
                    }

                    final ProjectListAdapter ad = new ProjectListAdapter(host, host.projects, host.mainHandler);
                    // Without a host activity, no view can be created, so the root is left
                    // unchanged.
                    if (host.hostActivity != null) {
                        boolean gridEnabled = false;
                        // While host.isLoading is set, gridEnabled stays false and a ListView is
                        // used. When prefs is missing, the grid is the default.
                        if (!host.isLoading) {
                            final SharedPreferences prefs = AppSettings.prefs;
                            if (prefs == null) {
                                Logger.log("isOpenWindowGridViewEnabled: prefs is NULL, can't load. Initialize Data first.");
                                gridEnabled = true;
                            } else gridEnabled = prefs.getBoolean("OpenWindowGridViewEnabled", true);
                        }
                        if (gridEnabled) {
                            host.listView = new GridView(host.hostActivity);
                            final int threshold = Utils.dp(120);
                            int viewPort = host.hostActivity.getResources().getDisplayMetrics().widthPixels;
                            // On API 30 and later the current window bounds are used, so the
                            // column count follows the app window rather than the full display.
                            if (Build.VERSION.SDK_INT >= 30) {
                                viewPort = host.hostActivity.getWindow().getWindowManager().getCurrentWindowMetrics().getBounds().width();
                            }
                            // Integer division. For example, a 1080 px window with Utils.dp(120) =
                            // 360 gives 3 columns.
                            final int numColumns = viewPort / threshold;
                            Logger.log("numColumns = " + numColumns);
                            ((GridView) host.listView).setNumColumns(numColumns);
                        } else host.listView = new ListView(host.hostActivity);
                        host.listView.setAdapter(ad);
                        ad.notifyDataSetChanged();
                        host.listView.setClickable(true);
                        host.listView.setOnItemClickListener(new ItemClickHandler2(host, 1));
                        host.listView.setOnItemLongClickListener(new ItemMenuLongClickListener(host, ad, 1));
                        // Whatever the root held before, such as the loading state or an overlay,
                        // is removed before the list is added.
                        host.rootView.removeAllViews();
                        host.rootView.addView(host.listView);
                    }
                } catch (Throwable e) {
                    // The fallback builds a header and one clickable TextView per project, named
                    // after its newest version, inside a ScrollView.
                    Logger.error(e);
                    try {
                        Logger.log("Run FAILSAFE method...");
                        final LinearLayout ss = new LinearLayout(host.hostActivity);
                        ss.setOrientation(LinearLayout.VERTICAL);
                        final TextView header = new TextView(host.hostActivity);
                        header.setTextColor(MainMenuDialog.iconColor);
                        header.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
                        header.setText(R.string.projects_list_display_error);
                        ss.addView(header);
                        for (Object o : host.projects) {
                            final ProjectVersions p = (ProjectVersions) o;
                            final TextView p2 = new TextView(host.hostActivity);
                            p2.setTextColor(MainMenuDialog.textColor);
                            p2.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
                            p2.setBackgroundResource(R.drawable.highlighting_background);
                            p2.setText(p.getNewestVersion().getName2());
                            p2.setOnClickListener(new ClickHandler(host, p, 7));
                            ss.addView(p2);
                        }
                        final ScrollView sv = new ScrollView(host.hostActivity);
                        sv.addView(ss);
                        host.rootView.removeAllViews();
                        host.rootView.addView(sv);
                    } catch (Exception ee) {
                        Logger.error(ee);
                    }
                }

                return;
        }
    }
}
