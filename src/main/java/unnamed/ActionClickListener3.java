/*
 * Click handler that runs one of six editor actions on a DrawCore, picked by the integer fixed at
 * construction: undo, new project, save, PNG export, the overlay menu, or redo for any other
 * value.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

public final class ActionClickListener3
    implements View.OnClickListener
{
    public final int isFocusTraversable;
    public final DrawCore onlyAddVariableParameters;

    public ActionClickListener3(DrawCore in0, int task)
    {
        this.isFocusTraversable = task;
        this.onlyAddVariableParameters = in0;
    }

    @Override
    public final void onClick(View view)
    {
    	int taskId = this.isFocusTraversable;
        DrawCore host = this.onlyAddVariableParameters;
        switch(taskId)
        {
        case 0:
            {
                // Undo only runs while a project is loaded; with no project the click does
                // nothing.
                boolean flag = host.project != null;
                if(flag)
                    host.undo();
                break;
            }

        case 1:
           host.newProject(false);
           break;

        case 2:
            MainMenuDialog.saveProject(host);
            break;

        case 3:
            MainMenuDialog.exportImage(host, Bitmap.CompressFormat.PNG);
            break;

        case 4:
            host.activity.showOverlayMenu();
            break;

        // Every value outside 0 to 4, such as 5 or -1, lands here and redoes, again only when a
        // project exists.
        default:
            boolean flag1 = host.project != null;
            if(flag1)
                host.redo();
            break;
        }
    }
}
