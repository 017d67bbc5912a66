/*
 * Builds a scrolling developer settings screen entirely in code, with no layout file. onCreate
 * initializes AppSettings and then stacks everything into one vertical column: a spacer, a title
 * and warning, and a series of option rows, each a checkbox or button followed by a grey hint and
 * a thin separator. Each checkbox starts from the current stored value and hands its changes to a
 * listener object. The autosave count is an EditText that reaches its handler only through a Save
 * button. isSaveRemindersEnabled supplies the reminder box's initial state straight from
 * SharedPreferences, and any exception or OutOfMemoryError during building is logged instead of
 * crashing the activity.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import unnamed.ClickAction;
import unnamed.AppSettings;
import unnamed.CheckedChangeListener;
import unnamed.ClickHandler;
import unnamed.Logger;
import unnamed.SettingCheckListener;
import unnamed.Utils;

public class OtherSettingsActivity extends Activity {
    /**
     * Base text size for titles; setTextSize(float) reads it as sp, and every hint uses 0.7 of it.
     */
    public final int baseTextSize = 20;
    public static final int defaultValue = 0;
    /**
     * Set to this in onCreate and used as the Context for every view; it stays null until onCreate
     * runs.
     */
    public OtherSettingsActivity activity;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Runs before every AppSettings read further down. isSaveRemindersEnabled, for one,
            // falls back to true when AppSettings.prefs is still null.
            AppSettings.initialize(this);
            Utils.prepareActivity(this);
            activity = this;
            LinearLayout scrollWidget;
            // Used only by the title view. setMargins takes raw pixels, so this 5 px top margin is
            // not scaled the way values passed through Utils.dp are.
            LinearLayout.LayoutParams linparms10_0_0_0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linparms10_0_0_0.setMargins(0, 5, 0, 0);

            // A ScrollView accepts only one direct child, so every row goes into scrollWidget, and
            // main wraps the ScrollView as the content view.
            ScrollView container = new ScrollView(activity);
            container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            scrollWidget = new LinearLayout(activity);
            scrollWidget.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            scrollWidget.setOrientation(LinearLayout.VERTICAL);
            scrollWidget.setFocusable(true);
            scrollWidget.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
            scrollWidget.setFocusableInTouchMode(true);

            container.addView(scrollWidget);

            LinearLayout main = new LinearLayout(activity);
            main.setOrientation(LinearLayout.VERTICAL);
            main.addView(container);
            // Content is set before the rows are added, so if building fails partway the rows
            // added so far stay visible and the catch only logs.
            setContentView(main);

            // A blank view 50 dp high gives empty space above the title.
            scrollWidget.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(50)));


            TextView settingTitleView = new TextView(activity);
            settingTitleView.setText(activity.getString(R.string.settingsOthersDeveloper));
            settingTitleView.setTextSize(baseTextSize);
            settingTitleView.setLayoutParams(linparms10_0_0_0);
            settingTitleView.setGravity(Gravity.CENTER);
            settingTitleView.setTypeface(Typeface.DEFAULT_BOLD);
            scrollWidget.addView(settingTitleView);

            TextView descriptionView = new TextView(activity);
            descriptionView.setText(R.string.settingsOthersDesignWarning);
            // 20 × 0.7 gives 14, cast to float and read as 14 sp; the same size is used for every
            // grey hint below.
            descriptionView.setTextSize((float) (baseTextSize * 0.7));
            descriptionView.setGravity(Gravity.START);
            descriptionView.setTypeface(Typeface.DEFAULT);
            descriptionView.setTextColor(Color.GRAY);
            descriptionView.setPadding(0, 0, 0, Utils.dp(10));
            scrollWidget.addView(descriptionView);

            View separatorView = new View(activity);
            // Alpha 50 out of 255 makes a white line at about 20% opacity; its 2 dp height comes
            // from the layout params passed to addView.
            separatorView.setBackgroundColor(Color.argb(50, 255, 255, 255));
            scrollWidget.addView(separatorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(2)));


            CheckBox debugOptionCheckBox = new CheckBox(activity);
            debugOptionCheckBox.setText(activity.getString(R.string.settingsOthersDeveloperDebug));
            // The stored value is set before any listener is attached, so this initial setChecked
            // does not reach the listener.
            debugOptionCheckBox.setChecked(AppSettings.isDebug());

            LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            checkboxLayoutParams.gravity = Gravity.START;
            // Margins are raw pixels (10 left, 10 top, 10 right, none below), and every checkbox
            // row below repeats them.
            checkboxLayoutParams.setMargins(10, 10, 10, 0);
            debugOptionCheckBox.setLayoutParams(checkboxLayoutParams);

            // Each CheckedChangeListener in this screen gets its own box and a distinct integer: 0
            // here, 1 and 2 further down.
            debugOptionCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(debugOptionCheckBox, 0));
            scrollWidget.addView(debugOptionCheckBox);


            TextView descriptionView5 = new TextView(activity);
            descriptionView5.setText(activity.getString(R.string.settingsOthersDeveloperDebugTip));
            descriptionView5.setTextSize((float) (baseTextSize * 0.7));
            descriptionView5.setGravity(Gravity.START);
            descriptionView5.setTypeface(Typeface.DEFAULT);
            descriptionView5.setTextColor(Color.GRAY);
            descriptionView5.setPadding(0, 0, 0, Utils.dp(10));
            scrollWidget.addView(descriptionView5);

            View separatorView5 = new View(activity);
            separatorView5.setBackgroundColor(Color.argb(50, 255, 255, 255));
            scrollWidget.addView(separatorView5, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(2)));

            CheckBox debugDecodeAfterDrawCheckBox = new CheckBox(activity);
            debugDecodeAfterDrawCheckBox.setText(R.string.decode_branches_after_it_drawn_to_log);
            debugDecodeAfterDrawCheckBox.setChecked(AppSettings.isDecodeAfterDrawEnabled());

            LinearLayout.LayoutParams debugDecodeAfterDrawCheckBoxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            debugDecodeAfterDrawCheckBoxLayoutParams.gravity = Gravity.START;
            debugDecodeAfterDrawCheckBoxLayoutParams.setMargins(10, 10, 10, 0);
            debugDecodeAfterDrawCheckBox.setLayoutParams(debugDecodeAfterDrawCheckBoxLayoutParams);

            // Second CheckedChangeListener, given integer 1 and the decode box; as above, the
            // listener is attached after the initial check state is set.
            debugDecodeAfterDrawCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(debugDecodeAfterDrawCheckBox, 1));
            scrollWidget.addView(debugDecodeAfterDrawCheckBox);

            TextView descriptionView6 = new TextView(activity);
            descriptionView6.setText(R.string.print_all_points_of_drawn_line_to_log);
            descriptionView6.setTextSize((float) (baseTextSize * 0.7));
            descriptionView6.setGravity(Gravity.START);
            descriptionView6.setTypeface(Typeface.DEFAULT);
            descriptionView6.setTextColor(Color.GRAY);
            descriptionView6.setPadding(0, 0, 0, Utils.dp(10));
            scrollWidget.addView(descriptionView6);

            View separatorView6 = new View(activity);
            separatorView6.setBackgroundColor(Color.argb(50, 255, 255, 255));
            scrollWidget.addView(separatorView6, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(2)));


            CheckBox showCanvasScrollbars = new CheckBox(activity);
            showCanvasScrollbars.setText(R.string.show_canvas_scrollbars);
            // The Object from AppSettings.get is unboxed by the cast. If it is not a Boolean, or
            // is null, the cast throws, and building stops here with the later rows missing.
            showCanvasScrollbars.setChecked((boolean) AppSettings.get(AppSettings.showCanvasScrollbarsSetting));

            LinearLayout.LayoutParams showCanvasScrollbarsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            showCanvasScrollbarsLayoutParams.gravity = Gravity.START;
            showCanvasScrollbarsLayoutParams.setMargins(10, 10, 10, 0);
            showCanvasScrollbars.setLayoutParams(showCanvasScrollbarsLayoutParams);

            // This listener is built with no arguments, unlike the CheckedChangeListener boxes,
            // which each receive their box and an integer.
            showCanvasScrollbars.setOnCheckedChangeListener(new SettingCheckListener());
            scrollWidget.addView(showCanvasScrollbars);

            TextView descriptionView7 = new TextView(activity);
            descriptionView7.setText(R.string.show_canvas_scrollbars_hint);
            descriptionView7.setTextSize((float) (baseTextSize * 0.7));
            descriptionView7.setGravity(Gravity.START);
            descriptionView7.setTypeface(Typeface.DEFAULT);
            descriptionView7.setTextColor(Color.GRAY);
            descriptionView7.setPadding(0, 0, 0, Utils.dp(10));
            scrollWidget.addView(descriptionView7);

            View separatorView7 = new View(activity);
            separatorView7.setBackgroundColor(Color.argb(50, 255, 255, 255));
            scrollWidget.addView(separatorView7, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(2)));


            CheckBox cbSaveReminder = new CheckBox(activity);
            cbSaveReminder.setText(R.string.remind_me_to_save_the_project);
            // The initial state comes from the private helper below, not from an AppSettings
            // getter like the boxes above.
            cbSaveReminder.setChecked(isSaveRemindersEnabled());

            LinearLayout.LayoutParams rpSaveReminder = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rpSaveReminder.gravity = Gravity.START;
            rpSaveReminder.setMargins(10, 10, 10, 0);
            cbSaveReminder.setLayoutParams(rpSaveReminder);

            cbSaveReminder.setOnCheckedChangeListener(new CheckedChangeListener(cbSaveReminder, 2));
            scrollWidget.addView(cbSaveReminder);


            TextView descriptionView8 = new TextView(activity);
            descriptionView8.setText(R.string.remind_me_to_save_the_project_hint);
            descriptionView8.setTextSize((float) (baseTextSize * 0.7));
            descriptionView8.setGravity(Gravity.START);
            descriptionView8.setTypeface(Typeface.DEFAULT);
            descriptionView8.setTextColor(Color.GRAY);
            descriptionView8.setPadding(0, 0, 0, Utils.dp(10));
            scrollWidget.addView(descriptionView8);

            View separatorView8 = new View(activity);
            separatorView8.setBackgroundColor(Color.argb(50, 255, 255, 255));
            scrollWidget.addView(separatorView8, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(2)));


            // In this row the hint comes before its field, whereas the other rows put the hint
            // after the control.
            TextView descriptionView9 = new TextView(activity);
            descriptionView9.setText(R.string.number_of_autosaved_hint);
            descriptionView9.setTextSize((float) (baseTextSize * 0.7));
            descriptionView9.setGravity(Gravity.START);
            descriptionView9.setTypeface(Typeface.DEFAULT);
            descriptionView9.setTextColor(Color.GRAY);
            descriptionView9.setPadding(0, 0, 0, Utils.dp(10));
            scrollWidget.addView(descriptionView9);

            EditText edittextAutosave = new EditText(activity);
            // Shows the current count as decimal text.
            edittextAutosave.setText(String.valueOf(AppSettings.getAutosaveCount()));
            scrollWidget.addView(edittextAutosave);

            Button saveBtn = new Button(activity);
            // No listener is attached to the field itself, so the typed value only leaves it
            // through this handler, which receives the activity, the field and the integer 9.
            saveBtn.setOnClickListener(new ClickHandler(this, edittextAutosave, 9));
            saveBtn.setText(R.string.save);
            scrollWidget.addView(saveBtn);

            View separatorView9 = new View(activity);
            separatorView9.setBackgroundColor(Color.argb(50, 255, 255, 255));
            scrollWidget.addView(separatorView9, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(2)));


            //PRESSURE
            Button resetPressureBtn = new Button(activity);
            // ClickAction receives the activity and the integer 17; the press is handled there.
            resetPressureBtn.setOnClickListener(new ClickAction(this, 17));
            resetPressureBtn.setText(activity.getString(R.string.settingsOthersDeveloperResetPressure));

            LinearLayout.LayoutParams rpResetPressure = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // END gravity in a vertical LinearLayout pushes the button to the trailing side, the
            // right in left-to-right layouts.
            rpResetPressure.gravity = Gravity.END;
            rpResetPressure.setMargins(10, 15, 10, 0);
            resetPressureBtn.setLayoutParams(rpResetPressure);
            scrollWidget.addView(resetPressureBtn);

            TextView descriptionViewPressure8 = new TextView(activity);
            descriptionViewPressure8.setText(activity.getString(R.string.settingsOthersDeveloperResetPressureTip));
            descriptionViewPressure8.setTextSize((float) (baseTextSize * 0.7));
            descriptionViewPressure8.setGravity(Gravity.START);
            descriptionViewPressure8.setTypeface(Typeface.DEFAULT);
            descriptionViewPressure8.setTextColor(Color.GRAY);
            // Last row on the screen: it has no bottom padding and no separator after it.
            scrollWidget.addView(descriptionViewPressure8);

        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so a failure while building views ends onCreate
            // quietly with whatever was added so far.
            Logger.error(e);
        }
    }

    // Reads the save reminder flag; stays enabled when preferences are not loaded yet
    private static boolean isSaveRemindersEnabled() {
        boolean enabled = true;
        // Read directly from the static field rather than through an AppSettings getter.
        SharedPreferences prefs = AppSettings.prefs;
        // A missing key also yields true through getBoolean's default, so reminders count as on
        // unless false has been stored.
        if (prefs == null)
            Logger.log("isSaveRemindersEnabled: prefs is NULL, can't load. Initialize Data first.");
        else
            enabled = prefs.getBoolean("SaveRemindersEnabled", true);
        return enabled;
    }
}
