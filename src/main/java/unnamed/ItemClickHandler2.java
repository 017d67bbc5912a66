/*
 * Handles taps on list items for two kinds of owner, chosen by mode. Mode 0 treats the owner as a
 * LayerMenuPopup, toggles the tapped item's visibility, refreshes its adapter and saves the strip.
 * Any other mode treats it as a ProjectListFragment and opens a new project, the gallery or the
 * newest version of the tapped project.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class ItemClickHandler2 implements AdapterView.OnItemClickListener
    {
        public final int mode;
        /**
         * Its type depends on mode, and a mismatched owner fails the cast, which the catch logs.
         */
        public final Object owner;

    public ItemClickHandler2(Object owner, int mode)
    {
    	this.mode = mode;
    	this.owner = owner;
    }

	public final void onItemClick(AdapterView parent, View view, int pos, long id)
	{
		Object that = owner;
		switch(mode)
    	{
    		case 0:
    			LayerMenuPopup popup = (LayerMenuPopup)that;
				try
				{
					MenuItem2 menuItem = (MenuItem2)((ArrayList) popup.items).get(pos);
					menuItem.visible = !menuItem.visible;
					((ItemListAdapter)popup.target).notifyDataSetChanged();
					popup.saveMenuStrip();
				}
				catch(Exception e)
				{
					Logger.error(e);
				}
				break;

    		default:
				ProjectListFragment fragment = (ProjectListFragment)that;
				try
				{
					Logger.log("setOnItemClickListener click");
					if(fragment.galleryEnabled && pos == 0)
					{
						fragment.onNewProjectClick();
					}
					else if(fragment.galleryEnabled && pos == 1)
					{
						fragment.onGalleryClick();
					}
					else
					{
						// With the gallery enabled the first two rows are fixed, so position 5
						// maps to projects index 3; otherwise the position is used directly.
						ProjectVersions cluster = (ProjectVersions)fragment.projects.get(pos - (fragment.galleryEnabled ? 2 : 0));
						Project project = cluster.getNewestVersion();
						fragment.openProject(project);
					}
				}
				catch(Exception e)
				{
					Logger.error(e);
				}
		}
	}
}
