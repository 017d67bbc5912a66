/*
 * Bottom-anchored, non-cancelable progress dialog for a job. The constructor builds a spinner, a
 * title, a message line, a hidden log view and an optional action button inside a rounded panel.
 * Every public update (show, setProgress, setMessage, complete) only posts a task to handler, so
 * callers on any thread have the view changes applied on the thread that built the dialog.
 * complete also logs elapsed times measured from endTime and startTime.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

public final class JobDialog {
	public String title;
	public int progress = 0;

	public final Context context;
	public final Dialog dialog;
	public final TextView messageView;
	public final RangeSlider logView;
	public final RippleLayout actionButton;
	public final DialogInterface.OnClickListener cancelListener;

	/**
	 * new Handler() binds to the constructing thread's Looper, so the dialog must be created on a
	 * thread that has one.
	 */
	public final Handler handler;

	public long startTime = 0;
	public long endTime = 0;

	public JobDialog(final Context context, String actionText, DialogInterface.OnClickListener cancelListener, String title) {
		this.title = "";
		this.handler = new Handler();
		this.cancelListener = cancelListener;
		this.context = context;
		LoadingArcView arcView = new LoadingArcView(context);
		TextView t = new TextView(context);
		t.setTextSize(12f);
		t.setTextColor(MainMenuDialog.textColor);
		t.setGravity(Gravity.CENTER);
		t.setText(title);
		t.setSingleLine(false);
		this.title = title;
		startTime = System.currentTimeMillis();
		endTime = startTime;
		Logger.log(title + ": JOB started in " + (System.currentTimeMillis() - startTime) + " ms. ("+(System.currentTimeMillis() - startTime)+"ms total)");
		messageView = new TextView(context);
		messageView.setTextSize(10f);
		messageView.setTextColor(MainMenuDialog.iconColor);
		messageView.setGravity(Gravity.CENTER);
		logView = new RangeSlider(context);
		logView.setEditable(false);
		logView.setVisibility(View.GONE);
		logView.setPadding(0, 0, 0, 0);
		actionButton = new RippleLayout(context);
		// The action button appears only when both a label and a cancel listener are given;
		// otherwise it is GONE and takes no space.
		if (actionText == null || cancelListener == null) {
			actionButton.setVisibility(View.GONE);
		} else {
			actionButton.setText(actionText);
			actionButton.setOnClickListener(new ClickAction(this, 10));
		}

        LinearLayout infoLayout = new LinearLayout(context);
        // The right padding only separates the text from a visible action button.
        infoLayout.setPadding(Utils.dp(10), 0, actionButton.getVisibility() == View.VISIBLE ? Utils.dp(10) : 0, 0);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        infoLayout.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A zero-height spacer 150 dp wide sets the info column's minimum width.
        infoLayout.addView(new View(context), new LinearLayout.LayoutParams(Utils.dp(150), 0));
		infoLayout.addView(messageView);
        infoLayout.addView(logView);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dp(53), Utils.dp(53), 0);
        layout.addView(arcView, params);
        layout.addView(infoLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(actionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
		dialog = new Dialog(context);
		// Outside touches don't close the dialog and it is not cancelable; key events go to
		// CancelOnBackKeyListener along with the same cancel listener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new CancelOnBackKeyListener(this, cancelListener));
		dialog.setCancelable(false);
		// Wrap-width window pinned to the bottom with a 10% vertical margin, using the dialog
		// animation style.
		final WindowManager.LayoutParams ilp = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		ilp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		ilp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		ilp.horizontalMargin = 0F;
		ilp.verticalMargin = .1F;
		ilp.windowAnimations = R.style.DialogAnimation;
		ilp.gravity = Gravity.BOTTOM;
		dialog.getWindow().setAttributes(ilp);
        float cornerRadius = AppSettings.isSquareCorners() ? 0 : Utils.dp(10);
        float borderWidth = Utils.dp(1);

        ShapeDrawable back = new ShapeDrawable(new RoundRectShape(new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null));
		back.getPaint().setColor(MainMenuDialog.menuBackgroundColor);
        ShapeDrawable border = new ShapeDrawable(new RoundRectShape(new float[]{ cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null));
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(borderWidth);
        border.getPaint().setColor(Color.argb(70, 255, 255, 255));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { back, border });
        // The stroke is centered on the shape edge, so the border layer is inset by half its
        // width, rounded up and at least 1px, to keep it unclipped; a 3px border gives an inset of
        // 2.
        int inset = Math.max(1, (int) Math.ceil(borderWidth / 2f));
        layerDrawable.setLayerInset(1, inset, inset, inset, inset);

        layout.setBackgroundDrawable(layerDrawable);
        layout.setPadding(Utils.dp(15), Utils.dp(10), Utils.dp(15), Utils.dp(10));
		// A transparent window background lets only the rounded layout show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(layout);
	}

	public void complete() {
		Logger.log(title + ": ALL finished in " + (System.currentTimeMillis() - endTime) + " ms. ("+(System.currentTimeMillis() - startTime)+"ms total)");
		handler.post(new DialogTask(this, 1));
	}

	public JobDialog(final int messageId, final Context context) {
		this(context, null, null, context.getString(messageId));
	}

	public void setProgress(int done, int max) {
		// Integer percentage: done 37 of max 150 gives 24. A task is posted only when the value
		// changes, which keeps repeated calls cheap. A max of 0 throws ArithmeticException, and a
		// done above 21474836 overflows the multiplication.
		int p = done * 100 / max;
		if (this.progress != p) {
			this.progress = p;
			handler.post(new DialogTask(this, 3));
		}
	}

	public void setMessageRes(int messageId) {
		setMessage(context.getString(messageId));
	}

	public void setMessage(final String message) {
		handler.post(new DispatchTask2(this, message, 12));
	}

	public void show() {
		handler.post(new DialogTask(this, 2));
	}
}
