/*
 * Loads one project file and returns the Project, or null when load reports failure or throws; the
 * context argument is not kept.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Callable;

public final class ProjectLoader implements Callable<Object> {
    public final File file;

    public ProjectLoader(File file, Context context) {
        this.file = file;
    }

    @Override
    public Object call() {
        final File file = this.file;
        try {
            final Project project = new Project();
            if (project.load(file)) return project;
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }
}
