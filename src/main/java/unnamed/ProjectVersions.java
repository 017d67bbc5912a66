/*
 * Groups the saved versions of one project and orders the groups by their newest save time.
 * deleteOldVersions prunes the group down to its three newest entries by dateSaved, and compareTo
 * sorts groups newest first.
 */
package unnamed;

import java.util.ArrayList;

public final class ProjectVersions implements Comparable {
    public final ArrayList<Project> versions = new ArrayList<>();

    public final void deleteOldVersions() {
        int delCounter = 0;

        // Each pass removes the oldest version from the list even when its files cannot be
        // deleted, so the loop always ends with at most three entries. With five versions it runs
        // twice.
        while (this.versions.size() > 3) {
            Project oldestV = null;

            for (final Object item : this.versions) {
                final Project ver = (Project) item;
                if (oldestV == null || (ver != null && ver.dateSaved < oldestV.dateSaved)) {
                    oldestV = ver;
                }
            }
            if (oldestV.deleteFiles()) {
                delCounter++;
            } else {
                Logger.log("Warning! Can't delete project files: " + oldestV.file.getName());
            }
            this.versions.remove(oldestV);
        }

        if (delCounter > 0) {
            Logger.log("Deleted " + delCounter + " old versions of " + this.getNewestVersion().getName2());
        }
    }

    /**
     * Returns null for an empty list; compareTo and the log line in deleteOldVersions dereference
     * the result, so they need at least one version.
     */
    public final Project getNewestVersion() {
        Project newestV = null;

        for (final Object item : this.versions) {
            final Project ver = (Project) item;
            if (newestV == null || (ver != null && ver.dateSaved > newestV.dateSaved)) {
                newestV = ver;
            }
        }
        return newestV;
    }

    @Override
    public final int compareTo(final Object o) {
        final long newerD = ((ProjectVersions) o).getNewestVersion().dateSaved;
        final long ourD = this.getNewestVersion().dateSaved;
        // The order is reversed: if the other group's newest save is older than ours, this group
        // sorts first, which gives newest-first lists.
        return newerD < ourD ? -1 : newerD == ourD ? 0 : 1;
    }
}
