/*
 * Builds the hint strip shown in the main menu. Only when the app is not the full version does it
 * add a highlighted hint text and a 1dp divider below it in the highlight color, plus a click
 * action and, in debug builds, a long-click handler; in the full version the view stays empty
 * apart from its padding. Popup number 1 gets less bottom padding and a single-line scrolling
 * version of the same text.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

public final class MainMenuHintView extends LinearLayout {

    public MainMenuHintView(final int popupNumber, final Context context) {
        super(context);
        this.setOrientation(1);
        this.setGravity(17);
        this.setPadding(Utils.dp(10), 0, Utils.dp(10), Utils.dp(6));
        // Popup 1 cuts the bottom padding from 6dp to 3dp.
        if (popupNumber == 1) {
            this.setPadding(Utils.dp(10), 0, Utils.dp(10), Utils.dp(3));
        }
        if (!Utils.isFullVersion()) {
            final FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dp(1)));
            final TextView textValueView = new TextView(context);
            textValueView.setGravity(17);
            textValueView.setPadding(0, Utils.dp(0), 0, Utils.dp(9));
            textValueView.setBackgroundResource(R.drawable.highlighting_background);
            textValueView.setText(Utils.formatText(context.getText(R.string.fp_sdraw_pro_main_menu_hint)));
            frameLayout.setBackgroundColor(MainMenuDialog.highlightColor);
            if (popupNumber == 1) {
                final CharSequence text = textValueView.getText();
                final SpannableStringBuilder text2 = new SpannableStringBuilder(text);
                // Only the first newline is replaced with four spaces, so a two-line hint reads as
                // one line in the marquee.
                final int indexOf = TextUtils.indexOf(text, "\n");
                if (indexOf >= 0) {
                    text2.replace(indexOf, indexOf + 1, "    ");
                    textValueView.setText(text2);
                }
                textValueView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textValueView.setSingleLine();
                // A repeat limit of -1 makes the marquee scroll without end.
                textValueView.setMarqueeRepeatLimit(-1);
                // The marquee scrolls only while the view is selected, so it is selected here.
                textValueView.setSelected(true);
            }
            textValueView.setTextColor(MainMenuDialog.iconColor);
            if (Build.VERSION.SDK_INT >= 11) {
                ViewHelper.softenText(textValueView);
            }
            textValueView.setTextSize(MainMenuDialog.smallTextSize);
            this.addView(textValueView);
            this.addView(frameLayout);
            // The text and divider are added before the listeners, and both listeners sit on the
            // whole strip rather than on the text alone.
            this.setOnClickListener(new ClickAction(context, 12));
            if (AppSettings.isDebug()) {
                this.setOnLongClickListener(new LongClickHandler3(context, 5));
            }
        }
    }
}
