/*
 * Collects menu entries and then builds and shows a popup for them, positioned by offsets relative
 * to an anchor view. Callers set the title, icon, colour and items, may set a context, and then
 * call `show()`. `show()` builds a fresh view tree and a new `PopupWindow` on every call. Items
 * that have an action become clickable rows; items without one become dimmed rows followed by a
 * separator. The popup is capped at 90% of the visible frame, and it opens left or right and above
 * or below depending on where the anchor point sits in that frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public final class PopupMenuBuilder {

	/**
	 * Null until `show()` first runs; each later `show()` replaces it.
	 */
	public PopupWindow popupWindow;
	/**
	 * When null, the header is left out and a 6dp spacer takes its place.
	 */
	public String title;
	/**
	 * Zero means no header icon; `iconColor` uses zero the same way to mean no colour swatch.
	 */
	public int iconRes;
	public int iconColor;

	/**
	 * Used as the popup's parent in `showAtLocation` and as the source of strings and of the
	 * default context. The offsets are measured from its top-left corner in its window.
	 */
	public final View anchor;
	public final int offsetX;
	public final int offsetY;

	public final ArrayList<MenuItemBuilder> items = new ArrayList<>();

	/**
	 * If left null, `show()` fills it from the anchor.
	 */
	public Context context;

	public PopupMenuBuilder(int offsetX, int offsetY, View anchor) {
		this.anchor = anchor;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * Creates a popup menu builder attached to positionView, with the offsets
	 * shifted by the position of anchor relative to positionView.
	 * @param anchor
	 * @param positionView
	 * @param xOffset
	 * @param yOffset
	 */
	public static PopupMenuBuilder relativeTo(View anchor, View positionView, int xOffset, int yOffset) {
		int[] anchorLocation = new int[2];
		anchor.getLocationOnScreen(anchorLocation);

		int ax = anchorLocation[0];
		int ay = anchorLocation[1];

		// The same array is reused for the second lookup, which is why the anchor's coordinates
		// are copied into `ax` and `ay` first.
		positionView.getLocationOnScreen(anchorLocation);

		int px = anchorLocation[0];
		int py = anchorLocation[1];

		// Example: anchor at screen (400, 900), positionView at (0, 100), offsets (10, -20) gives
		// offsets (410, 780) from positionView.
		return new PopupMenuBuilder(ax - px + xOffset, ay - py + yOffset, positionView);
	}

	/**
	 * Resolves the string through the anchor's context, so the anchor must be non-null when this
	 * is called.
	 */
	public final MenuItemBuilder addItem(int textResource) {
		return addItemText(anchor.getContext().getString(textResource));
	}

	/**
	 * Items are shown in the order they are added. The returned builder is where the caller sets
	 * the action, icon and help text that `show()` reads.
	 */
	public final MenuItemBuilder addItemText(CharSequence text) {
		MenuItemBuilder item = new MenuItemBuilder(text);
		items.add(item);
		return item;
	}

	public final MenuItemBuilder addHighlightedItem(String text, String highlight){
		SpannableString styledText = new SpannableString(text);

		// Only the first occurrence is bolded, and text without the highlight is added unstyled.
		// Example: "Open file" with highlight "file" gives start 5 and bolds characters 5 to 9.
		// Because `show()` renders Spanned titles with the regular typeface, only this range
		// appears bold.
		int start = text.indexOf(highlight);
		if(start >= 0)
			styledText.setSpan(new StyleSpan(Typeface.BOLD), start, start + highlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return addItemText(styledText);
	}

	/**
	 * Sets the "title", which appears at the top, in a lighter color
	 */
	public final void setTitle(int id) {
		title = anchor.getContext().getString(id);
	}

	public final void show() {
		final int popupWidth = Utils.dp(300);
		final View popupParent = anchor;
		// Without an anchor, nothing is built and `popupWindow` keeps its previous value.
		if(popupParent == null) return;

		if(context == null){
			context = popupParent.getContext();
		}

		LinearLayout layoutContainer = new LinearLayout(context);
		layoutContainer.setOrientation(LinearLayout.VERTICAL);
		// Uses integer division, so the padding is half of one dp rounded down.
		layoutContainer.setPadding(Utils.dp(1)/2, Utils.dp(1)/2, Utils.dp(1)/2, Utils.dp(1)/2);
		layoutContainer.setLayoutParams(new ViewGroup.LayoutParams(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		if(title != null){
			LinearLayout headerLayout = new LinearLayout(context);
			headerLayout.setLayoutParams(new LinearLayout.LayoutParams(popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			headerLayout.setPadding(Utils.dp(10), Utils.dp(5), Utils.dp(10), Utils.dp(5));
			headerLayout.setGravity(Gravity.CENTER_VERTICAL);
			headerLayout.setOrientation(LinearLayout.HORIZONTAL);
			// With square corners the radius is 0; otherwise 10dp. Only the top corners are
			// rounded, so the header sits flush on the rows below it.
			float radius = AppSettings.isSquareCorners() ? 0 : Utils.dp(10);
			final ShapeDrawable headerBackground = new ShapeDrawable(new RoundRectShape(new float[]{
					radius, radius, // top left
					radius, radius, // top right
					0, 0, 
					0, 0
			}, null, null));
			headerBackground.getPaint().setColor(Utils.withAlphaFraction(0.1f, MainMenuDialog.rowColor));
			headerLayout.setBackgroundDrawable(headerBackground);
			layoutContainer.addView(headerLayout);

			layoutContainer.addView(new GradientShadowView(context));

			// The icon comes first and the colour swatch second, and each is followed by its own
			// 10dp spacer. Either, both or neither can appear.
			if(iconRes != 0){
				ImageView iconImageView = new ImageView(context);
				iconImageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(12), Utils.dp(12)));
				// Alpha here is on the 0–255 scale, so 40 leaves the icon faint.
				iconImageView.setAlpha(40);
				iconImageView.setImageResource(iconRes);
				headerLayout.addView(iconImageView);
				View spacing2 = new View(context);
				headerLayout.addView(spacing2, Utils.dp(10), ViewGroup.LayoutParams.MATCH_PARENT);
			}
			if(iconColor != 0){
				View colorSwatch = new View(context);
				float radius2 = AppSettings.isSquareCorners() ? 0 : Utils.dp(3);
				final ShapeDrawable colorViewBackground = new ShapeDrawable(new RoundRectShape(new float[]{
						radius2, radius2, // top left
						radius2, radius2, // top right
						radius2, radius2, 
						radius2, radius2
				}, null, null));
				colorViewBackground.getPaint().setColor(iconColor);
				colorSwatch.setBackgroundDrawable(colorViewBackground);
				colorSwatch.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(12), Utils.dp(12)));
				colorSwatch.setPadding(0, 0, Utils.dp(10), 0);
				headerLayout.addView(colorSwatch);
				View spacing2 = new View(context);
				headerLayout.addView(spacing2, Utils.dp(10), ViewGroup.LayoutParams.MATCH_PARENT);
			}
			TextView textView = new TextView(context);
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setText(Utils.formatText(title));
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setTextColor(Color.argb(90, 255, 255, 255));
			textView.setTextSize(MainMenuDialog.smallTextSize);
			headerLayout.addView(textView);
		}

		if(title == null){
			View spacing = new View(context);
			layoutContainer.addView(spacing, ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(6));
		}

		// Rows with an action end with `continue`, so only action-less rows get the separator at
		// the bottom of the loop.
		for(MenuItemBuilder item : items){
			Runnable action = item.action;
			CharSequence text = item.title;

			if(action != null){
				LinearLayout textColumn = new LinearLayout(context);
				textColumn.setOrientation(LinearLayout.VERTICAL);

				TextView titleView = new TextView(context);
				titleView.setTextSize(MainMenuDialog.mediumTextSize);
				// Spanned text gets the regular typeface so that only its styled span is bold;
				// plain text is bold throughout.
				titleView.setTypeface(text instanceof Spanned ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
				// The 8dp left padding is added only when an icon sits before the text.
				titleView.setPadding(item.iconRes == 0 ? 0 : Utils.dp(8), 0, 0, 0);
				titleView.setTextColor(MainMenuDialog.textColor);
				titleView.setText(Utils.formatText(text));

				textColumn.addView(titleView);
				if(item.helpText != null){
					TextView helpTextView = new TextView(context);
					helpTextView.setTextSize(MainMenuDialog.smallTextSize);
					helpTextView.setPadding(item.iconRes == 0 ? 0 : Utils.dp(8), 0, 0, 0);
					helpTextView.setTextColor(MainMenuDialog.iconColor);
					helpTextView.setText(Utils.formatText(item.helpText));
					textColumn.addView(helpTextView);
				}

				RippleLayout2 contentView = new RippleLayout2(context);

				contentView.setBackgroundColor(Color.TRANSPARENT);
				contentView.setGravity(Gravity.CENTER_VERTICAL);
				contentView.setPadding(Utils.dp(13), Utils.dp(7), Utils.dp(13), Utils.dp(7));
				// The click handler receives both the builder and the item.
				contentView.setOnClickListener(new ClickHandler(this, item, 5));

				if(item.iconRes != 0){
					ImageView iconImageView = new ImageView(context);
					iconImageView.setPadding(Utils.dp(4), Utils.dp(4), Utils.dp(4), Utils.dp(4));
					iconImageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(30), Utils.dp(30)));
					iconImageView.setImageResource(item.iconRes);

					contentView.addView(iconImageView);
				}

				contentView.addView(textColumn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// The weight-1 spacer takes up the leftover width, so text and icon stay at the
				// start of the row.
				View spacing1 = new View(context);
				LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				contentView.addView(spacing1, spacerParams);
				layoutContainer.addView(contentView, new LinearLayout.LayoutParams(popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
				continue;
			}

			// An action-less item gets text at alpha 150, a smaller 20dp icon and no click
			// listener.
			TextView textView = new TextView(context);
			textView.setTextSize(MainMenuDialog.mediumTextSize);
			textView.setPadding(item.iconRes == 0 ? 0 : Utils.dp(8), 0, 0, 0);
			textView.setTextColor(Utils.withAlpha(MainMenuDialog.textColor, 150));
			textView.setText(Utils.formatText(text));

			LinearLayout row = new LinearLayout(context);
			row.setBackgroundColor(Color.TRANSPARENT);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(Utils.dp(13), Utils.dp(7), Utils.dp(13), Utils.dp(7));

			if(item.iconRes != 0){
				ImageView imageView = new ImageView(context);
				imageView.setPadding(Utils.dp(4), Utils.dp(4), Utils.dp(4), Utils.dp(4));
				imageView.setAlpha(150);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(Utils.dp(20), Utils.dp(20)));
				imageView.setImageResource(item.iconRes);
				row.addView(imageView);
			}

			row.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			View spacing1 = new View(context);
			LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			row.addView(spacing1, spacerParams);
			layoutContainer.addView(row, new LinearLayout.LayoutParams(popupWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

			View separator = new View(context);
			separator.setBackgroundColor(MainMenuDialog.highlightColor);
			layoutContainer.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(1)));

		}

		// Adds 6dp of bottom space after the last row.
		View spacing = new View(context);
		layoutContainer.addView(spacing, popupWidth, Utils.dp(6));

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layoutContainer);
		// The container is measured with no constraints, and its measured size is used both to
		// size the popup and to shift it left or up.
		layoutContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		Rect visibleFrame = new Rect();
		popupParent.getWindowVisibleDisplayFrame(visibleFrame);

		float maxWidthPercentage = 0.90f;
		float rectWidth = visibleFrame.width();
		float maxPopupWidth = rectWidth * maxWidthPercentage;
		float maxHeightPercentage = 0.90f;
		float rectHeight = visibleFrame.height();

		float maxPopupHeight = rectHeight * maxHeightPercentage;

		// Example: a visible frame of 1080×1920 caps the popup at 972×1728. Content measuring
		// 900×2000 then gets a 900×1728 window, and the ScrollView handles the overflow.
		popupWindow = new PopupWindow(scrollView, Math.min(layoutContainer.getMeasuredWidth(), (int)maxPopupWidth), Math.min(layoutContainer.getMeasuredHeight(), (int)maxPopupHeight), true);

		float radius = AppSettings.isSquareCorners() ? 0 : Utils.dp(10);
		float borderWidth = Utils.dp(1);

		ShapeDrawable fillDrawable = new ShapeDrawable(new RoundRectShape(new float[]{
				radius, radius, 
				radius, radius,
				radius, radius, 
				radius, radius
		}, null, null));

		fillDrawable.getPaint().setColor(Utils.withAlphaFraction(0.1f, MainMenuDialog.menuBackgroundColor));

		ShapeDrawable borderDrawable = new ShapeDrawable(new RoundRectShape(new float[]{
				radius, radius,
				radius, radius,
				radius, radius,
				radius, radius
		}, null, null));

		borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
		borderDrawable.getPaint().setStrokeWidth(borderWidth);
		borderDrawable.getPaint().setColor(Color.argb(200, 0, 0, 0));

		// The translucent fill is drawn first and the dark stroke of one dp on top, both using the
		// same corner radius.
		LayerDrawable resultBackground = new LayerDrawable(new Drawable[] { fillDrawable, borderDrawable });
		popupWindow.setBackgroundDrawable(resultBackground);
		// With a background drawable set, touches outside the popup dismiss it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setFocusable(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			ViewUtils.setPopupElevation(popupWindow);
		}

		// The anchor's position in its window is added to the offsets so they can be compared
		// against the visible frame.
		int[] parentWindowLocation = new int[2];
		popupParent.getLocationInWindow(parentWindowLocation);
		int computedXOffset = offsetX + parentWindowLocation[0];
		int computedYOffset = offsetY + parentWindowLocation[1];
		float topBorderThreshold = (rectHeight * 0.80f);

		// Example: a frame 1920 tall gives a threshold of 1536. A point at y 600 opens below at
		// `offsetY + padding`. With a frame 1080 wide, x 900 is not below 216, so the popup opens
		// to the left at `offsetX − padding − measured width`.
		boolean opensBelow = (computedYOffset < topBorderThreshold);
		boolean opensRight = (computedXOffset < rectWidth * 0.20F);
		int padding = Utils.dp(10);

		int finalXOffset = offsetX - padding - layoutContainer.getMeasuredWidth();
		if(opensRight) finalXOffset = offsetX + padding;

		int finalYOffset = offsetY - padding - layoutContainer.getMeasuredHeight();
		if(opensBelow) finalYOffset = offsetY + padding;

		// `NO_GRAVITY` places the popup's top-left corner at the anchor's window position plus the
		// chosen offsets.
		popupWindow.showAtLocation(popupParent, Gravity.NO_GRAVITY, parentWindowLocation[0] + finalXOffset, parentWindowLocation[1] + finalYOffset);

	}

}
