/*
 * Handles taps in a menu-strip editor list, where each row item carries a visible flag and a
 * pinned (hasMore) flag. The action code chosen at construction decides which flag a tap toggles.
 * After either change the adapter redraws the list and the host saves the strip.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////
public final class PinToggleListener implements View.OnClickListener
{

/**
 * 0 toggles visibility; any other value toggles pinning.
 */
public final int action;
public final ItemListAdapter host;
public final MenuItem2 item;


////////////////////////////////////////////////////////////////////////////////
public PinToggleListener(ItemListAdapter parent, MenuItem2 mItem, int type)
{
	super();
	action = type;
	host = parent;
	item = mItem;
}


////////////////////////////////////////////////////////////////////////////////
@Override
public void onClick(View view)
{
	switch (action)
	{
		case 0:
		{
			final LayerMenuPopup _host = host.host;
			final MenuItem2 menuIem = item;

			menuIem.visible = !menuIem.visible;
			// A hidden item cannot stay pinned, so hiding it also clears its pin.
			if (!menuIem.visible)
			{
				menuIem.hasMore = false;
			}

			((ItemListAdapter)_host.target).notifyDataSetChanged();
			_host.saveMenuStrip();
		}
		break;

		default:
		{
			final Context context = host.context;
			final LayerMenuPopup _host = host.host;
			ArrayList<MenuItem2> items = (ArrayList<MenuItem2>)_host.items;

			item.hasMore = !item.hasMore;
			// Pinning an invisible item is undone at once, so an invisible item never ends up
			// pinned.
			if (!item.visible)
			{
				item.hasMore = false;
			}

			int count = 0;
			for (MenuItem2 mi : items)
			{
				if (mi.hasMore)
				{
					++count;
				}
			}

			// at most 6 items may stay pinned; unpin the ones beyond that
			if (count > 6)
			{
				Logger.showMessage(context, context.getString(R.string.pin_maximum_6_items));

				// The recount walks the list in order and keeps only the first six pinned items.
				// For example, with seven pinned items, the seventh in list order is unpinned,
				// even if it was not the one just tapped.
				count = 0;
				for (MenuItem2 mi2 : items)
				{
					if (mi2.hasMore)
					{
						++count;
						if (count > 6)
						{
							mi2.hasMore = false;
						}
					}
				}
			}

			((ItemListAdapter)_host.target).notifyDataSetChanged();
			_host.saveMenuStrip();
		}
	}
}


}
