/*
 * Builds a screen header: a bar with a back button, a centred icon and title, and a hidden
 * overflow button, above an optional body container. updateLayout sizes the buttons for the
 * current orientation. In landscape with body content, it places the bar and the body side by side
 * as two equal panes. It runs after construction, after each addBodyView and on every
 * configuration change. wrapWithHeader stacks the header above a body that fills the rest of the
 * screen, with a shadow drawn over that body.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class ScreenHeader extends LinearLayout {

    public final Activity activity;
    public final FrameLayout headerFrame;
    public final LinearLayout titleContainer;
    public final FrameLayout contentContainer;
    public final ImageView backButton;
    public final ImageView moreButton;


    /**
     * Shortcut for settings screens, using the settings title and the settings icon.
     */
    public ScreenHeader(SettingsScreen activity) {
        this(
            activity,
            activity.getString(R.string.menuSettings),
            R.drawable.menu_settings
        );
    }


    public ScreenHeader(Activity activity, String title, int iconResId) {
        super(activity);
        this.activity = activity;

        // --- Header bar ---

        ImageView icon = new ImageView(activity);
        try {
            // Loading a drawable can raise OutOfMemoryError; each image load here then falls back
            // to an empty ImageView and logs, so the header is still built.
            icon.setImageResource(iconResId);
        }
        catch (OutOfMemoryError e) {
            icon.setImageResource(0);
            Logger.log("Skip adding image to header dut no no memory");
            Logger.error(e);
        }
        // The icon edge is 1.5 times the header text size converted from sp, so the icon scales
        // with the title.
        int iconSize = (int) (Utils.sp(MainMenuDialog.headerTextSize) * 1.5f);
        icon.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        // Takes the alpha of the header text colour, so the icon and the title share the same
        // transparency.
        icon.setAlpha(Color.alpha(MainMenuDialog.headerTextColor));

        TextView header = new TextView(activity);
        header.setTextColor(MainMenuDialog.headerTextColor);
        header.setPadding(Utils.dp(10), 0, 0, Utils.dp(1));
        header.setTextSize(MainMenuDialog.headerTextSize);
        header.setSingleLine(true);
        header.setEllipsize(TextUtils.TruncateAt.END);
        header.setText(title);


        titleContainer = new LinearLayout(activity);
        titleContainer.setGravity(Gravity.CENTER);
        // updateLayout casts these params to FrameLayout.LayoutParams, so they must stay of that
        // type.
        titleContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleContainer.addView(icon);
        titleContainer.addView(header);


        backButton = new ImageView(activity);
        FrameLayout.LayoutParams backButtonParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backButtonParams.gravity = Gravity.START;
        backButton.setLayoutParams(backButtonParams);
        try {
            backButton.setImageResource(R.drawable.ic_back);
        }
        catch (OutOfMemoryError e) {
            backButton.setImageResource(0);
            Logger.log("Skip adding image to header dut no no memory");
            Logger.error(e);
        }
        Utils.applyButtonStyle(backButton);
        backButton.setOnClickListener(new NavClickListener(activity, 3));
        Utils.setTooltip(backButton, R.string.back);


        // More button (hidden by default)
        moreButton = new ImageView(activity);
        Utils.setTooltip(moreButton, R.string.tooltip_more_actions);
        FrameLayout.LayoutParams gearParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gearParams.gravity = Gravity.END;
        moreButton.setLayoutParams(gearParams);
        try {
            moreButton.setImageResource(R.drawable.ic_menu_dots_white);
        }
        catch (OutOfMemoryError e) {
            moreButton.setImageResource(0);
            Logger.log("Skip adding image to header dut no no memory");
            Logger.error(e);
        }
        Utils.applyButtonStyle(moreButton);
        // Stays GONE until setMenuAction supplies a listener.
        moreButton.setVisibility(GONE);

        // Header frame
        headerFrame = new FrameLayout(activity);
        // Inside a LinearLayout subclass, LayoutParams means LinearLayout.LayoutParams, and
        // updateLayout casts both headerFrame and contentContainer params to that type; -1 and -2
        // are MATCH_PARENT and WRAP_CONTENT.
        headerFrame.setLayoutParams(new LayoutParams(-1, -2));
        headerFrame.setBackgroundColor(MainMenuDialog.headerBackgroundColor);
        headerFrame.addView(titleContainer);
        headerFrame.addView(backButton);
        headerFrame.addView(moreButton);
        // setOnApplyWindowInsetsListener exists from API 20. updateLayout adds headerFrame's top
        // padding to the bar height, so top padding set on it enlarges the bar instead of
        // squeezing the buttons.
        if (android.os.Build.VERSION.SDK_INT >= 20) {
            headerFrame.setOnApplyWindowInsetsListener(
                new InsetsListener(this, 1)
            );
        }

        // --- Content container ---
        contentContainer = new FrameLayout(activity);
        contentContainer.setLayoutParams(new LayoutParams(-1, -2));
        contentContainer.setBackgroundColor(MainMenuDialog.headerBackgroundColor);

        // --- Assemble self ---
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(MainMenuDialog.headerBackgroundColor);
        addView(headerFrame);
        addView(contentContainer);
        // Default params for when the header is added without its own; wrapWithHeader supplies
        // LinearLayout params instead.
        setLayoutParams(new FrameLayout.LayoutParams(-1, -2));

        // At this point the body container is still empty, so the first pass hides it and keeps
        // the bar full width.
        updateLayout();

        // Status and navigation bar colours can only be set from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.activity.getWindow().setStatusBarColor(MainMenuDialog.headerBackgroundColor);
            this.activity.getWindow().setNavigationBarColor(MainMenuDialog.navigationBarColor);
        }
    }


    public final void addBodyView(View view) {
        // Keeps the body's own height if it already had params, otherwise wraps content; the width
        // always matches the container.
        ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        int height = existingParams != null
                ? existingParams.height
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);
        params.gravity = Gravity.TOP;
        contentContainer.addView(view, params);
        // Re-run so the container becomes visible and, in landscape, the split pane takes effect.
        updateLayout();
    }

    public void setMenuAction(View.OnClickListener action) {
        moreButton.setVisibility(VISIBLE);
        moreButton.setOnClickListener(action);
    }

    /**
     * Adds this header as a child, so call it at most once and only while the header has no other
     * parent; Android throws if a view with a parent is added again.
     */
    public final LinearLayout wrapWithHeader(View body) {
        FrameLayout content = new FrameLayout(activity);
        content.addView(body);

        // The shadow is added after the body, so it is drawn over the body's top edge.
        GradientShadowView shadow = new GradientShadowView(activity);
        content.addView(shadow);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);

        // Weight 0 with wrap content keeps the header at its natural height, and the weight 1
        // content below takes all the remaining height.
        container.addView(this, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0.0f));
        container.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f));

        return container;
    }

    public final void updateLayout() {
        Configuration config = getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Example: portrait gives 48dp buttons with (48-20)/2 = 14dp padding; landscape gives 36dp
        // buttons with 8dp padding, so the icon stays 20dp in both.
        int sideButtonSize = Utils.dp(isLandscape ? 36 : 48);
        int iconSize = Utils.dp(20);
        int padding = (sideButtonSize - iconSize) / 2;

        // Back button: square with padding to keep 20dp icon
        ViewGroup.LayoutParams backParams = backButton.getLayoutParams();
        backParams.width = sideButtonSize;
        backParams.height = sideButtonSize;
        backButton.setLayoutParams(backParams);
        backButton.setPadding(padding, padding, padding, padding);

        // More button: square with padding to keep 20dp icon
        ViewGroup.LayoutParams gearParams = moreButton.getLayoutParams();
        gearParams.width = sideButtonSize;
        gearParams.height = sideButtonSize;
        moreButton.setLayoutParams(gearParams);
        moreButton.setPadding(padding, padding, padding, padding);

        // Title container: clear both side buttons
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleContainer.getLayoutParams();
        titleParams.height = sideButtonSize;
        // Equal margins on both sides keep the title centred and clear of both buttons, even when
        // the more button is hidden.
        titleParams.leftMargin = sideButtonSize;
        titleParams.rightMargin = sideButtonSize;
        titleContainer.setLayoutParams(titleParams);

        boolean hasBodyContent = contentContainer.getChildCount() > 0;
        // Split mode needs both landscape and a body; landscape without a body keeps a full-width
        // bar.
        boolean splitPane = isLandscape && hasBodyContent;

        setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Header frame: left pane in split mode
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerFrame.getLayoutParams();
        // Width 0 with weight 1 on both panes splits the width equally between bar and body.
        headerParams.width = splitPane ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        headerParams.weight = splitPane ? 1.0f : 0.0f;
        headerParams.height = sideButtonSize + headerFrame.getPaddingTop();
        headerFrame.setLayoutParams(headerParams);

        // Content container: right pane in split mode
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentContainer.getLayoutParams();
        contentParams.width = splitPane ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        contentParams.weight = splitPane ? 1.0f : 0.0f;
        contentContainer.setLayoutParams(contentParams);
        // In split mode the body gets the bar's top padding, so both panes start at the same
        // height.
        contentContainer.setPadding(0, splitPane ? headerFrame.getPaddingTop() : 0, 0, 0);

        contentContainer.setVisibility(hasBodyContent ? VISIBLE : GONE);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the button sizes and the split mode after a rotation.
        updateLayout();
    }
}
