/*
 * Adapts host.items, a list of MenuItem2, into list rows, each with a visibility toggle, a pin
 * toggle, an icon, a title and optional subtitle, and a reorder handle. A row's views are built
 * once and stored in a ToolbarViews tag, and a recycled row is only rebound to the item at its new
 * position. Clicks on the two toggles go to PinToggleListener instances created for the current
 * item. The selected item gets a rounded, outlined background.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;

import java.util.ArrayList;

public final class ItemListAdapter extends BaseAdapter
{
	public final LayerMenuPopup host;
	public final Context context;

	public ItemListAdapter(LayerMenuPopup host, Context context)
	{
		super();
		this.host = host;
		this.context = context;
	}

	@Override
	public final int getCount()
	{
		return ((ArrayList<MenuItem2>) host.items).size();
	}

	@Override
	public final Object getItem(int position)
	{
		return ((ArrayList<MenuItem2>) host.items).get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		MenuItem2 item = ((ArrayList<MenuItem2>) host.items).get(position);
		return item.label.hashCode();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		final LayerMenuPopup host = this.host;
		View res = convertView;
		ToolbarViews views;
		// A null convertView means a fresh row; otherwise the holder saved in its tag is reused.
		if (res == null)
		{
			views = new ToolbarViews();
			Context ctx = context;
			LinearLayout layout = new LinearLayout(ctx);
			res = layout;
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(0, Utils.dp(5), 0, Utils.dp(5));

			// Row width is the screen width less 60 dp (only when the width exceeds 300 px),
			// capped at 450 dp, then less 20 dp. Example at 1 px per dp: 1080 becomes 1020, capped
			// to 450, giving 430.
			layout.setLayoutParams(new AbsListView.LayoutParams(
					Math.min(((MainActivity) host.stripView).getResources().getDisplayMetrics().widthPixels > 300
									? ((MainActivity) host.stripView).getResources().getDisplayMetrics().widthPixels - Utils.dp(60)
									: ((MainActivity) host.stripView).getResources().getDisplayMetrics().widthPixels,
							Utils.dp(450)) - Utils.dp(20), ViewGroup.LayoutParams.WRAP_CONTENT));

			ImageView eyeView = new ImageView(ctx);
			eyeView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(35), Utils.dp(35)));
			eyeView.setBackgroundResource(R.drawable.highlighting_background);
			eyeView.setPadding(Utils.dp(7), Utils.dp(7), Utils.dp(7), Utils.dp(7));
			layout.addView(eyeView);
			views.iconView = eyeView;

			ImageView checkView = new ImageView(ctx);
			checkView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(35), Utils.dp(35)));
			checkView.setBackgroundResource(R.drawable.highlighting_background);
			checkView.setPadding(Utils.dp(7), Utils.dp(7), Utils.dp(7), Utils.dp(7));
			layout.addView(checkView);
			views.checkIcon = checkView;

			View gap = new View(ctx);
			layout.addView(gap, new ViewGroup.LayoutParams(Utils.dp(15), 0));
			ImageView iconView = new ImageView(ctx);
			iconView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(15)));
			iconView.setAlpha(180);
			layout.addView(iconView);
			views.helpIcon = iconView;

			LinearLayout textLayout = new LinearLayout(ctx);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			textLayout.setLayoutParams(lParams);
			layout.addView(textLayout);
			textLayout.setPadding(Utils.dp(5), 0, Utils.dp(5), 0);

			TextView titleView = new TextView(ctx);
			titleView.setTextColor(MainMenuDialog.textColor);
			titleView.setTextSize(MainMenuDialog.mediumTextSize);
			textLayout.addView(titleView);
			views.titleView = titleView;

			TextView subtitleView = new TextView(ctx);
			subtitleView.setTextColor(MainMenuDialog.dimTextColor);
			subtitleView.setTextSize(MainMenuDialog.smallTextSize);
			textLayout.addView(subtitleView);
			views.subtitleView = subtitleView;

			// The reorder handle is added to the row only on Honeycomb and later, but it is stored
			// in the holder on every version.
			MenuTouchImageView deleteButton = new MenuTouchImageView(ctx);
			deleteButton.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(33), Utils.dp(33)));
			deleteButton.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
			deleteButton.setImageResource(R.drawable.ic_rearrange);
			Utils.setTooltip(deleteButton, R.string.tooltip_reorder_buttons);
			deleteButton.setAlpha(120);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				layout.addView(deleteButton);
			}
			views.item = deleteButton;
			views.container = layout;

			res.setTag(views);
		}
		else
		{
			views = (ToolbarViews) res.getTag();
		}

		MenuItem2 item = ((ArrayList<MenuItem2>) host.items).get(position);

		// Every bind resets icons, alpha and listeners, because a recycled row still carries the
		// previous item's state. An alpha of 20 dims a hidden or unpinned toggle.
		views.iconView.setImageResource(R.drawable.ic_visible);
		views.iconView.setAlpha(item.visible ? 255 : 20);
		Utils.setTooltip(views.iconView, item.visible ? R.string.tooltip_hide_button : R.string.tooltip_show_button);
		views.iconView.setOnClickListener(new PinToggleListener(this, item, 0));
		views.checkIcon.setImageResource(R.drawable.ic_pin);
		views.checkIcon.setAlpha(item.hasMore ? 255 : 20);
		Utils.setTooltip(views.checkIcon, item.hasMore ? R.string.tooltip_unpin_button : R.string.tooltip_pin_button);
		views.checkIcon.setOnClickListener(new PinToggleListener(this, item, 1));
		views.helpIcon.setImageResource(item.groupId);
		views.titleView.setText(item.hint);
		// An empty subtitle is removed with GONE instead of left blank, so the title centres
		// vertically.
		if (item.subtitle.length() > 0)
		{
			views.subtitleView.setVisibility(View.VISIBLE);
			views.subtitleView.setText(item.subtitle);
		}
		else
		{
			views.subtitleView.setVisibility(View.GONE);
		}
		// The handle is given its row, item and position only under the same version check that
		// added it to the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			views.item.menuLayout = views.container;
			views.item.menuItem = item;
			views.item.position = position;
		}
		if (item.selected)
		{
			// Square corners use radius 0. A dark gray fill inset by half a dp sits under a 1 dp
			// accent outline at alpha 180. Padding is set in both branches, so a recycled row
			// loses the old selection background.
			float r = AppSettings.isSquareCorners() ? 0f : Utils.dp(6);
			float[] outerR = new float[] {r, r, r, r, r, r, r, r};
			ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			shapeDrawable.setPadding(Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2);
			shapeDrawable.getPaint().setColor(Color.DKGRAY);
			ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			bg.getPaint().setStyle(Paint.Style.STROKE);
			bg.getPaint().setStrokeWidth(Utils.dp(1));
			bg.getPaint().setColor(Color.argb(180, Color.red(MainMenuDialog.accentColor), Color.green(MainMenuDialog.accentColor),Color.blue(MainMenuDialog.accentColor)));
			Drawable[] layers = new Drawable[2];
			layers[0] = shapeDrawable;
			layers[1] = bg;
			LayerDrawable finalDrawable = new LayerDrawable(layers);
			views.container.setBackgroundDrawable(finalDrawable);
			views.container.setPadding(0, Utils.dp(2), 0, Utils.dp(2));
		}
		else
		{
			views.container.setBackgroundDrawable(null);
			views.container.setPadding(0, Utils.dp(2), 0, Utils.dp(2));
		}
		return res;
	}

}
