/*
 * Runs one export action for a project list entry on the adapter host's activity: kind 0 starts an
 * export intent with the project's file and name, and any other kind exports the project with
 * exportAsOra.
 */
package unnamed;

public final class ImageTask implements Runnable {

    public final int kind;
    public final ProjectListAdapter holder;
    public final Project item;

    public ImageTask(final ProjectListAdapter projectListAdapter, final Project project, final int kind) {
        this.kind = kind;
        this.holder = projectListAdapter;
        this.item = project;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
            ProjectListFragment.startExportIntent(this.holder.host.hostActivity, this.item.file, this.item.getName2());
            break;
        }
        default: {
            ProjectListFragment.exportAsOra(this.holder.host.hostActivity, this.item);
            break;
        }
        }
    }
}
