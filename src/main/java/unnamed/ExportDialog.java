/*
 * Builds a bottom-anchored dialog with no system title and a transparent window background. Its
 * content is a column 320dp wide with a label bar above a scrolling vertical container. Callers
 * append rows to `itemContainer` through the add methods, and rows appear in call order. Every
 * added view is created with the stored `activity` as its context.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

public final class ExportDialog extends Dialog 
{
	/**
	 * Public and mutable, so a caller can replace the default caption at any time after
	 * construction.
	 */
	public java.lang.String title = "Export image";
	public final Activity activity;
	public final LinearLayout itemContainer;
	public final int scrimColor;
	public final LinearLayout rootLayout;

	public ExportDialog(Activity activity) {
		super(activity);

		// Derived once from the shared row colour with an alpha fraction of 0.4, and final
		// afterwards.
		this.scrimColor = Utils.withAlphaFraction(0.4f, MainMenuDialog.rowColor);
		this.activity = activity;

		setCanceledOnTouchOutside(true);
		// Window features must be requested before any content is set, so this call has to precede
		// `setContentView` at the end of the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// These parameters replace the window's attributes as a whole, so the bottom gravity and
		// the animation style arrive together in one object.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		layoutParams.windowAnimations = R.style.DialogAnimation;
		layoutParams.gravity = Gravity.BOTTOM;

		// When there is no window, the constructor still builds the content but skips the
		// placement and background setup.
		if (getWindow() != null) {
			getWindow().setAttributes(layoutParams);
			// The transparent window background means only the views' own colours show around the
			// content.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		itemContainer = new LinearLayout(activity);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		itemContainer.setBackgroundColor(MainMenuDialog.menuBackgroundColor);
		itemContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// A ScrollView takes a single child, so every row goes into `itemContainer`. That keeps a
		// long list scrolling while the label bar above stays fixed.
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(itemContainer);

		LabelBarView labelBarView = new LabelBarView(this, activity);

		rootLayout = new LinearLayout(activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp(320), ViewGroup.LayoutParams.WRAP_CONTENT));
		rootLayout.addView(labelBarView);
		rootLayout.addView(scrollView);
		setContentView(rootLayout);
	}

	/**
	 * A null label leaves the row's default text. The view is returned so the caller can read or
	 * change its checked state later. The weight of 1.0 lets the row share any leftover vertical
	 * space in the container.
	 */
	public final CheckableRowView addCheckItem(java.lang.String label, int imageRes, boolean isChecked) {
		CheckableRowView view = new CheckableRowView(activity, false);
		if (label != null)
			view.setText(label);
		view.setChecked(isChecked);
		view.setOnClickListener(new SettingsToggleListener(0));
		view.setImage(imageRes);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		itemContainer.addView(view, layoutParams);
		return view;
	}

	/**
	 * The button is wrapped in a FrameLayout so that `Gravity.END` can push it to the trailing
	 * edge of a full-width row. Its click goes through a `ClickAction` built with this dialog and
	 * the caller's listener.
	 */
	public final void addButton(java.lang.String text, ClickActionListener listener) {
		RippleLayout contentView = new RippleLayout(activity);
		contentView.setText(text);
		contentView.setImage(R.drawable.ic_check2);
		contentView.setOnClickListener(new ClickAction(this, listener));

		FrameLayout frameLayout = new FrameLayout(activity);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Below API 14 the height is pinned to 50dp instead of wrapping its content.
		if (Build.VERSION.SDK_INT < 14) 
			layoutParams.height = Utils.dp(50);

		layoutParams.gravity = Gravity.END;

		layoutParams.setMargins(
				Utils.dp(10), 
				Utils.dp(10), 
				Utils.dp(10), 
				Utils.dp(10)
				);

		frameLayout.addView(contentView, layoutParams);
		itemContainer.addView(frameLayout);
	}

	/**
	 * Adds the caller's layout with a 10dp margin on every side, followed by a 1dp divider in
	 * white at alpha 15. Android's `addView` throws if the layout already has a parent, so each
	 * card layout can be added only once.
	 */
	public final void addCard(LinearLayout layout) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(
				Utils.dp(10), 
				Utils.dp(10), 
				Utils.dp(10), 
				Utils.dp(10)
				);
		itemContainer.addView(layout, layoutParams);

		FrameLayout frameLayout = new FrameLayout(activity);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp(1));
		frameLayout.setLayoutParams(layoutParams2);
		frameLayout.setBackgroundColor(Color.argb(15, 255, 255, 255));
		itemContainer.addView(frameLayout);
	}

	/**
	 * Header text is white at 11sp with 10dp padding on all sides. `ViewHelper.dimText` is applied
	 * only from Honeycomb (API 11) onward.
	 */
	public final void addHeader(java.lang.String text) {
		TextView textView = new TextView(activity);
		textView.setText(Utils.formatText(text));
		textView.setTextColor(Color.WHITE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			ViewHelper.dimText(textView);

		textView.setTextSize(11.0f);
		textView.setPadding(
				Utils.dp(10), 
				Utils.dp(10), 
				Utils.dp(10), 
				Utils.dp(10)
				);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		itemContainer.addView(textView, layoutParams);
	}

}
