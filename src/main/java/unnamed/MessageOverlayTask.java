/*
 * Runs one of two UI jobs, chosen by which constructor built the task. Kind 0 completes a
 * JobDialog and then shows the layer menu's error dialog for a failure reason. Kind 1 replaces the
 * contents of a project list fragment's root view with a centered column holding an icon, a
 * message and, optionally, a given view. The generic fields are reused: anchorView holds the
 * Activity for kind 0 and the view for kind 1, and imageResId holds the failure reason or the icon
 * resource.
 */
package unnamed;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

public final class MessageOverlayTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final int imageResId;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it, so one field serves
     * both kinds.
     */
    public final KeyEvent.Callback anchorView;

    public MessageOverlayTask(ProjectListFragment listFragment, String message, int iconRes, View anchor) {
        this.kind = 1;
        this.first = listFragment;
        this.second = message;
        this.imageResId = iconRes;
        this.anchorView = anchor;
    }

    /**
     * The failure reason is stored in imageResId and the activity in anchorView.
     */
    public MessageOverlayTask(LayerMenuPopup popup, JobDialog job, Activity hostActivity, int failureReason) {
        this.kind = 0;
        this.first = popup;
        this.second = job;
        this.anchorView = hostActivity;
        this.imageResId = failureReason;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                LayerMenuPopup popup = (LayerMenuPopup) this.first;
                JobDialog job = (JobDialog) this.second;
                Activity context = (Activity) this.anchorView;
                int failureReason = this.imageResId;
                job.complete();
                popup.showErrorDialog(context, failureReason);
                return;
            }
            default: {
                ProjectListFragment listFragment = (ProjectListFragment) this.first;
                String message = (String) this.second;
                View anchor = (View) this.anchorView;
                int iconRes = this.imageResId;
                try {
                    Logger.log("Show message: " + message);
                    ImageView icon = new ImageView(listFragment.hostActivity);
                    icon.setImageResource(iconRes);
                    icon.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp(50), Utils.dp(50)));
                    // setAlpha(int) takes 0 to 255, so 100 draws the icon at about 40% opacity.
                    icon.setAlpha(100);
                    TextView text = new TextView(listFragment.hostActivity);
                    text.setText(Utils.formatText(message));
                    text.setGravity(17);
                    text.setTextColor(MainMenuDialog.textColor);
                    text.setPadding(Utils.dp(10), Utils.dp(20), Utils.dp(10), Utils.dp(10));
                    text.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                    text.setTextSize(20.0f);
                    LinearLayout column = new LinearLayout(listFragment.hostActivity);
                    column.setOrientation(1);
                    column.setGravity(17);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                    params.gravity = 17;
                    column.setLayoutParams(params);
                    column.addView(icon);
                    column.addView(text);
                    // A view can have only one parent, and addView throws otherwise. The anchor is
                    // therefore detached from its current parent before it is wrapped.
                    if (anchor != null) {
                        if (anchor.getParent() != null && (anchor.getParent() instanceof ViewGroup)) {
                            ((ViewGroup) anchor.getParent()).removeView(anchor);
                        }
                        LinearLayout anchorFrame = new LinearLayout(listFragment.hostActivity);
                        anchorFrame.setGravity(17);
                        anchorFrame.setPadding(Utils.dp(10), Utils.dp(20), Utils.dp(10), Utils.dp(10));
                        anchorFrame.addView(anchor);
                        column.addView(anchorFrame);
                    }
                    FrameLayout overlay = new FrameLayout(listFragment.hostActivity);
                    overlay.addView(column);
                    // Everything previously in rootView is discarded; the overlay becomes its only
                    // child.
                    listFragment.rootView.removeAllViews();
                    listFragment.rootView.addView(overlay);
                    listFragment.rootView.requestLayout();
                } catch (Exception exception) {
                    Logger.showToast(R.string.error, listFragment.hostActivity);
                    Logger.error(exception);
                }
            }
        }
    }
}
