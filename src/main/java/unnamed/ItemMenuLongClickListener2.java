/*
 * Builds and shows a popup menu on long click, in one of two modes. Mode 0 lists actions for one
 * saved project version: duplicate when the file lies under the projects or images dir, clear
 * history and export entries for zip files, and delete in every case. Any other mode lists font
 * actions for a TextTool: delete for fonts in the custom fonts dir, and add to or remove from
 * favorites. Each item's action is a task built from the same arguments, and onLongClick returns
 * true, which consumes the click.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Date;

public final class ItemMenuLongClickListener2 implements View.OnLongClickListener {

    /**
     * Mode 0 reads primary, secondary and extra as adapter, project and version group. Other modes
     * read them as text tool, font variant and favorites list, and cast context to Activity.
     */
    public final Object primary;
    public final Object secondary;
    public final Context context;
    public final Object extra;
    public final int mode;

    public ItemMenuLongClickListener2(Object primary, Object secondary, Context context, Object extra, int mode) {
        this.mode = mode;
        this.primary = primary;
        this.secondary = secondary;
        this.context = context;
        this.extra = extra;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (mode) {
            case 0:
                ProjectListAdapter adapter = (ProjectListAdapter) primary;
                Project project = (Project) secondary;
                ProjectVersions version = (ProjectVersions) extra;
                // The menu is anchored at the center of the pressed view.
                PopupMenuBuilder menu = new PopupMenuBuilder(v.getWidth() / 2, v.getHeight() / 2, v);
                // The title is the project name followed by its save date in parentheses,
                // formatted with AppSettings.dateFormat.
                menu.title = project.getName2() + " (" + AppSettings.dateFormat.format(new Date(project.dateSaved)) + ")";
                menu.iconRes = R.drawable.ic_images;
                boolean help = AppSettings.isHelpEnabled();
                // This uses contains on absolute paths, so any file whose path includes either
                // directory's path qualifies for duplication.
                if (project.file.getAbsolutePath().contains(Project.getProjectsDir(context).getAbsolutePath())
                        || project.file.getAbsolutePath().contains(AppSettings.getImagesDir(context).getAbsolutePath())) {
                    MenuItemBuilder b = menu.addItem(R.string.duplicate);
                    b.iconRes = R.drawable.ic_copy;
                    b.action = new ProjectActionRunnable(adapter, v, version, project, 0);
                    if (help)
                        b.helpText = context.getString(R.string.project_menu_duplicate_version_help);
                }
                if (project.file.getName().toLowerCase().endsWith(".zip")) {
                    // Clear history is offered only when the current page has at least one
                    // recorded action.
                    if (project.getCurrentPage().actions.size() > 0) {
                        MenuItemBuilder b = menu.addItemText(context.getString(R.string.clear_project_history) + "...");
                        b.iconRes = R.drawable.ic_wipe;
                        b.action = new ProjectActionRunnable(adapter, v, version, project, 1);
                        if (help)
                            b.helpText = context.getString(R.string.project_menu_clear_version_history_help);
                    }
                    MenuItemBuilder b = menu.addItem(R.string.export);
                    b.iconRes = R.drawable.ic_export;
                    b.action = new ImageTask(adapter, project, 0);
                    if (help) {
                        b.helpText = context.getString(R.string.project_menu_export_zip_help);
                    }

                    // ORA export is listed only on API 19 and later.
                    if (Build.VERSION.SDK_INT >= 19) {
                        MenuItemBuilder b2 = menu.addItem(R.string.export_as_ora);
                        b2.iconRes = R.drawable.ic_export;
                        b2.action = new ImageTask(adapter, project, 1);
                        if (help) {
                            b2.helpText = context.getString(R.string.export_as_ora_help);
                        }
                    }

                }
                MenuItemBuilder b = menu.addItem(R.string.delete);
                b.iconRes = R.drawable.ic_delete_red;
                b.action = new ProjectActionRunnable(adapter, v, version, project, 2);
                if (help)
                    b.helpText = context.getString(R.string.project_menu_delete_version_help);
                menu.show();
                break;
            default:
                TextTool textTool = (TextTool) primary;
                FontVariant fontVar = (FontVariant) secondary;
                Activity activity = (Activity) context;
                ArrayList<String> favorites = (ArrayList<String>) extra;
                try {
                    PopupMenuBuilder builder = PopupMenuBuilder.relativeTo(v, textTool.context.view, Utils.dp(160), Utils.dp(20));
                    builder.iconRes = R.drawable.ic_font2;
                    // The title is the file name up to its first dot. For example,
                    // "MyFont.Bold.ttf" gives "MyFont".
                    builder.title = fontVar.file.getName().split("\\.")[0];
                    String customFontsDirPath = null;
                    // Below API 8 no fonts dir is read, so the delete item never appears.
                    if (Build.VERSION.SDK_INT >= 8)
                        customFontsDirPath = AppSettings.getFontsDir(v.getContext()).getAbsolutePath();
                    if (customFontsDirPath != null && fontVar.file.getAbsolutePath().startsWith(customFontsDirPath)) {
                        MenuItemBuilder b2 = builder.addItem(R.string.delete);
                        b2.action = new BackgroundTask2(textTool, fontVar, activity, 13);
                        b2.iconRes = R.drawable.ic_delete;
                    }
                    // Favorites are keyed by absolute path. The item toggles between add, using
                    // FileListUpdater mode 0, and remove, using mode 1.
                    if (!favorites.contains(fontVar.file.getAbsolutePath())) {
                        MenuItemBuilder b2 = builder.addItem(R.string.add_favorites);
                        b2.action = new FileListUpdater(textTool, favorites, fontVar, 0);
                        b2.iconRes = R.drawable.ic_star;
                    } else {
                        MenuItemBuilder b2 = builder.addItem(R.string.remove_favorites);
                        b2.action = new FileListUpdater(textTool, favorites, fontVar, 1);
                        b2.iconRes = R.drawable.ic_star;
                    }
                    builder.show();
                } catch (Exception e) {
                    // A failure while building the menu is only logged, and the click is still
                    // consumed.
                    Logger.error(e);
                }
        }
        return true;
    }

}
