/*
 * Shows a message either as a custom-styled toast or as a dialog with a single OK button. The
 * constructor's argument order selects the mode. Toasts share Logger.currentToast, so each run
 * cancels the previous toast before building a new one. A toast run with a null message or context
 * therefore only cancels. Failures in either path are logged rather than thrown.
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
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverio.FP_sDraw.R;

public final class MessageRunnable implements Runnable {
    public final Context context;
    public final String message;
    public final int mode;

    /**
     * Constructor for showing the message in a toast
     */
    public MessageRunnable(String message, Context context) {
        // Message first, then context, selects toast mode.
        this.mode = 0;
        this.message = message;
        this.context = context;
    }

    /**
     * Constructor for showing the message in a dialog
     */
    public MessageRunnable(Context context, String message) {
        // Context first, then message, selects dialog mode.
        this.mode = 1;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        switch (mode) {
            // Toast
            case 0:
                try {
                    // Cancel the visible toast message of type toast
                    if (Logger.currentToast != null) Logger.currentToast.cancel();

                    // Prepare for showing new message if there is any to be shown
                    if (message == null || context == null) break;

                    // Create a toast message
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // Square-corner mode uses radius 0; otherwise all eight entries below, an x
                    // and y radius for each of the four corners, are 10 dp.
                    float radius = AppSettings.isSquareCorners() ? 0 : Utils.dp(10);

                    // Rounded background
                    ShapeDrawable whiteSquare = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
                    // The half-dp inset uses integer division, so an odd pixel count loses its
                    // half, e.g. 3 gives 1.
                    whiteSquare.setPadding(Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2, Utils.dp(1) / 2);
                    whiteSquare.getPaint().setColor(MainMenuDialog.scrimColor);

                    // Translucent white stroke
                    ShapeDrawable blackStroke = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
                    blackStroke.getPaint().setStyle(Paint.Style.STROKE);
                    blackStroke.getPaint().setStrokeWidth(Utils.dp(1));
                    blackStroke.getPaint().setColor(Color.argb(50, 255, 255, 255));

                    // Create drawable
                    Drawable[] array = new Drawable[2];
                    // Order matters: the filled scrim is drawn first and the translucent stroke on
                    // top of it.
                    array[0] = whiteSquare;
                    array[1] = blackStroke;
                    LayerDrawable drawable = new LayerDrawable(array);

                    // Change background
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // setBackground needs API 16; older systems get a flat scrim color with no
                        // rounded corners or stroke.
                        layout.setBackground(drawable);
                    } else {
                        layout.setBackgroundColor(MainMenuDialog.scrimColor);
                    }

                    layout.setPadding(Utils.dp(17), Utils.dp(11), Utils.dp(17), Utils.dp(13));

                    // Create text view
                    TextView textView = new TextView(context);
                    textView.setText(Utils.safeString(message));
                    textView.setTextColor(MainMenuDialog.textColor);
                    textView.setTextSize(MainMenuDialog.mediumTextSize);
                    // Long messages are cut at ten lines, with an ellipsis at the end.
                    textView.setMaxLines(10);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    layout.addView(textView);

                    // The new toast is stored before it is shown, so the next run can cancel it.
                    Logger.currentToast = new Toast(context);

                    // Longer messages are shown longer
                    if (message.length() > 30) {
                        // The threshold is strict: a 31-character message gets LENGTH_LONG, and a
                        // 30-character one gets LENGTH_SHORT.
                        Logger.currentToast.setDuration(Toast.LENGTH_LONG);
                    } else {
                        Logger.currentToast.setDuration(Toast.LENGTH_SHORT);
                    }

                    // Set the toasts view and show it
                    Logger.currentToast.setView(layout);
                    Logger.setCurrentToast(Logger.currentToast);

                    Logger.currentToast.show();
                } catch (Exception ex) {
                    // Toast failures go only to the Android log with their stack trace.
                    Log.d("my_sDraw", "Error: " + Utils.stackTraceOf(ex));
                }
                break;

            // Dialog
            default:
                try {
                    StyledDialog dialog = new StyledDialog(context);
                    dialog.setMessage(message);

                    // Set buttons
                    dialog.setPositiveButton("OK", R.drawable.ic_check2, null);
                    dialog.show();
                } catch (Exception | OutOfMemoryError ex) {
                    Logger.error(ex);
                }
                break;
        }
    }
}
