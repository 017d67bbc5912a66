/*
 * Shows drawing projects on two pages, the projects folder and the autosaves folder, each merged
 * with a legacy folder, and returns the picked project's file path to the caller under the "path"
 * extra. ProjectPagerAdapter creates one ProjectListFragment per page. Each fragment lists its
 * entries on a worker thread, posts back through its Handler and binds them with ProjectAdapter as
 * a grid or a list. Menus duplicate, clear history, delete, import and export on worker threads
 * that end by refreshing the affected page. Exports pass a file to the system save picker through
 * the static tmpBackupFile and exportPending pair, which onActivityResult reads when the picker
 * returns.
 */
package com.zalverio.FP_sDraw;

import compat.BaseActivity;
import compat.PageAdapter;
import compat.PageFragment;
import compat.PageManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ui.ActionMenu;
import ui.DialogBuilder;
import ui.ImageTextButton;
import ui.LoadingView;
import ui.ProgressDialog;
import ui.ThumbnailView;
import ui.ToolbarBuilder;

import utils.ImageUtils;
import utils.Logger;
import utils.Prefs;

import theme.Colors;

import projects.ProjectEntry;
import projects.ProjectHistory;
import projects.StorageDirs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity owns the tab buttons, the pager and references to both page fragments, so its own
 * menu actions can refresh a page after they change storage. freeImportButton is built once in
 * onCreate and lent to the projects page's empty placeholder.
 */
public class OpenProjectActivity extends BaseActivity {

    /**
     * Request codes given to startActivityForResult. onActivityResult tells the save-picker result
     * from the import-picker result by them, including saves started by the fragment's
     * startExport, which also starts the picker on this activity.
     */
    private static final int SAVE_FILE_RESULT_CODE = 344;
    private static final int IMPORT_FILE_RESULT_CODE = 346;

    /**
     * The file that saveExport copies to the destination the user picks. It is static, so the
     * fragment's single-project export and runExport can both set it and onActivityResult can read
     * it after the picker returns; it lives as long as the process, not as long as this instance.
     */
    public static File tmpBackupFile;
    /**
     * True only while tmpBackupFile is a temporary zip built by runExport, which is then deleted
     * after saving or on cancel. startExport sets it false, so an exported project file itself is
     * kept.
     */
    public static boolean exportPending = false;

    // ui elements
    private ViewPager pager;
    private ImageTextButton savedTabButton = null;
    private ImageTextButton autosaveTabButton = null;
    /**
     * Filled in by ProjectPagerAdapter.getItem when the pager first creates each page and null
     * until then, which is why every caller checks before calling refreshProjects.
     */
    private ProjectListFragment projectsFragment;
    private ProjectListFragment autosavesFragment;
    /**
     * A single instance, placed into the projects page's empty-list placeholder when importing
     * from the other version is possible.
     */
    private ImageTextButton freeImportButton = null;

    /**
     * Fixed two-page adapter: position 0 lists the projects folder with its legacy folder, and any
     * other position lists the autosaves folder with its legacy folder.
     */
    class ProjectPagerAdapter extends PageAdapter {

        public ProjectPagerAdapter(PageManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public PageFragment getItem(int position) {
            if (position == 0) {
                // The new fragment is stored so the layout switch and the import actions can call
                // refreshProjects on it later.
                projectsFragment = ProjectListFragment.newInstance(
                        StorageDirs.projectsDir(OpenProjectActivity.this),
                        Prefs.legacyProjectsDir(OpenProjectActivity.this)
                );
                return projectsFragment;
            }
            // Stored so runClearAutosaves can reload this page after deleting autosaves.
            autosavesFragment = ProjectListFragment.newInstance(
                    StorageDirs.autosavesDir(OpenProjectActivity.this),
                    Prefs.legacyAutosavesDir(OpenProjectActivity.this)
            );
            return autosavesFragment;
        }

    }

    /**
     * One page of projects. onCreateView reads the folders from the arguments that newInstance set
     * and returns an empty FrameLayout; onResume then calls refreshProjects, which shows a spinner
     * and starts loadProjects on a worker thread. That thread fills projects and posts either
     * showProjectList or a placeholder message back to the UI thread through handler.
     */
    public static class ProjectListFragment extends PageFragment {

        /**
         * Either a GridView or a ListView, chosen in showProjectList from Prefs.isListMode; the
         * item listeners are attached to whichever one was built.
         */
        AbsListView listView;
        /**
         * The FrameLayout returned by onCreateView; the spinner, the list, the placeholder and the
         * fallback view each replace the previous content inside it.
         */
        FrameLayout container;
        private File projectsDir;
        private File legacyDir;
        /**
         * ProjectEntry objects from StorageDirs.listProjects. The same list object is handed to
         * ProjectAdapter, so removals made through the adapter change it here too.
         */
        private ArrayList projects;
        /**
         * Non-null while a load is running. loadProjects clears it in its finally block, and
         * onResume reads it to avoid starting a second load.
         */
        private Thread loadThread = null;
        /**
         * Built without a looper argument, so it posts to the looper of the thread that constructs
         * the fragment; loadProjects and showMessage rely on it to get back from the worker
         * thread.
         */
        private final Handler handler = new Handler();

        /**
         * Passes the two folders as absolute path strings under "path" and "legacypath";
         * onCreateView turns them back into File objects.
         */
        public static ProjectListFragment newInstance(File path, File legacyPath) {
            Logger.debug("Create instance of ProjectListFragment for " + path.getAbsolutePath() + "...");
            ProjectListFragment fragment = new ProjectListFragment();
            Bundle args = new Bundle();
            args.putString("path", path.getAbsolutePath());
            args.putString("legacypath", legacyPath.getAbsolutePath());
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Exports the entry's newest version, the same version its row displays.
         */
        private void startExportFromEntry(Activity context, ProjectEntry entry) {
            startExport(context,
                    entry.latest().getFile(),
                    entry.latest().getTitle());
        }

        /**
         * Binds ProjectEntry rows and carries every per-row action. Work that touches storage runs
         * on new threads; the UI is updated again through handler or through refreshProjects,
         * which moves itself to the UI thread.
         */
        class ProjectAdapter extends BaseAdapter {

            /**
             * The same list reference the fragment holds, not a copy.
             */
            private final ArrayList projects;
            private final Handler handler;

            public ProjectAdapter(ArrayList projects, Handler handler) {
                this.projects = projects;
                this.handler = handler;
            }

            @Override
            public int getCount() {
                return projects.size();
            }

            @Override
            public Object getItem(int position) {
                return projects.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0; the click listeners find rows by position, not by id.
                return 0;
            }

            /**
             * Works on the given version, or on the entry's newest version when project is null,
             * which is how the entry menu calls it. Nothing happens when the view is null or no
             * version can be found. The copy runs in duplicateWorker on a new thread while the
             * progress dialog stays up.
             */
            void duplicate(View view, ProjectEntry entry, StorageDirs project) {
                if (view != null) {
                    Context context = view.getContext();
                    if (project == null && entry != null) {
                        project = entry.latest();
                    }
                    if (project != null) {
                        final ProgressDialog progress = new ProgressDialog(context, R.string.duplicate);
                        progress.show();
                        final ProjectAdapter that = this;
                        // project is reassigned above, so it is not effectively final and the
                        // lambda needs this final copy.
                        final StorageDirs p = project;
                        final Thread t = new Thread(() -> that.duplicateWorker(progress, p, context));
                        t.start();
                    }
                }
            }

            /**
             * Chooses the version the same way as duplicate. The confirmation text is built from
             * the project's title, its disk usage and that usage as a percentage of getSize, and
             * clearHistory runs only when the positive button is pressed.
             */
            void confirmClearHistory(View view, ProjectEntry entry, StorageDirs project) {
                if (view != null) {
                    Context context = view.getContext();
                    if (project == null && entry != null) {
                        project = entry.latest();
                    }
                    if (project != null) {
                        try {
                            long projectSize = StorageDirs.diskUsage(project);
                            long projectSizeNoHistory = project.getSize();
                            // The product is computed in long before the cast, so large sizes do
                            // not overflow; for example a disk usage of 3,000,000 bytes against a
                            // getSize of 2,000,000 bytes gives 150.
                            int percent = (int) (100 * projectSize / projectSizeNoHistory);
                            // The placeholders %NAME%, %SIZE% and %PERCENT% in the string resource
                            // are replaced by plain text substitution.
                            String message = context.getString(R.string.clear_project_history_confirmation_text)
                                    .replace("%NAME%", project.getTitle())
                                    .replace("%SIZE%", ImageUtils.formatSize(projectSize))
                                    .replace("%PERCENT%", percent + "%");
                            final DialogBuilder builder = new DialogBuilder(view.getContext());
                            final ProjectAdapter that = this;
                            final StorageDirs p = project;
                            builder.setPositiveButton(
                                            context.getString(R.string.clear_project_history_confirmation_confirm),
                                            R.drawable.ic_wipe,
                                            (dialog, which) -> that.onClearHistoryConfirmed(view, entry, p, dialog, which))
                                    .setPositiveButtonColor(Color.argb(60, 255, 100, 100))
                                    .setNegativeButton(
                                            context.getString(R.string.clear_project_history_confirmation_reject),
                                            R.drawable.ic_cancel,
                                            null)
                                    .setTitle(R.string.clear_project_history)
                                    .setMessage(message)
                                    .setIcon(R.drawable.ic_wipe)
                                    .show();
                        } catch (Exception e) {
                            // Any failure while measuring or building the dialog ends here, so the
                            // user sees an error toast and no dialog.
                            Logger.error(e);
                            Logger.showToast(R.string.error, context);
                        }
                    }
                }
            }

            /**
             * Deletes the whole entry, with every version, once confirmed; the message names the
             * newest version's title, and the work happens in onDeleteProjectConfirmed.
             */
            void confirmDeleteProject(View view, ProjectEntry entry) {
                try {
                    ImageUtils.clearFocus(view);
                    new DialogBuilder(view.getContext())
                            .setPositiveButton(
                                    view.getContext().getString(R.string.FileOpenDeleteconfirmationConfirm),
                                    R.drawable.ic_delete,
                                    (dialog, which) -> onDeleteProjectConfirmed(entry, view, dialog, which))
                            .setPositiveButtonColor(Color.argb(60, 255, 100, 100))
                            .setNegativeButton(
                                    view.getContext().getString(R.string.FileOpenDeleteconfirmationCancel),
                                    R.drawable.ic_cancel,
                                    null)
                            .setTitle(view.getContext().getString(R.string.FileOpenDeleteconfirmationHeader))
                            .setMessage(view.getContext().getString(R.string.FileOpenDeleteconfirmationMessage) +
                                    "\n" + "\"" + entry.latest().getTitle() + "\"?")
                            .setIcon(R.drawable.ic_delete)
                            .show();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            /**
             * Confirmation for a single version from the expanded versions panel; on confirm,
             * onDeleteVersionConfirmed deletes only that version and leaves the rest of the entry.
             */
            void confirmDeleteVersion(View view, ProjectEntry entry, StorageDirs project) {
                try {
                    ImageUtils.clearFocus(view);
                    Context context = view.getContext();
                    new DialogBuilder(context)
                            .setPositiveButton(
                                    context.getString(R.string.FileOpenDeleteconfirmationConfirm),
                                    R.drawable.ic_delete,
                                    (dialog, which) -> onDeleteVersionConfirmed(project, view, entry, dialog, which))
                            .setPositiveButtonColor(Color.argb(60, 255, 100, 100))
                            .setNegativeButton(
                                    context.getString(R.string.FileOpenDeleteconfirmationCancel),
                                    R.drawable.ic_cancel,
                                    null)
                            .setTitle(context.getString(R.string.FileOpenDeleteconfirmationHeader))
                            .setMessage(
                                    getString(R.string.delete_this_version_of_project_confirmation) +
                                            "\n" + "\"" + project.getTitle() + "\"?")
                            .setIcon(R.drawable.ic_delete)
                            .show();
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            /**
             * Long-press menu for one older version row in the versions panel, anchored at the
             * centre of the pressed view. Returning true consumes the long press, so no click
             * follows it.
             */
            private boolean showItemMenu(StorageDirs project, Context context, ProjectEntry entry, View view) {
                final ActionMenu menu = new ActionMenu(view, view.getWidth() / 2, view.getHeight() / 2);
                menu.setTitle(
                        project.getTitle()
                                + " (" + Prefs.dateFormat.format(new Date(project.getTime())) + ")");
                menu.setIcon(R.drawable.ic_images);

                // Duplicate is offered only when the file's absolute path contains the projects
                // folder or the legacy projects folder path, so autosave versions cannot be copied
                // from here; the test is a substring match on the paths.
                if (project.getFile().getAbsolutePath().contains(
                        StorageDirs.projectsDir(context).getAbsolutePath()) ||
                        project.getFile().getAbsolutePath().contains(
                                Prefs.legacyProjectsDir(context).getAbsolutePath())) {
                    final ProjectAdapter that = this;
                    menu
                            .addItem(R.string.duplicate)
                            .setIcon(R.drawable.ic_copy)
                            .setAction(() -> that.duplicateFromMenu(view, entry, project));
                }

                // The name is lowercased first, so ".ZIP" also matches. Clearing history and
                // exporting are offered only for zip files.
                if (project.getFile().getName().toLowerCase().endsWith(".zip")) {
                    final ProjectAdapter that = this;
                    menu
                            .addItem(context.getString(R.string.clear_project_history) + "...")
                            .setIcon(R.drawable.ic_wipe)
                            .setAction(() -> that.clearHistoryFromMenu(view, entry, project));
                }

                if (project.getFile().getName().toLowerCase().endsWith(".zip")) {
                    final ProjectAdapter that = this;
                    menu
                            .addItem(R.string.export)
                            .setIcon(R.drawable.ic_export)
                            .setAction(() -> that.exportFromMenu(project));
                }

                // Delete is offered for every version, whatever its folder or file type.
                final ProjectAdapter that = this;
                menu
                        .addItem(R.string.delete)
                        .setIcon(R.drawable.ic_delete)
                        .setAction(() -> that.deleteFromMenu(view, entry, project));

                menu.show();
                return true;
            }

            private void exportFromMenu(StorageDirs project) {
                startExport(getActivity(), project.getFile(), project.getTitle());
            }

            private void deleteFromMenu(View view, ProjectEntry entry, StorageDirs project) {
                confirmDeleteVersion(view, entry, project);
            }

            private void clearHistoryFromMenu(View view, ProjectEntry entry, StorageDirs project) {
                confirmClearHistory(view, entry, project);
            }

            private void duplicateFromMenu(View view, ProjectEntry entry, StorageDirs project) {
                duplicate(view, entry, project);
            }

            /**
             * Returns this older version to the caller through openProject, which finishes the
             * activity.
             */
            private void openVersion(StorageDirs project, View view) {
                openProject(project);
            }

            /**
             * Each call starts its own thread, one per bound row or version preview.
             */
            private void loadPreview(Context context, ImageView preview, StorageDirs project) {
                final ProjectAdapter that = this;
                final Thread t = new Thread(() -> that.loadPreviewWorker(project, context, preview));
                t.start();
            }

            /**
             * On success the version is removed from entry.versions and the rows are redrawn, so
             * the version count that getView shows follows; on failure nothing is removed and an
             * error toast appears.
             */
            private void onDeleteVersionConfirmed(StorageDirs project, View view, ProjectEntry entry, DialogInterface dialog, int which) {
                if (project.delete()) {
                    Logger.toastMessage(getString(R.string.this_version_of_project_deleted), view.getContext());
                    entry.versions.remove(project);
                    if (listView != null) {
                        listView.invalidateViews();
                    }
                } else {
                    Logger.showToast(R.string.error_deleting_project, view.getContext());
                }
            }

            /**
             * Deletes every version through deleteAll; the entry stays in the list when that
             * fails.
             */
            private void onDeleteProjectConfirmed(ProjectEntry entry, View view, DialogInterface dialog, int which) {
                if (entry.deleteAll()) {
                    Logger.showToast(R.string.project_and_all_its_versions_deleted, view.getContext());
                    // This is the ArrayList the fragment also holds, so the removal shows in both.
                    // notifyDataSetChanged tells the list that its item count changed.
                    projects.remove(entry);
                    notifyDataSetChanged();
                    if (listView != null) {
                        listView.invalidateViews();
                    }
                } else {
                    Logger.showToast(R.string.error_deleting_project, view.getContext());
                }
            }

            private void onClearHistoryConfirmed(View view, ProjectEntry entry, StorageDirs project, DialogInterface dialog, int which) {
                clearHistory(view, entry, project);
            }

            /**
             * Runs off the UI thread. The bitmap is loaded only when the project has no preview
             * yet, so a rebind of the same StorageDirs reuses it. Setting it on the view is posted
             * to the UI thread through handler.
             */
            private void loadPreviewWorker(StorageDirs project, Context context, ImageView preview) {
                try {
                    if (handler == null) {
                        return;
                    }

                    if (project.getPreview() == null) {
                        if (!project.loadPreview(context)) {
                            Logger.debug("Can't load preview!");
                        }
                    }
                    // run on UI loop
                    handler.post(() -> {
                        try {
                            // Rows are recycled, so by the time this runs the ImageView may show
                            // another project; its tag, set to the project key at bind time,
                            // decides whether this bitmap still belongs there. For example, a view
                            // bound to key A and then rebound to key B drops A's late result.
                            if (preview.getTag().equals(project.getKey())) {
                                preview.setImageBitmap(project.getPreview());
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    });
                } catch (Exception | OutOfMemoryError e) {
                    Logger.error(e);
                }
            }

            /**
             * Flips the panel between shown and hidden. Hiding removes its rows; showing builds
             * one row per version except the newest, which the main row already shows. Each built
             * row opens its version on click and shows showItemMenu on long press.
             */
            void toggleVersions(LinearLayout versionsLayout, ProjectEntry entry) {
                try {
                    Context context = versionsLayout.getContext();
                    if (context == null) {
                        return;
                    }
                    versionsLayout.setVisibility(versionsLayout.getVisibility() == View.GONE ?
                            View.VISIBLE : View.GONE);
                    if (versionsLayout.getVisibility() == View.GONE) {
                        versionsLayout.removeAllViews();
                    }
                    if (versionsLayout.getVisibility() == View.VISIBLE) {
                        StorageDirs latest = entry.latest();
                        for (Object o1 : entry.versions) {
                            StorageDirs project = (StorageDirs) o1;
                            // Identity comparison against the object entry.latest returned.
                            if (project == latest) {
                                // skip, it is already shown
                                continue;
                            }
                            ImageView preview = new ImageView(context);
                            // The tag is set before loadPreview starts, so the worker's tag check
                            // can match it.
                            preview.setTag(project.getKey());
                            preview.setLayoutParams(new LinearLayout.LayoutParams(
                                    ImageUtils.dp(50),
                                    ImageUtils.dp(50),
                                    0));
                            loadPreview(context, preview, project);
                            TextView details = new TextView(context);
                            details.setTextColor(Colors.secondaryText);
                            details.setTextSize(8);
                            details.setPadding(ImageUtils.dp(10), 0, 0, 0);
                            // The text has four lines: the title, the saved time, the number of
                            // actions in the version's history, and width x height with the
                            // formatted size.
                            String format = project.getTitle() + "\n";
                            format += context.getString(R.string.saved_time) +
                                    Prefs.dateFormat.format(new Date(project.getTime())) + "\n";
                            format += project.getHistory().actions.size() +
                                    context.getString(R.string.actions) + "\n";
                            format += project.getWidth() + "x" + project.getHeight() + ", " +
                                    ImageUtils.formatSize(project.getSize());
                            details.setText(format);
                            LinearLayout projectLayout = new LinearLayout(context);
                            projectLayout.setOrientation(LinearLayout.HORIZONTAL);
                            projectLayout.setPadding(
                                    ImageUtils.dp(15),
                                    ImageUtils.dp(5),
                                    ImageUtils.dp(10),
                                    ImageUtils.dp(10));
                            projectLayout.setGravity(Gravity.CENTER_VERTICAL);
                            projectLayout.setBackgroundResource(R.drawable.highlighting_background);
                            final ProjectAdapter that = this;
                            projectLayout.setOnClickListener(view -> that.openVersion(project, view));
                            projectLayout.setOnLongClickListener(view -> that.showItemMenu(project, context, entry, view));
                            projectLayout.addView(preview);
                            projectLayout.addView(details);
                            versionsLayout.addView(projectLayout);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            /**
             * Opens the source into a fresh StorageDirs, gives it a temporary file name and a
             * prefixed title, regenerates its key and saves it into the projects folder, leaving
             * the source file untouched. The finally block dismisses progress and reloads the list
             * even after a failure.
             */
            private void duplicateWorker(ProgressDialog progress, StorageDirs project, Context context) {
                try {
                    StorageDirs p2 = new StorageDirs();
                    progress.setMessage(R.string.opening);
                    p2.open(project.getFile(), context, progress);
                    // rename for new filename
                    p2.setFileName(ImageUtils.tmpFileName());
                    // change title for new key
                    p2.setTitle(context.getString(R.string.copyya) + " " + p2.getTitle());
                    // Gives the copy a key of its own instead of the source's; preview views are
                    // matched to projects by key.
                    p2.regenerateKey();
                    progress.setMessage(R.string.saving_project);
                    p2.save(StorageDirs.projectsDir(context), context, progress);
                    // Runs on the worker thread, right after the save finishes.
                    Logger.showToast(R.string.export_done, context);
                } catch (Exception e) {
                    Logger.showToast(R.string.error, context);
                    Logger.error(e);
                } finally {
                    progress.dismiss();
                    refreshProjects();
                }
            }

            /**
             * Chooses the version the same way as duplicate; the work runs in clearHistoryWorker
             * on a new thread behind a progress dialog.
             */
            void clearHistory(View view, ProjectEntry entry, StorageDirs project) {
                if (view != null) {
                    Context context = view.getContext();
                    if (project == null && entry != null) {
                        project = entry.latest();
                    }
                    if (project != null) {
                        final ProgressDialog progress = new ProgressDialog(context, R.string.clear_project_history);
                        progress.show();
                        final ProjectAdapter that = this;
                        final StorageDirs p = project;
                        final Thread t = new Thread(() -> that.clearHistoryWorker(progress, p, context));
                        t.start();
                    }
                }
            }

            /**
             * Writes a copy under a new temporary file name with every history's action list
             * emptied, saves it into the projects folder and then deletes the original. If opening
             * or saving throws, the delete is never reached and the original stays.
             */
            private void clearHistoryWorker(ProgressDialog progress, StorageDirs project, Context context) {
                try {
                    StorageDirs p2 = new StorageDirs();
                    progress.setMessage(R.string.opening);
                    p2.open(project.getFile(), context, progress);
                    // rename for new filename
                    p2.setFileName(ImageUtils.tmpFileName());
                    // Empties the actions of each history in the copy.
                    for (int i = 0; i < p2.histories.size(); i++) {
                        ((ProjectHistory) p2.histories.get(i)).actions.clear();
                    }
                    progress.setMessage(R.string.saving_project);
                    p2.save(StorageDirs.projectsDir(context), context, progress);
                    project.delete();
                    Logger.showToast(R.string.export_done, context);
                } catch (Exception e) {
                    Logger.showToast(R.string.error, context);
                    Logger.error(e);
                } finally {
                    progress.dismiss();
                    refreshProjects();
                }
            }

            /**
             * Builds or reuses a row for the entry's newest version. A reused convertView is
             * searched by fixed view ids; when convertView is null the lookup throws and the catch
             * creates the views with those same ids, so both paths leave the same variables set.
             * Any other failure returns an empty View rather than null.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                try {
                    ProjectEntry entry = (ProjectEntry) projects.get(position);
                    StorageDirs project = entry.latest();
                    // The parent's class picks the layout: a GridView gets a compact card, and any
                    // other list gets a wide row with a versions panel.
                    if (parent instanceof GridView) {
                        // GRID
                        ImageView preview;
                        TextView title;
                        TextView time;
                        TextView size;
                        TextView actions;
                        try {
                            // reuse
                            preview = convertView.findViewById(6678);
                            title = convertView.findViewById(6677);
                            time = convertView.findViewById(6680);
                            size = convertView.findViewById(6681);
                            actions = convertView.findViewById(6682);
                        } catch (Exception | AssertionError e) {
                            // create new
                            // preview
                            preview = new ThumbnailView(parent.getContext());
                            preview.setId(6678);
                            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    0);
                            previewParams.setMargins(
                                    0,
                                    0,
                                    0,
                                    ImageUtils.dp(10));
                            preview.setLayoutParams(previewParams);
                            // title
                            title = new TextView(parent.getContext());
                            title.setId(6677);
                            title.setSingleLine(true);
                            title.setEllipsize(TextUtils.TruncateAt.END);
                            title.setPadding(ImageUtils.dp(5), 0, ImageUtils.dp(5), 0);
                            title.setPadding(0, 0, 0, ImageUtils.dp(4));
                            title.setTextColor(Colors.primaryText);
                            title.setTextSize(12);
                            // saved time
                            time = new TextView(parent.getContext());
                            time.setId(6680);
                            time.setTextColor(Colors.secondaryText);
                            time.setTextSize(8);
                            // size
                            size = new TextView(parent.getContext());
                            size.setId(6681);
                            size.setTextColor(Colors.secondaryText);
                            size.setTextSize(8);
                            // actions
                            actions = new TextView(parent.getContext());
                            actions.setId(6682);
                            actions.setTextColor(Colors.secondaryText);
                            actions.setTextSize(8);
                            // container
                            LinearLayout linearLayout = new LinearLayout(parent.getContext());
                            linearLayout.setPadding(ImageUtils.dp(4), ImageUtils.dp(4), ImageUtils.dp(4), ImageUtils.dp(15));
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            linearLayout.addView(preview);
                            linearLayout.addView(title);
                            linearLayout.addView(time);
                            linearLayout.addView(size);
                            linearLayout.addView(actions);
                            // The newly built card becomes the row view that is returned.
                            convertView = linearLayout;
                        }
                        // The tag is set to the key before the load starts so loadPreviewWorker
                        // can detect a recycled view; the background color shows until the bitmap
                        // arrives.
                        preview.setTag(project.getKey());
                        preview.setBackgroundColor(project.getColor());
                        loadPreview(parent.getContext(), preview, project);
                        title.setText(project.getTitle());
                        time.setText(Prefs.dateFormat.format(new Date(project.getTime())));
                        // For example, a 1920 by 1080 project shows "1920x1080, " followed by its
                        // formatted size.
                        size.setText(project.getWidth() + "x" + project.getHeight() + ", " +
                                ImageUtils.formatSize(project.getSize()));
                        actions.setText(project.getHistory().actions.size() +
                                parent.getContext().getString(R.string.actions));
                        // The action line is hidden when the history is empty and shown again when
                        // a recycled view binds a project that has actions.
                        if (project.getHistory().actions.size() > 0) {
                            actions.setVisibility(View.VISIBLE);
                        } else {
                            actions.setVisibility(View.GONE);
                        }
                        return convertView;
                    } else {
                        // LIST
                        ImageView preview;
                        TextView title;
                        TextView filename;
                        TextView time;
                        TextView size;
                        TextView actions;
                        TextView versionsText;
                        LinearLayout versionsLayout;
                        LinearLayout mainContainer;
                        try {
                            // reuse
                            preview = convertView.findViewById(6678);
                            title = convertView.findViewById(6677);
                            filename = convertView.findViewById(6679);
                            time = convertView.findViewById(6680);
                            size = convertView.findViewById(6681);
                            actions = convertView.findViewById(6682);
                            versionsText = convertView.findViewById(6683);
                            mainContainer = convertView.findViewById(6685);
                            versionsLayout = convertView.findViewById(6688);
                            // A reused row may still hold another entry's expanded versions, so
                            // its panel is emptied here; it is also hidden further down.
                            versionsLayout.removeAllViews();
                        } catch (Exception | AssertionError e) {
                            // create new
                            // preview
                            preview = new ImageView(parent.getContext());
                            preview.setId(6678);
                            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                                    ImageUtils.dp(90),
                                    ImageUtils.dp(90),
                                    0);
                            previewParams.setMargins(
                                    ImageUtils.dp(0),
                                    ImageUtils.dp(0),
                                    ImageUtils.dp(15),
                                    ImageUtils.dp(0));
                            preview.setLayoutParams(previewParams);
                            // title
                            title = new TextView(parent.getContext());
                            title.setId(6677);
                            title.setPadding(0, 0, 0, ImageUtils.dp(4));
                            title.setTextColor(Colors.primaryText);
                            title.setTextSize(16);
                            // filename
                            filename = new TextView(parent.getContext());
                            filename.setId(6679);
                            filename.setTextColor(Colors.secondaryText);
                            filename.setTextSize(8);
                            // saved time
                            time = new TextView(parent.getContext());
                            time.setId(6680);
                            time.setTextColor(Colors.secondaryText);
                            time.setTextSize(8);
                            // size
                            size = new TextView(parent.getContext());
                            size.setId(6681);
                            size.setTextColor(Colors.secondaryText);
                            size.setTextSize(8);
                            // actions
                            actions = new TextView(parent.getContext());
                            actions.setId(6682);
                            actions.setTextColor(Colors.secondaryText);
                            actions.setTextSize(8);
                            // versions
                            versionsText = new TextView(parent.getContext());
                            versionsText.setId(6683);
                            versionsText.setTextColor(Colors.secondaryText);
                            versionsText.setTextSize(8);
                            // texts container
                            LinearLayout linearLayout2 = new LinearLayout(parent.getContext());
                            // Weight 1 lets the text column take the width left after the
                            // fixed-size preview.
                            LinearLayout.LayoutParams textsContainerLayoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    1);
                            linearLayout2.setPadding(
                                    0,
                                    ImageUtils.dp(5),
                                    0,
                                    ImageUtils.dp(5));
                            linearLayout2.setLayoutParams(textsContainerLayoutParams);
                            linearLayout2.setOrientation(LinearLayout.VERTICAL);
                            linearLayout2.addView(title);
                            linearLayout2.addView(filename);
                            linearLayout2.addView(time);
                            linearLayout2.addView(size);
                            linearLayout2.addView(actions);
                            linearLayout2.addView(versionsText);
                            // preview and texts row
                            LinearLayout linearLayout = new LinearLayout(parent.getContext());
                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout.setGravity(Gravity.CENTER);
                            linearLayout.addView(preview);
                            linearLayout.addView(linearLayout2);
                            // old versions
                            versionsLayout = new LinearLayout(parent.getContext());
                            versionsLayout.setId(6688);
                            versionsLayout.setOrientation(LinearLayout.VERTICAL);
                            // The left padding indents the old versions past the main row's
                            // preview.
                            versionsLayout.setPadding(ImageUtils.dp(80), 0, ImageUtils.dp(10), 0);

                            // main container
                            mainContainer = new LinearLayout(parent.getContext());
                            mainContainer.setId(6685);
                            mainContainer.setOrientation(LinearLayout.VERTICAL);
                            mainContainer.addView(linearLayout);
                            mainContainer.addView(versionsLayout);
                        }
                        preview.setTag(project.getKey());
                        preview.setBackgroundColor(project.getColor());
                        loadPreview(parent.getContext(), preview, project);
                        title.setText(project.getTitle());
                        // A project with no file shows a fixed label instead of a file name.
                        if (project.getFile() == null) {
                            filename.setText("UNSPECIFIED");
                        } else {
                            filename.setText(project.getFile().getName());
                        }
                        time.setText(parent.getContext().getString(R.string.saved_time) +
                                Prefs.dateFormat.format(new Date(project.getTime())));
                        size.setText(project.getWidth() + "x" + project.getHeight() + ", " +
                                ImageUtils.formatSize(project.getSize()));
                        actions.setText(project.getHistory().actions.size() +
                                parent.getContext().getString(R.string.actions));
                        if (project.getHistory().actions.size() > 0) {
                            actions.setVisibility(View.VISIBLE);
                        } else {
                            actions.setVisibility(View.GONE);
                        }
                        // The count is shown only when there is more than one version; for example
                        // three versions show "3" followed by the versions string.
                        versionsText.setText(entry.versions.size() +
                                parent.getContext().getString(R.string.versions));
                        if (entry.versions.size() > 1) {
                            versionsText.setVisibility(View.VISIBLE);
                        } else {
                            versionsText.setVisibility(View.GONE);
                        }
                        // Each bind starts with the panel collapsed; toggleVersions opens it from
                        // the entry menu.
                        versionsLayout.setVisibility(View.GONE);
                        convertView = mainContainer;
                        return convertView;
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                // if error
                return new View(parent.getContext());
            }

            /**
             * Always reports non-empty. An empty folder never reaches the adapter, because
             * loadProjects shows a placeholder instead of a list when nothing was found.
             */
            @Override
            public boolean isEmpty() {
                return false;
            }

            /**
             * Observers are registered, so notifyDataSetChanged reaches the list. Callers that
             * remove items call it.
             */
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                super.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                super.unregisterDataSetObserver(observer);
            }
        }

        /**
         * Runs on loadThread. Results return to the UI thread through handler, either as
         * showProjectList or, through showMessage, as a placeholder. With no projects, the
         * placeholder gets the import button only when the free-version feature is on, the
         * provider exists and this page's folder equals the main projects folder, which leaves the
         * autosaves page without it.
         */
        private void loadProjects() {
            try {
                projects = StorageDirs.listProjects(getActivity(), projectsDir, legacyDir);
                if (projects.size() > 0) {
                    handler.post(this::showProjectList);
                } else {
                    // empty project list
                    ImageTextButton importButton = null;
                    try {
                        // A detached fragment gives a null activity; the call on it then throws
                        // into the catch and the placeholder shows without a button.
                        OpenProjectActivity activity = (OpenProjectActivity) getActivity();
                        if (ImageUtils.isFreeEnabled() && activity.hasFreeVersionProvider() && projectsDir.equals(StorageDirs.projectsDir(activity))) {
                            // import button only for main projects
                            importButton = getFreeImportButton(activity);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }

                    showMessage(
                            R.drawable.ic_images,
                            getString(R.string.saved_projects_will_appear_here),
                            importButton);
                }
            } catch (Exception e) {
                // A listing failure shows an error placeholder where the list would be.
                showMessage(
                        R.drawable.ic_exclamation,
                        getString(R.string.error),
                        null);
                Logger.error(e);
            } finally {
                // Cleared even after a failure, so onResume can start a new load.
                loadThread = null;
            }
        }

        /**
         * Runs on the UI thread. A new adapter and a new list view are built each time and replace
         * whatever the container held; when Prefs.isListMode is true the grid is built.
         */
        private void showProjectList() {
            try {
                ProjectAdapter adapter = new ProjectAdapter(projects, handler);
                if (getActivity() != null) {
                    if (Prefs.isListMode()) {
                        // GRID
                        listView = new GridView(getActivity());
                        // number of columns
                        int colWidth = ImageUtils.dp(120);
                        // Columns are the width divided by 120 dp; for example a 1080 px screen at
                        // 3x density has 360 px columns, giving 3. From API 30 the current window
                        // bounds width is used instead of the screen width.
                        int numColumns = ImageUtils.screenWidth(getActivity()) / colWidth;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            numColumns = getActivity().getWindow().getWindowManager().getCurrentWindowMetrics().getBounds().width() / colWidth;
                        }
                        Logger.debug("numColumns = " + numColumns);
                        ((GridView) listView).setNumColumns(numColumns);
                        listView.setAdapter(adapter);
                    } else {
                        // LIST
                        listView = new ListView(getActivity());
                        listView.setAdapter(adapter);
                    }
                    // Forces every row to bind against the new adapter.
                    listView.invalidateViews();
                    listView.setClickable(true);
                    final ProjectListFragment that = this;
                    final ProjectAdapter finalAdapter = adapter;
                    // Clicks go to onProjectClicked and long presses to onProjectLongClicked,
                    // which also receives the adapter for its menu actions.
                    listView.setOnItemClickListener((parent, view, position, id) ->
                            that.onProjectClicked(parent, view, position, id));
                    listView.setOnItemLongClickListener((parent, view, position, id) ->
                            that.onProjectLongClicked(finalAdapter, parent, view, position, id));
                    container.removeAllViews();
                    container.addView(listView);
                    // Returns only when the activity exists; a detached fragment falls through and
                    // leaves the container as it was.
                    return;
                }
            } catch (Throwable e) {
                // fall back to a plain list of titles
                Logger.error(e);
                // Any failure, including errors as well as exceptions, builds a scrolling column
                // of titles instead; each title opens its entry's newest version.
                try {
                    // run FAILSAVE
                    Logger.debug("Run FAILSAFE method...");
                    LinearLayout failsaveContainer = new LinearLayout(getActivity());
                    failsaveContainer.setOrientation(LinearLayout.VERTICAL);
                    TextView headerText = new TextView(getActivity());
                    headerText.setTextColor(Colors.secondaryText);
                    headerText.setPadding(ImageUtils.dp(10), ImageUtils.dp(10), ImageUtils.dp(10), ImageUtils.dp(10));
                    headerText.setText("Warning! Error happened while showing projects list! This is alternative representation, please be careful");
                    failsaveContainer.addView(headerText);
                    for (Object o1 : projects) {
                        ProjectEntry p = (ProjectEntry) o1;
                        TextView t = new TextView(getActivity());
                        t.setTextColor(Colors.primaryText);
                        t.setPadding(ImageUtils.dp(10), ImageUtils.dp(10), ImageUtils.dp(10), ImageUtils.dp(10));
                        t.setBackgroundResource(R.drawable.highlighting_background);
                        t.setText(p.latest().getTitle());
                        t.setOnClickListener(view -> {
                            this.onProjectPicked(p, view);
                        });
                        failsaveContainer.addView(t);
                    }
                    ScrollView failsaveScrollView = new ScrollView(getActivity());
                    failsaveScrollView.addView(failsaveContainer);
                    container.removeAllViews();
                    container.addView(failsaveScrollView);
                } catch (Exception e2) {
                    Logger.error(e2);
                }
            }
        }

        private void onProjectPicked(ProjectEntry project, View view) {
            openProject(project.latest());
        }

        /**
         * Returning true consumes the long press, so the item click does not also fire.
         */
        private boolean onProjectLongClicked(ProjectAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
            showProjectMenu(getActivity(), view, position, adapter);
            return true;
        }

        private void onProjectClicked(AdapterView<?> parent, View view, int position, long id) {
            try {
                Logger.debug("setOnItemClickListener click");
                ProjectEntry project = (ProjectEntry) projects.get(position);
                openProject(project.latest());
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * Entry-level menu for a row. The old-versions item appears only when there are several
         * versions and the grid is off, since only list rows contain the versions panel found by
         * id. Duplicate needs the newest version in the projects or legacy projects folder;
         * clearing history and exporting need a zip name; delete is always offered.
         */
        private void showProjectMenu(Activity context, View view, int position, ProjectAdapter adapter) {
            try {
                ProjectEntry entry = (ProjectEntry) projects.get(position);
                // Grid cards have no view with this id, so this is null there; the item that uses
                // it is only added when the grid is off.
                LinearLayout versionsLayout = view.findViewById(6688);
                final ActionMenu menu = new ActionMenu(view, view.getWidth() / 2, view.getHeight() / 2);
                menu.setTitle(entry.latest().getTitle());
                menu.setIcon(R.drawable.ic_images);
                if (entry.versions.size() > 1 && !Prefs.isListMode()) {
                    menu
                            .addItem(getString(R.string.show_old_versions))
                            .setIcon(R.drawable.ic_visible)
                            .setAction(() -> adapter.toggleVersions(versionsLayout, entry));
                }

                // The same substring match on absolute paths as in showItemMenu, applied to the
                // newest version.
                if (entry.latest().getFile().getAbsolutePath().contains(
                        StorageDirs.projectsDir(context).getAbsolutePath()) ||
                        entry.latest().getFile().getAbsolutePath().contains(
                                Prefs.legacyProjectsDir(context).getAbsolutePath())) {
                    menu
                            .addItem(R.string.duplicate)
                            .setIcon(R.drawable.ic_copy)
                            .setAction(() -> adapter.duplicate(view, entry, null));
                }

                if (entry.latest().getFile().getName().toLowerCase().endsWith(".zip")) {
                    menu
                            .addItem(context.getString(R.string.clear_project_history) + "...")
                            .setIcon(R.drawable.ic_wipe)
                            .setAction(() -> adapter.confirmClearHistory(view, entry, null));
                }

                menu
                        .addItem(R.string.delete)
                        .setIcon(R.drawable.ic_delete)
                        .setAction(() -> adapter.confirmDeleteProject(view, entry));

                if (entry.latest().getFile().getName().toLowerCase().endsWith(".zip")) {
                    menu
                            .addItem(R.string.export)
                            .setIcon(R.drawable.ic_export)
                            .setAction(() -> this.startExportFromEntry(context, entry));
                }

                menu.show();
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * Hands the chosen file's absolute path back as the "path" extra with RESULT_OK and closes
         * the activity. A null file or a detached fragment throws into the catch, leaving the
         * activity open.
         */
        void openProject(StorageDirs project) {
            try {
                Logger.debug("Project: " + project.getTitle());
                Intent returnIntent = new Intent();
                returnIntent.putExtra("path", project.getFile().getAbsolutePath());
                Logger.debug("path: " + project.getFile().getAbsolutePath());
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * Can be called from worker threads: off the main thread it re-posts itself with
         * runOnUiThread and returns. On the UI thread it replaces the container with a spinner and
         * a loading text, then starts loadProjects on a new loadThread.
         */
        public void refreshProjects() {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                final ProjectListFragment that = this;
                getActivity().runOnUiThread(that::refreshProjects);
                return;
            }
            LoadingView loadingView = new LoadingView(getActivity());

            TextView text = new TextView(getActivity());
            text.setText(R.string.loading_projects);
            text.setTextSize(20);
            text.setTextColor(Colors.primaryText);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(params);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.addView(loadingView);
            linearLayout.addView(text);

            container.removeAllViews();
            container.addView(linearLayout);

            final ProjectListFragment that = this;
            // loadThread is set before the thread starts, so onResume sees a load in progress
            // right away.
            loadThread = new Thread(that::loadProjects);
            loadThread.start();
        }

        /**
         * Single-project export through the system save dialog. exportPending is set false so
         * saveExport copies the project file without deleting it. The suggested name is the
         * current date and a space, then the project name, passed together through safeName, plus
         * ".zip"; Locale.US keeps the date digits Western. Below KitKat a dialog shows the file's
         * path instead.
         */
        void startExport(Activity context, File src, String projectName) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    OpenProjectActivity.tmpBackupFile = src;
                    OpenProjectActivity.exportPending = false;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/octet-stream");
                    String summaryName = ImageUtils.safeName(
                            new SimpleDateFormat("yyyy-MM-dd ", Locale.US).format(new Date()) +
                                    projectName) + ".zip";
                    intent.putExtra(Intent.EXTRA_TITLE, summaryName);
                    // Started on the activity, so the result arrives in
                    // OpenProjectActivity.onActivityResult, not in this fragment.
                    context.startActivityForResult(intent, SAVE_FILE_RESULT_CODE);
                } else {
                    String msg = "Unsupported on this Android version.\n\n" +
                            "Please locate projects here manually:\n\n" +
                            src.getAbsolutePath();
                    new DialogBuilder(context)
                            .setMessage(msg)
                            .setIcon(R.drawable.ic_export)
                            .show();
                }
            } catch (Exception e) {
                // If no app handles the intent, startActivityForResult throws and the user gets
                // the no-export-app toast.
                Logger.showToast(R.string.no_export_app, context);
                Logger.error(e);
            }
        }

        /**
         * Can be called from any thread; building the views in showPlaceholder is posted through
         * handler.
         */
        void showMessage(int iconResource, String text, View button) {
            handler.post(() -> showPlaceholder(text, iconResource, button));
        }

        /**
         * Centers an icon, a text and an optional button in the container, replacing whatever it
         * held.
         */
        private void showPlaceholder(String text, int iconResource, View button) {
            try {
                Logger.debug("Show message: " + text);
                ImageView i = new ImageView(getActivity());
                i.setImageResource(iconResource);
                i.setLayoutParams(new ViewGroup.LayoutParams(
                        ImageUtils.dp(50),
                        ImageUtils.dp(50)));
                // ImageView.setAlpha(int) takes 0 to 255, so 100 makes the icon about 40% opaque.
                i.setAlpha(100);

                TextView t = new TextView(getActivity());
                t.setText(text);
                t.setGravity(Gravity.CENTER);
                t.setTextColor(Colors.primaryText);
                t.setPadding(ImageUtils.dp(10), ImageUtils.dp(20), ImageUtils.dp(10), ImageUtils.dp(10));
                t.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                t.setTextSize(20);

                LinearLayout l = new LinearLayout(getActivity());
                l.setOrientation(LinearLayout.VERTICAL);
                l.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                containerParams.gravity = Gravity.CENTER;
                l.setLayoutParams(containerParams);
                l.addView(i);
                l.addView(t);

                if (button != null) {
                    // A view can have only one parent, and the same freeImportButton instance is
                    // reused on every empty refresh, so it is detached from the previous
                    // placeholder before being added here.
                    if (button.getParent() != null) {
                        ViewParent parent = button.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(button);
                        }
                    }
                    LinearLayout centerButton = new LinearLayout(getActivity());
                    centerButton.setGravity(Gravity.CENTER);
                    centerButton.setPadding(ImageUtils.dp(10), ImageUtils.dp(20), ImageUtils.dp(10), ImageUtils.dp(10));
                    centerButton.addView(button);
                    l.addView(centerButton);
                }

                FrameLayout frameLayout = new FrameLayout(getActivity());
                frameLayout.addView(l);
                container.removeAllViews();
                container.addView(frameLayout);
                container.requestLayout();
            } catch (Exception e) {
                Logger.showToast(R.string.error, getActivity());
                Logger.error(e);
            }
        }

        /**
         * The folders come from the arguments that newInstance stored. When the bundle is null,
         * projectsDir stays null and onResume never starts a load.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                String path = "";
                if (args.containsKey("path")) {
                    path = args.getString("path");
                }
                projectsDir = new File(path);

                String legacyPath = "";
                if (args.containsKey("legacypath")) {
                    legacyPath = args.getString("legacypath");
                }
                legacyDir = new File(legacyPath);
            }
            Logger.debug("Create view for " + projectsDir + "...");
            this.container = new FrameLayout(getActivity());
            return this.container;
        }

        /**
         * Loads only when the folder is known, no load is running, and nothing was loaded or the
         * last load found nothing; returning to a filled page keeps its list, while an empty page
         * tries again.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (projectsDir != null &&
                    loadThread == null &&
                    (projects == null || projects.isEmpty())) {
                refreshProjects();
            }
        }
    }

    /**
     * Smooth-scrolls to the first page; onPageSelected then moves the tab highlight.
     */
    private void onSavedTabClicked(View view) {
        pager.setCurrentItem(0, true);
    }

    private void onAutosaveTabClicked(View view) {
        pager.setCurrentItem(1, true);
    }

    private void onFreeImportClicked(View view) {
        importFromFreeVersion();
    }

    /**
     * Used by the fragment's loadProjects; the button is created in onCreate and is null before
     * that.
     */
    static ImageTextButton getFreeImportButton(OpenProjectActivity activity) {
        return activity.freeImportButton;
    }

    /**
     * A null result from resolveContentProvider means no installed app offers that authority, and
     * then the import menu item and the placeholder button are left out.
     */
    private boolean hasFreeVersionProvider() {
        return getPackageManager().resolveContentProvider("com.zalverio.FP_sDraw.zip_projects_provider", 0) != null;
    }

    /**
     * Clears the flag that showProjectList reads to build the grid, then reloads only the projects
     * page; the autosaves page keeps its current layout until it is reloaded.
     */
    private void setListLayout() {
        Prefs.setListMode(false);
        if (projectsFragment != null) {
            projectsFragment.refreshProjects();
        }
    }

    /**
     * Sets the flag that makes showProjectList build the grid, then reloads the projects page.
     */
    private void setGridLayout() {
        Prefs.setListMode(true);
        if (projectsFragment != null) {
            projectsFragment.refreshProjects();
        }
    }

    /**
     * Activity-wide menu opened from the toolbar. The layout item names the layout being switched
     * to, so it offers the list while the grid flag is set and the grid otherwise.
     */
    private void showMenu(View view) {
        try {
            final ActionMenu menu = new ActionMenu(view, view.getWidth() / 2, view.getHeight() / 2);
            menu.setTitle(R.string.openSave);
            menu.setIcon(R.drawable.ic_saved);
            menu
                    .addItem(R.string.do_import)
                    .setIcon(R.drawable.ic_import)
                    .setAction(this::chooseImportFile);
            menu
                    .addItem(R.string.export_all_saved)
                    .setIcon(R.drawable.ic_export)
                    .setAction(this::exportAll);
            if (ImageUtils.isFreeEnabled() && hasFreeVersionProvider()) {
                menu
                        .addItem(R.string.import_projects_from_free_version)
                        .setIcon(R.drawable.ic_import)
                        .setAction(this::importFromFreeVersion);
            }
            if (Prefs.isListMode()) {
                menu
                        .addItem(getString(R.string.show_as_list))
                        .setIcon(R.drawable.ic_list)
                        .setAction(this::setListLayout);
            } else {
                menu
                        .addItem(getString(R.string.show_as_grid))
                        .setIcon(R.drawable.ic_menu_bricks)
                        .setAction(this::setGridLayout);
            }
            menu
                    .addItem(getString(R.string.clear_autosaves))
                    .setIcon(R.drawable.ic_wipe)
                    .setAction(this::startAutosaveAnalysis);
            menu.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The Handler is created here on the UI thread so the worker can post the confirmation dialog
     * back; listing and size summing run on a new thread behind progress.
     */
    private void startAutosaveAnalysis() {
        final Handler handler = new Handler();
        final Context context = this;
        final ProgressDialog progress = new ProgressDialog(this, "Analyze autosaves...");
        progress.show();
        final Thread t = new Thread(() -> runAutosaveAnalysis(progress, context, handler));
        t.start();
    }

    /**
     * Counts every version of every autosave entry and sums their sizes; for example two entries
     * with 3 and 2 versions give a count of 5. The same list goes on to the confirmation, so
     * clearing deletes exactly what was counted. Progress is dismissed in finally whether or not
     * anything failed.
     */
    private void runAutosaveAnalysis(ProgressDialog progress, Context context, Handler handler) {
        try {
            long totalSize = 0;
            int totalCount = 0;
            progress.setMessage("Load autosaves list...");
            ArrayList list = StorageDirs.listProjects(context,
                    StorageDirs.autosavesDir(context),
                    Prefs.legacyAutosavesDir(context));
            progress.setMessage("Calculate stats...");
            for (Object o1 : list) {
                ProjectEntry entry = (ProjectEntry) o1;
                for (Object o2 : entry.versions) {
                    StorageDirs dirs = (StorageDirs) o2;
                    totalCount++;
                    totalSize += dirs.getSize();
                }
            }
            final long finalTotalSize = totalSize;
            final int finalTotalCount = totalCount;
            // Posted through the UI-thread handler because this method runs on a worker.
            handler.post(() -> showClearAutosavesConfirmation(finalTotalSize, finalTotalCount, context, list));
        } catch (Throwable e) {
            Logger.showToast(R.string.error, context);
            Logger.error(e);
        } finally {
            progress.dismiss();
        }
    }

    /**
     * %SIZE% and %CNT% in the resource text are replaced by the totals; only the positive button
     * starts clearing.
     */
    private void showClearAutosavesConfirmation(long totalSize, int totalCount, Context context, ArrayList list) {
        try {
            String message = getString(R.string.clear_autosaves_confirmation)
                    .replace("%SIZE%", ImageUtils.formatSize(totalSize))
                    .replace("%CNT%", "" + totalCount);

            final DialogBuilder builder = new DialogBuilder(context);
            builder
                    .setPositiveButton(
                            context.getString(R.string.clear_project_history_confirmation_confirm),
                            R.drawable.ic_wipe,
                            (dialog, which) -> confirmClearAutosaves(list, totalCount, dialog, which))
                    .setPositiveButtonColor(Color.argb(60, 255, 100, 100))
                    .setNegativeButton(
                            context.getString(R.string.clear_project_history_confirmation_reject),
                            R.drawable.ic_cancel,
                            null)
                    .setTitle(R.string.clear_autosaves)
                    .setMessage(message)
                    .setIcon(R.drawable.ic_wipe)
                    .show();
        } catch (Throwable e) {
            Logger.showToast(R.string.error, context);
            Logger.error(e);
        }
    }

    private void confirmClearAutosaves(ArrayList list, int totalCount, DialogInterface dialog, int which) {
        clearAutosaves(list, totalCount);
    }

    /**
     * Deletion runs on a new thread behind a progress dialog.
     */
    void clearAutosaves(ArrayList list, int totalCount) {
        final Context context = this;
        final ProgressDialog progress = new ProgressDialog(this, "Clear autosaves...");
        progress.show();
        final Thread t = new Thread(() -> runClearAutosaves(list, totalCount, progress, context));
        t.start();
    }

    /**
     * Deletes every version of every listed entry. cnt counts each version passed to delete,
     * whether or not the delete worked, and progress shows cnt before the increment, so with 5
     * versions it shows 0 of 5 up to 4 of 5 and the final report says 5. The autosaves page then
     * reloads itself on the UI thread.
     */
    private void runClearAutosaves(ArrayList list, int totalCount, ProgressDialog progress, Context context) {
        try {
            int cnt = 0;
            for (Object o1 : list) {
                ProjectEntry entry = (ProjectEntry) o1;
                for (Object o2 : entry.versions) {
                    StorageDirs dirs = (StorageDirs) o2;
                    dirs.delete();
                    progress.setMessage(
                            getString(R.string.clear_autosaves_progress)
                                    .replace("%CNT%", "" + cnt)
                                    .replace("%TOTAL%", "" + totalCount));
                    cnt++;
                }
            }
            Logger.toastMessage(getString(R.string.clear_autosaves_report).replace("%CNT%", "" + cnt), context);
            if (autosavesFragment != null) {
                autosavesFragment.refreshProjects();
            }
        } catch (Throwable e) {
            Logger.showToast(R.string.error, context);
            Logger.error(e);
        } finally {
            progress.dismiss();
        }
    }

    /**
     * Zips the projects and legacy folders on a worker thread; ProgressDialog.show returns the
     * dialog, which is kept for the worker to dismiss.
     */
    void exportAll() {
        final ProgressDialog progress = new ProgressDialog(this, getString(R.string.export) + "...").show();
        final OpenProjectActivity that = this;
        final Thread t = new Thread(() -> that.runExport(progress));
        t.start();
    }

    /**
     * Opens the system content picker for zip files; the chosen Uri comes back in onActivityResult
     * under the import request code and is handled by importFile.
     */
    void chooseImportFile() {
        Intent intent = new Intent();
        intent.setType("application/zip");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, IMPORT_FILE_RESULT_CODE);
    }

    /**
     * Pulls the shared projects zip through the other version's content provider and imports it on
     * a new thread behind a progress dialog.
     */
    void importFromFreeVersion() {
        // projects shared by the free version's content provider
        Uri freeVersionProviderUri = Uri.parse("content://com.zalverio.FP_sDraw.zip_projects_provider/projects.zip");
        if (freeVersionProviderUri != null) {
            final ProgressDialog progress = new ProgressDialog(this, getString(R.string.do_import) + "...").show();
            final OpenProjectActivity that = this;
            final Uri u = freeVersionProviderUri;
            final Thread t = new Thread(() -> that.importFromProvider(progress, u));
            t.start();
        }
    }

    /**
     * Resets both tabs, then marks the one at position; positions other than 0 and 1 leave both
     * inactive. The null checks cover calls made before onCreate built the buttons.
     */
    void highlightTab(int position) {
        if (savedTabButton != null) {
            savedTabButton.setBackgroundColor(Colors.tabInactive);
        }
        if (autosaveTabButton != null) {
            autosaveTabButton.setBackgroundColor(Colors.tabInactive);
        }
        if (position == 0 && savedTabButton != null) {
            savedTabButton.setBackgroundColor(Colors.tabActive);
        }
        if (position == 1 && autosaveTabButton != null) {
            autosaveTabButton.setBackgroundColor(Colors.tabActive);
        }
    }

    /**
     * listFiles returns null for a folder that does not exist, so a missing folder counts as
     * empty, and the export stops with a toast only when both folders are empty. Otherwise both go
     * into one date-named zip in the temp folder, marked pending, and the save picker opens. On
     * failure any partly written zip is deleted, and progress is always dismissed.
     */
    private void runExport(ProgressDialog progress) {
        File zipFile = null;
        try {
            File projectsDir = StorageDirs.projectsDir(this);
            File legacyDir = Prefs.legacyProjectsDir(this);
            File[] projectsFiles = projectsDir.listFiles();
            File[] legacyFiles = legacyDir.listFiles();
            boolean projectsEmpty = projectsFiles == null || projectsFiles.length == 0;
            boolean legacyEmpty = legacyFiles == null || legacyFiles.length == 0;
            if (projectsEmpty && legacyEmpty) {
                Logger.showToast(R.string.no_files_to_export, this);
                return;
            }
            File tmpDir = StorageDirs.tmpDir(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String summaryName = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "_sDraw_Projects.zip";
                progress.setMessage(summaryName);
                // local
                zipFile = new File(tmpDir, summaryName);
                // create zip
                ImageUtils.zipDirs(
                        projectsDir,
                        legacyDir,
                        zipFile);
                Logger.debug("Done. Zip file exists: " + zipFile.isFile());
                Logger.debug("Done. Zip file size: " + zipFile.length());
                // Marked pending because this zip is a temporary copy, unlike the project file
                // that startExport passes.
                OpenProjectActivity.tmpBackupFile = zipFile;
                OpenProjectActivity.exportPending = true;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_TITLE, summaryName);
                Logger.debug("Opening SAVE window...");
                startActivityForResult(intent, SAVE_FILE_RESULT_CODE);
            } else {
                String msg = "Unsupported on this Android version.\n\n" +
                        "Please locate projects here manually:\n\n" +
                        projectsDir.getAbsolutePath();
                new DialogBuilder(this)
                        .setMessage(msg)
                        .setIcon(R.drawable.ic_export)
                        .show();
            }
        } catch (Exception e) {
            Logger.showToast(R.string.no_export_app, this);
            Logger.error(e);
            // delete ready zip file
            if (zipFile != null && zipFile.isFile()) {
                Logger.debug("TMP File deleted: " + zipFile.delete());
            }
        } finally {
            progress.dismiss();
        }
    }

    /**
     * Copies the provider's data into a temp file and imports it as many projects. A failure shows
     * a dialog through runOnUiThread, since this method runs on a worker. The temp file is removed
     * in finally whatever happens.
     */
    private void importFromProvider(ProgressDialog progress, Uri uri) {
        File tmp = new File(StorageDirs.tmpDir(this), ImageUtils.tmpFileName());
        try {
            progress.setMessage(R.string.receiving_data);
            Logger.debug("Loading project file...");
            ImageUtils.copyUri(this, uri, tmp, getString(R.string.receiving_data), progress);
            Logger.debug("Check project file: " + tmp.getAbsolutePath());
            Logger.debug("Import as multiple projects: " + tmp.getAbsolutePath());
            importMultipleProjects(tmp, progress);
            // refresh
            if (projectsFragment != null) {
                projectsFragment.refreshProjects();
            }
        } catch (Exception e) {
            Logger.error(e);
            runOnUiThread(() -> {
                new DialogBuilder(this)
                        .setIcon(R.drawable.ic_exclamation)
                        .setMessage(R.string.cant_access_free_projects_files)
                        .show();
            });
        } finally {
            progress.setMessage(R.string.cleanup);
            if (tmp.isFile() && !tmp.delete()) {
                Logger.debug("Warning! Can't delete tmp file: " + tmp);
            }
            progress.dismiss();
        }
    }

    /**
     * Copies the picked Uri to a temp file, then either moves it into the projects folder under
     * the project's own file name, when isSingleProject says it holds one project, or unpacks it
     * as many. After a successful move tmp no longer exists, so the delete in finally has nothing
     * to do.
     */
    private void importFile(ProgressDialog progress, Uri srcUri) {
        File tmp = new File(StorageDirs.tmpDir(this), ImageUtils.tmpFileName());
        try {
            progress.setMessage(R.string.receiving_data);
            Logger.debug("Loading project file...");
            ImageUtils.copyUri(this, srcUri, tmp, getString(R.string.receiving_data), progress);
            Logger.debug("Check project file: " + tmp.getAbsolutePath());
            if (StorageDirs.isSingleProject(tmp)) {

                progress.setMessage(R.string.import_signle_project);

                Logger.debug("Import as single project: " + tmp.getAbsolutePath());
                // import as one project
                StorageDirs project = new StorageDirs();
                project.load(tmp);

                progress.setMessage(project.getTitle());

                // The target name comes from the loaded project, not from the picked document.
                File finalTarget = new File(StorageDirs.projectsDir(this), project.getFileName());
                Logger.debug("Move project file to: " + finalTarget.getAbsolutePath());

                // move tmp file to final location
                if (!tmp.renameTo(finalTarget)) {
                    throw new IOException("Can't move file to " + finalTarget);
                }
                Logger.debug("Done! Imported here: " + finalTarget.getAbsolutePath());
                Logger.showToast(R.string.import_done, this);
            } else {
                Logger.debug("Import as multiple projects: " + tmp.getAbsolutePath());
                // unzip and move all zips to project dir, skipping duplicates
                importMultipleProjects(tmp, progress);
            }
            // refresh
            if (projectsFragment != null) {
                projectsFragment.refreshProjects();
            }
        } catch (Exception e) {
            Logger.error(e);
            Logger.showToast(R.string.project_file_invalid, this);
        } finally {
            progress.setMessage(R.string.cleanup);
            if (tmp.isFile() && !tmp.delete()) {
                Logger.debug("Warning! Can't delete tmp file: " + tmp);
            }
            progress.dismiss();
        }
    }

    /**
     * Unpacks the zip into a new temp folder and treats each top-level entry as a project file. A
     * name already present in the projects or legacy folder is skipped, so importing the same zip
     * twice adds nothing new; others are opened to check they parse, then moved into the projects
     * folder. Unzip failures reach the caller, while failures on a single file only count as
     * errors. The temp folder is removed in finally.
     */
    void importMultipleProjects(File zipFile, ProgressDialog progress) {
        // unpack in tmp
        File tmpFolder = new File(StorageDirs.tmpDir(this), ImageUtils.tmpFileName());
        progress.setMessage(R.string.import_multiple_projects);
        try {
            File projectsDir = StorageDirs.projectsDir(this);
            File legacyDir = Prefs.legacyProjectsDir(this);
            // unpack to tmp
            ImageUtils.unzip(
                    zipFile,
                    tmpFolder,
                    getString(R.string.import_multiple_projects),
                    progress);
            File[] files = tmpFolder.listFiles();
            // A zip that unpacks to nothing, or a folder that was never created, reports that
            // there are no files to import.
            if (files == null || files.length == 0) {
                // no files in zip
                Logger.debug("No files in unzip folder!");
                Logger.showToast(R.string.no_files_to_import, this);
            } else {
                progress.setMessage(R.string.importing_projects);
                int errors = 0;
                int skipped = 0;
                int imported = 0;
                Logger.debug("Processing " + files.length + " files...");
                for (File file : files) {
                    // done is taken before the file is handled, so progress reads 0 of N for the
                    // first file.
                    int done = imported + skipped + errors;
                    try {
                        progress.setProgress(done, files.length);
                        Logger.debug("  Processing file: " + file);
                        // check if it doesn't already exist in Projects
                        if (ImageUtils.containsFile(projectsDir, file.getName())) {
                            // skip
                            skipped++;
                            Logger.debug("    SKIP, already present in Projects: " + file.getName());
                            continue;
                        }
                        // check if it doesn't already exist in Legacy
                        if (ImageUtils.containsFile(legacyDir, file.getName())) {
                            // skip
                            skipped++;
                            Logger.debug("    SKIP, already present in Legacy: " + file.getName());
                            continue;
                        }
                        // finally import
                        StorageDirs project = new StorageDirs();
                        // to be sure it can be parsed / it is not corrupted
                        project.open(file, this, /*do not show progress on open*/null);
                        // move to Projects
                        File target = new File(projectsDir, file.getName());
                        // Moving out of the temp folder means the cleanup below will not delete an
                        // imported file.
                        if (file.renameTo(target)) {
                            imported++;
                            Logger.debug("    OK, imported: " + target);
                        } else {
                            errors++;
                            Logger.debug("    FAIL, Can't move to: " + target);
                        }
                    } catch (Exception e) {
                        Logger.debug("    ERROR, not imported: " + file.getName());
                        errors++;
                        Logger.error(e);
                    }
                }
                // For example, 5 files of which 2 already exist and 1 fails to open give imported
                // 2, skipped 2, errors 1. The report dialog goes through runOnUiThread because
                // this runs on a worker.
                final String report = getString(R.string.imported) + ": " + imported + "\n" +
                        getString(R.string.skipped) + ": " + skipped + "\n" +
                        getString(R.string.errors) + ": " + errors;
                Logger.debug(report);
                runOnUiThread(() -> {
                    new DialogBuilder(this)
                            .setTitle(R.string.import_done)
                            .setIcon(R.drawable.ic_import)
                            .setMessage(report)
                            .setPositiveButton("OK", R.drawable.ic_check2, null)
                            .show();
                });
            }
        } finally {
            // cleanup
            if (tmpFolder.isDirectory()) {
                // clear temp folder
                ImageUtils.deleteDir(tmpFolder);
                if (!tmpFolder.delete()) {
                    Logger.debug("Warning! Can't delete tmp folder: " + tmpFolder);
                }
            }
        }
    }

    /**
     * Copies tmpBackupFile to the chosen destination on a worker. The file is deleted afterwards
     * only when it is runExport's temporary zip, so a single project exported through startExport
     * stays. The progress dialog closes whether or not copying worked.
     */
    private void saveExport(Uri destinationUri, ProgressDialog progress) {
        try {
            ImageUtils.exportTo(this, OpenProjectActivity.tmpBackupFile, destinationUri);
            if (OpenProjectActivity.exportPending) {
                Logger.debug("Delete TMP file after export: " + OpenProjectActivity.tmpBackupFile.delete());
                OpenProjectActivity.exportPending = false;
            }
            Logger.showToast(R.string.export_done, this);
        } catch (Exception e) {
            Logger.error(e);
            Logger.showToast(R.string.error, this);
        }
        progress.dismiss();
    }

    /**
     * The three checks are independent. An accepted import starts importFile on a new thread; a
     * cancelled save deletes a pending temporary zip; an accepted save checks that both the file
     * to copy and the destination exist, then starts saveExport on a new thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("Lifecycle: onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        if (resultCode == Activity.RESULT_OK &&
                requestCode == IMPORT_FILE_RESULT_CODE &&
                data != null) {
            Uri srcUri = data.getData();
            if (srcUri != null) {
                final ProgressDialog progress = new ProgressDialog(this, getString(R.string.do_import) + "...").show();
                final OpenProjectActivity that = this;
                final Uri u = srcUri;
                final Thread t = new Thread(() -> that.importFile(progress, u));
                t.start();
            }
        }
        // Only runExport's zip is pending; cancelling a single-project export leaves the project
        // file alone.
        if (resultCode == Activity.RESULT_CANCELED &&
                requestCode == SAVE_FILE_RESULT_CODE &&
                OpenProjectActivity.exportPending) {
            Logger.debug("Delete TMP file after cancel: " + OpenProjectActivity.tmpBackupFile.delete());
            OpenProjectActivity.exportPending = false;
        }
        if (resultCode == Activity.RESULT_OK &&
                requestCode == SAVE_FILE_RESULT_CODE &&
                data != null) {
            Logger.debug("Saving file...");
            // Both checks end with an error toast and no copy; a pending zip stays in the temp
            // folder in that case.
            if (OpenProjectActivity.tmpBackupFile == null) {
                Logger.debug("tmpBackupFile is null!");
                Logger.showToast(R.string.error, this);
                return;
            }
            Uri destinationUri = data.getData();
            if (destinationUri == null) {
                Logger.debug("Destinaton Uri is null!");
                Logger.showToast(R.string.error, this);
                return;
            }
            final ProgressDialog progress = new ProgressDialog(this, getString(R.string.saving_project) + "...").show();
            final OpenProjectActivity that = this;
            final Uri u = destinationUri;
            final Thread t = new Thread(() -> that.saveExport(u, progress));
            t.start();
        }
    }

    /**
     * Builds the tabs, the pager and the toolbar in code. The orientation preference maps 3 to
     * unspecified, 2 to portrait and 1 to landscape; when it is not 3 and the current orientation
     * differs, building is skipped and this instance gets no content view. Errors, including
     * running out of memory, are only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // get current orientation
            int currentOrientation = ImageUtils.currentOrientation(this);

            // get preferred orientation
            int preferedOrientation = (Integer) Prefs.resolve(Prefs.orientationPref());
            if (preferedOrientation == 3) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else if (preferedOrientation == 2) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (preferedOrientation == 1) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // skip if wrong orientation
            if (preferedOrientation != 3 && currentOrientation != preferedOrientation) {
                Logger.debug("Wrong orientation - skip loading.");
                return;
            }

            // One params object is shared by both tab buttons; weight 1 splits the row evenly
            // between them.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1);
            layoutParams.setMargins(
                    ImageUtils.dp(5),
                    ImageUtils.dp(5),
                    ImageUtils.dp(5),
                    ImageUtils.dp(5)
            );

            savedTabButton = new ImageTextButton(this);
            savedTabButton.setLayoutParams(layoutParams);
            savedTabButton.setOnClickListener(this::onSavedTabClicked);
            savedTabButton.setText(R.string.openSave);
            savedTabButton.setImage(R.drawable.ic_saved);

            autosaveTabButton = new ImageTextButton(this);
            autosaveTabButton.setLayoutParams(layoutParams);
            autosaveTabButton.setOnClickListener(this::onAutosaveTabClicked);
            autosaveTabButton.setText(R.string.openAutosave);
            autosaveTabButton.setImage(R.drawable.ic_rescue);

            LinearLayout tabs = new LinearLayout(this);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tabs.setLayoutParams(linearLayoutParams);
            tabs.setGravity(Gravity.CENTER);
            tabs.addView(savedTabButton);
            tabs.addView(autosaveTabButton);

            // free version
            freeImportButton = new ImageTextButton(this);
            freeImportButton.setText(R.string.import_projects_from_free_version);
            freeImportButton.setImage(R.drawable.ic_import);
            freeImportButton.setOnClickListener(this::onFreeImportClicked);

            // pager
            pager = new ViewPager(this);
            pager.setId(ImageUtils.newId());
            pager.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            final OpenProjectActivity that = this;
            // Selecting a page, by swipe or by tab click, moves the highlight through
            // highlightTab.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    that.highlightTab(i);
                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
            // The adapter creates the two fragments only when the pager asks for them, so
            // projectsFragment and autosavesFragment stay null until then.
            ProjectPagerAdapter adapter = new ProjectPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            // highlight default tab
            highlightTab(0);

            // toolbar
            ToolbarBuilder toolbar = new ToolbarBuilder(this, R.string.open, R.drawable.menu_open);
            toolbar.addHeaderView(tabs);
            toolbar.setMenuAction(this::showMenu);

            // pages
            View main = toolbar.createLayout(pager);
            main.setBackgroundColor(Colors.background);
            setContentView(main);

        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
    }
}
