package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.AppSettings;
import unnamed.DisplayCutoutHelper;
import unnamed.DispatchTask2;
import unnamed.FragmentManagerImpl;
import unnamed.InsetsPaddingListener;
import unnamed.JobDialog;
import unnamed.LayoutAttrs;
import unnamed.Logger;
import unnamed.MainMenuDialog;
import unnamed.OpenProjectActivityBinder;
import unnamed.OpenProjectHandler;
import unnamed.OpenProjectMenuListener;
import unnamed.Project;
import unnamed.ProjectFileTask;
import unnamed.ProjectListFragment;
import unnamed.ProjectPagerAdapter;
import unnamed.RippleLayout;
import unnamed.ScreenHeader;
import unnamed.Utils;

/**
 * Lists saved projects and autosaves on two pager pages and returns the chosen file path to the
 * caller through setResult. It also runs export, import and autosave clearing; the pickers'
 * results come back here under the request codes 344 (save export), 346 (import zip) and 347
 * (import any file, such as ORA).
 */
public class OpenProjectActivity extends Activity {

    /**
     * Both fields are static, so the pages' export menus and this activity share them across the
     * document picker round trip. exportFile is the file that onActivityResult copies to the
     * chosen destination. exportPending is true only when that file is a temporary zip or ORA,
     * which is then deleted after the copy or on cancel. When it is false the file is a project
     * itself and is kept.
     */
    public static File exportFile;
    public static boolean exportPending = false;

    /** The pages and their states, moved with this activity's lifecycle. */
    public FragmentManagerImpl fragments;
    public final OpenProjectHandler handler = new OpenProjectHandler(this);
    public boolean stopped = true;

    // ui elements
    public LayoutAttrs tabs;
    public RippleLayout saveTabLabel = null;
    public RippleLayout autosaveTabLabel = null;
    public ProjectListFragment projectsFragment;
    public ProjectListFragment rescueFragment;
    /** "Import from the free version" button, shown under an empty projects page. */
    public RippleLayout zipProjectsView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments = new FragmentManagerImpl(this, new OpenProjectActivityBinder(this));
        fragments.moveToState(1, 0, 0, false);
        try {
            AppSettings.initialize(this);
            Utils.prepareActivity(this);
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                DisplayCutoutHelper.setShortEdgesCutout(lp);
                getWindow().setAttributes(lp);
            }
            // Must precede setContentView at the end of onCreate, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Both tab buttons share this one params object with weight 1.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1);
            layoutParams.setMargins(Utils.dp(5), Utils.dp(5), Utils.dp(5), Utils.dp(5));

            saveTabLabel = new RippleLayout(this);
            saveTabLabel.setLayoutParams(layoutParams);
            saveTabLabel.setOnClickListener(new OpenProjectMenuListener(this, 0));
            saveTabLabel.setText(R.string.openSave);
            saveTabLabel.setImage(R.drawable.ic_saved);

            autosaveTabLabel = new RippleLayout(this);
            autosaveTabLabel.setLayoutParams(layoutParams);
            autosaveTabLabel.setOnClickListener(new OpenProjectMenuListener(this, 1));
            autosaveTabLabel.setText(R.string.openAutosave);
            autosaveTabLabel.setImage(R.drawable.ic_rescue);

            LinearLayout tabBar = new LinearLayout(this);
            tabBar.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tabBar.setGravity(Gravity.CENTER);
            tabBar.addView(saveTabLabel);
            tabBar.addView(autosaveTabLabel);

            // free version
            zipProjectsView = new RippleLayout(this);
            zipProjectsView.setText(R.string.import_projects_from_free_version);
            zipProjectsView.setImage(R.drawable.ic_import);
            zipProjectsView.setOnClickListener(new OpenProjectMenuListener(this, 2));

            // pager; the pages find it by its id as their container
            tabs = new LayoutAttrs(this);
            tabs.setId(Utils.generateViewId());
            tabs.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // Keeps the tab highlight in step when the page changes by swipe as well as by tab
            // click.
            tabs.setOnPageChangeListener(new OpenProjectActivityBinder(this));
            tabs.setAdapter(new ProjectPagerAdapter(this, fragments));
            // highlight default tab
            highlightTab(0);

            // header
            ScreenHeader header = new ScreenHeader(this, getString(R.string.open), R.drawable.menu_open);
            header.addBodyView(tabBar);
            header.setMenuAction(new OpenProjectMenuListener(this, 3));

            // pages
            LinearLayout mainLayout = header.wrapWithHeader(tabs);
            mainLayout.setBackgroundColor(MainMenuDialog.menuBackgroundColor);
            // setOnApplyWindowInsetsListener exists only from API 20.
            if (Build.VERSION.SDK_INT >= 20)
                mainLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(3));
            setContentView(mainLayout);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        handler.removeMessages(1);
        fragments.moveToState(4, 0, 0, false);
        fragments.executePendingTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pages are resumed through the handler, after the activity itself.
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(2);
        fragments.moveToState(4, 0, 0, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        handler.sendEmptyMessage(1);
    }

    /**
     * Stops the pages; the handler calls it after onStop unless the activity started again.
     */
    public void finishStop(boolean retaining) {
        handler.removeMessages(1);
        fragments.moveToState(3, 0, 0, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeMessages(1);
        handler.removeMessages(2);
        fragments.moveToState(0, 0, 0, false);
    }

    /** Shows the message as a toast, as the screen's other messages are shown. */
    public void showMessage(int messageId) {
        Logger.showToast(messageId, this);
    }

    /**
     * Resets both tab buttons, then marks the one at position. Positions other than 0 and 1 leave
     * both inactive.
     */
    public void highlightTab(int position) {
        if (saveTabLabel != null) {
            saveTabLabel.setBackgroundColor(position == 0 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
        }
        if (autosaveTabLabel != null) {
            autosaveTabLabel.setBackgroundColor(position == 1 ? MainMenuDialog.accentFillColor : MainMenuDialog.dividerColor);
        }
    }

    /**
     * Imports the projects shared by the free version's content provider (menu item and the
     * button under an empty projects page).
     */
    public void importFromFreeVersion() {
        Uri freeVersionProviderUri = Uri.parse("content://com.zalverio.FP_sDraw.zip_projects_provider/projects.zip");
        JobDialog progress = new JobDialog(this, null, null, getString(R.string.do_import) + "...");
        progress.show();
        new Thread(new ProjectFileTask(this, progress, freeVersionProviderUri, 3)).start();
    }

    public void startActivityFromFragment(ProjectListFragment fragment, Intent intent) {
        startActivity(intent);
    }

    /**
     * Unpacks into a fresh temporary folder and handles each file. A file is skipped when one of
     * the same name exists in the projects or legacy directory. Otherwise it is loaded to check
     * that it parses and then moved. Exceptions from unpacking reach the caller's handler. The
     * finally block removes the folder either way. Runs on a worker thread.
     */
    public void importMultipleProjects(File zipFile, JobDialog progress) throws IOException {
        // unpack in tmp
        File tmpFolder = new File(Project.getTmpProjectDir(this), Utils.generateId());
        progress.setMessageRes(R.string.import_multiple_projects);
        try {
            File projectsDir = Project.getProjectsDir(this);
            File legacyDir = AppSettings.projectsListSetting(this);
            unzip(zipFile, tmpFolder);
            File[] files = tmpFolder.listFiles();
            if (files == null || files.length == 0) {
                // no files in zip
                Logger.log("No files in unzip folder!");
                Logger.showToast(R.string.no_files_to_import, this);
            } else {
                progress.setMessageRes(R.string.importing_projects);
                int errors = 0;
                int skipped = 0;
                int imported = 0;
                Logger.log("Processing " + files.length + " files...");
                for (File file : files) {
                    // Each file raises exactly one counter, so done equals the files already
                    // handled: the first file shows 0 of N.
                    int done = imported + skipped + errors;
                    try {
                        progress.setProgress(done, files.length);
                        Logger.log("  Processing file: " + file);
                        // check if it doesn't already exist in Projects
                        if (new File(projectsDir, file.getName()).exists()) {
                            skipped++;
                            Logger.log("    SKIP, already present in Projects: " + file.getName());
                            continue;
                        }
                        // check if it doesn't already exist in Legacy
                        if (new File(legacyDir, file.getName()).exists()) {
                            skipped++;
                            Logger.log("    SKIP, already present in Legacy: " + file.getName());
                            continue;
                        }
                        // to be sure it can be parsed / it is not corrupted
                        new Project().load(file);
                        // move to Projects
                        File target = new File(projectsDir, file.getName());
                        if (file.renameTo(target)) {
                            imported++;
                            Logger.log("    OK, imported: " + target);
                        } else {
                            errors++;
                            Logger.log("    FAIL, Can't move to: " + target);
                        }
                    } catch (Exception e) {
                        Logger.log("    ERROR, not imported: " + file.getName());
                        errors++;
                        Logger.error(e);
                    }
                }
                String report = getString(R.string.imported) + ": " + imported + "\n" +
                        getString(R.string.skipped) + ": " + skipped + "\n" +
                        getString(R.string.errors) + ": " + errors;
                Logger.log(report);
                // The report dialog is built on the UI thread because this method runs on workers.
                runOnUiThread(new DispatchTask2(this, report, 21));
            }
        } finally {
            // cleanup
            deleteDir(tmpFolder);
        }
    }

    /**
     * Unpacks every file of the zip straight into folder; files inside sub-folders of the zip
     * land there too, under their own names.
     */
    public static void unzip(File zipFile, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create folder " + folder);
        }
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                FileOutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
                try {
                    Utils.copyStream(zis, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file);
                } else if (!file.delete()) {
                    Logger.log("Warning! Can't delete tmp file: " + file);
                }
            }
        }
        if (dir.exists() && !dir.delete()) {
            Logger.log("Warning! Can't delete tmp folder: " + dir);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("Lifecycle: onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // 346 is the zip picker (one project or several), 347 the any-file picker (ORA too).
        if (resultCode == Activity.RESULT_OK && (requestCode == 346 || requestCode == 347) && data != null) {
            Uri srcUri = data.getData();
            if (srcUri != null) {
                JobDialog progress = new JobDialog(this, null, null, getString(R.string.do_import) + "...");
                progress.show();
                new Thread(new ProjectFileTask(this, progress, srcUri, requestCode == 346 ? 0 : 1)).start();
            }
        }
        // Only a temporary export file is removed on cancel. A single-project export leaves
        // exportPending false, so the project file stays where it is.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 344 && exportPending) {
            Logger.log("Delete TMP file after cancel: " + exportFile.delete());
            exportPending = false;
        }
        // The copy runs on a worker thread. A null exportFile or destination ends with an error
        // toast and no copy.
        if (resultCode == Activity.RESULT_OK && requestCode == 344 && data != null) {
            Logger.log("Saving file...");
            if (exportFile == null) {
                Logger.log("exportFile is null!");
                Logger.showToast(R.string.error, this);
                return;
            }
            Uri destinationUri = data.getData();
            if (destinationUri == null) {
                Logger.log("Destination Uri is null!");
                Logger.showToast(R.string.error, this);
                return;
            }
            JobDialog progress = new JobDialog(this, null, null, getString(R.string.saving_project) + "...");
            progress.show();
            new Thread(new ProjectFileTask(this, destinationUri, progress)).start();
        }
    }
}
