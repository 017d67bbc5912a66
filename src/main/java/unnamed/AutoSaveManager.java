/*
 * Writes a timestamped zip copy of a project into the rescue folder, then deletes the oldest
 * copies beyond the configured limit. performAutoSave does the work on the calling thread.
 * runAutoSaveAsync hands a task to a single-thread executor, which getExecutor recreates after
 * shutdown. A class-wide lock on the static currentSaveFile lets only one save run at a time
 * across all instances. The saving flag, which is also passed to Project.save, is true for that
 * same window.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AutoSaveManager {

    public final AtomicBoolean saving = new AtomicBoolean(false);
    public ScheduledFuture scheduledTask;
    public ScheduledExecutorService executor;
    public final DrawCore owner;
    /**
     * Set only after a save that was not cancelled; it stays 0 until the first one.
     */
    public long lastSaveTime = 0L;

    public static volatile File currentSaveFile = null;

    public AutoSaveManager(DrawCore owner) {
        executor = Executors.newSingleThreadScheduledExecutor();
        this.owner = owner;
    }



    // ---------------------------- PERFORM ----------------------------
    public final void performAutoSave(Context context, Project project) throws IOException {

        // A limit of 0 turns autosave off completely; a positive value is the number of zip files
        // kept after pruning.
        if (AppSettings.getAutoSaveLimit() == 0) {
            Logger.log("AutoSave: is disabled.");
            return;
        }

        if (context != null && project != null) {
            Logger.log("AutoSave: started");
            Point screenSize = Utils.displaySize;
            long start = System.currentTimeMillis();

            String name = "sDraw_";
            name += new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            name += "_" + project.getName2() + ".zip";
            File root = Project.getRescueDir(owner.activity);

            // This fails only when the path is not a directory and cannot be created; an existing
            // directory skips mkdirs.
            if (!root.isDirectory() && !root.mkdirs()) {
                Logger.log("AutoSave: can't create folder: " + root.getAbsolutePath());
                return;
            }

            // The .nomedia marker is created once, next to the zips, and then left in place.
            File noMedia = new File(root, ".nomedia");
            if (!noMedia.isFile()) {
                if (noMedia.createNewFile()) Logger.log("AutoSave: Created NOMEDIA: " + noMedia.getAbsolutePath());
            }

            // Check-and-set under the class lock: a caller in this or any other instance that
            // arrives while currentSaveFile is set returns without saving.
            synchronized (AutoSaveManager.class) {
                if (currentSaveFile != null) return;

                saving.set(true);
                currentSaveFile = new File(root, name);
            }

            try {
                // Returning here still runs the outer finally, which clears currentSaveFile and
                // the saving flag.
                if (owner.drawingThread != null) {
                    return;
                }

                project.loadPreferences();
                long currentDrawModifyDate = project.lastModified;
                long newDrawModifyDate = System.currentTimeMillis();
                // The modification date is raised only for the duration of the save, so the
                // written copy carries the fresh date.
                project.lastModified = newDrawModifyDate;

                try {
                    Logger.log("AutoSave: Destination: " + currentSaveFile.getAbsolutePath());

                    project.save(
                            root,
                            name,
                            owner.activity,
                            null,
                            false,
                            saving
                    );
                    AppSettings.setLastAutoSave(project.getName2());
                } finally {
                    // The old date is restored only if nothing replaced the raised value during
                    // save, so a change made in the meantime is kept.
                    if (project.lastModified == newDrawModifyDate) {
                        Logger.log("AutoSave: Restore date saved");
                        project.lastModified = currentDrawModifyDate;
                    }
                }
            } catch (CancellationException e) {
                // A cancelled save skips both the lastSaveTime update and the pruning below.
                return;
            } finally {
                saving.set(false);
                currentSaveFile = null;
            }

            lastSaveTime = System.currentTimeMillis();

            // ------------------ Clear old ------------------
            int limit = AppSettings.getAutoSaveLimit();
            Logger.log("AutoSave: Clear old. Limit: " + limit);

            // root.list returns null on an I/O error; that case, like a count within the limit,
            // skips pruning.
            String[] files = root.list(new ExtensionFilter(0));
            if (files != null && files.length > limit) {
                int toDelete = files.length - limit;
                Logger.log("AutoSave: " + toDelete + " old files to remove...");
                // For names built above, the fixed prefix followed by yyyy-MM-dd_HH-mm-ss makes
                // the lexicographic order chronological. Example: limit 3 with 5 files deletes the
                // first 2 sorted names.
                Arrays.sort(files, 0, files.length);
                for (int i = 0; i < toDelete; i++) {
                    // A failed delete is logged, and the loop goes on with the next file.
                    if (!new File(root, files[i]).delete()) {
                        Logger.log("AutoSave: can't remove old: " + files[i]);
                    }
                }
            }

            Logger.log("AutoSave: Finished in " + (System.currentTimeMillis() - start) + " ms");
        }
    }




    // ---------------------------- RUN ----------------------------


    /** Run autosave once asynchronously (non-blocking) */
    public final void runAutoSaveAsync(Project project) {

        if (AppSettings.getAutoSaveLimit() == 0) {
            Logger.log("AutoSave: is disabled.");
            return;
        }

        Logger.log("AutoSave: runOnce");
        try {
            // The executor has a single thread, so queued autosaves run one after another; a
            // rejected task is logged and dropped.
            getExecutor().execute(new DispatchTask2(this, project, 2));
        } catch (RejectedExecutionException e) {
                Logger.error(e);
        }
    }


    /**
     * Synchronized so that concurrent callers never create two replacement executors; a shut-down
     * or terminated executor is replaced by a new one.
     */
    public final synchronized ScheduledExecutorService getExecutor() {
        if ( executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        return executor;
    }
}
