/*
 * Tests of the settings screens that find views by type and label, act on them and check what
 * AppSettings then holds. find returns the first view of a type whose label matches, reading the
 * label from a CheckableRowView's labelView or a Button's text. The tests flip a checkable row and
 * wait past its ripple, draw a row icon and wait for its loader thread, and save an autosave count
 * of 5000 to see what is stored and shown instead.
 */
package com.zalverio.FP_sDraw.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalverio.FP_sDraw.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;
import unnamed.CheckableRowView;
import unnamed.LazyBitmapView;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** First view under root of the given type whose text is text (null matches any). */
    private static View find(View root, Class<?> type, String text) {
        // Only CheckableRowView and Button have a label here; any other type gets null and can
        // only match when text is null, as the EditText search does.
        if (type.isInstance(root)) {
            String shown = root instanceof CheckableRowView ? ((CheckableRowView) root).labelView.getText().toString()
                    : root instanceof Button ? ((Button) root).getText().toString() : null;
            if (text == null || text.equals(shown)) return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Searches children in order and stops at the first match, so a label shared by two
            // rows finds the upper one.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backKeyUndoRowFlipsTheStoredSetting() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        // The key array names the backKeyUndo setting with its default of true; the test reads the
        // stored value through it before and after the click.
        Object[] key = {1, Boolean.TRUE, "backKeyUndo"};
        boolean before = (Boolean) AppSettings.get(key);
        CheckableRowView row = (CheckableRowView) find(screen.settingsContainer, CheckableRowView.class, screen.getString(R.string.settingsBackKeyUndo));
        assertNotNull(row);
        // The row starts out showing the stored value.
        assertEquals(before, row.getChecked());

        row.performClick();
        // The row runs its listener after the 100 ms ripple.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // 200 ms of looper time lets the delayed listener run and store the flipped value.
        assertEquals(!before, (Boolean) AppSettings.get(key));
    }

    @Test
    public void rowIconLoadsWhenItIsDrawn() throws Exception {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        LazyBitmapView icon = ((CheckableRowView) find(screen.settingsContainer, CheckableRowView.class, screen.getString(R.string.settingsBackKeyUndo))).iconView;
        // Drawing the icon starts its loader; the bitmap takes the icon's laid-out size, which
        // must be nonzero for createBitmap.
        icon.draw(new Canvas(Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888)));
        Thread loader = icon.loader;
        // The loader may already be gone when the draw loads the bitmap by itself, so it is joined
        // only when present, for at most 5 s.
        if (loader != null) loader.join(5000);
        assertNotNull(icon.bitmap);
        // The loaded id equal to the requested id shows the bitmap is the row's own icon.
        assertEquals(icon.drawableId, icon.loadedDrawableId);
    }

    @Test
    public void autosaveCountRefuses5000AndStores1000() {
        OtherSettingsActivity activity = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        // The count field is the first EditText in the content view.
        EditText count = (EditText) find(root, EditText.class, null);
        Button save = (Button) find(root, Button.class, activity.getString(R.string.save));

        count.setText("5000");
        save.performClick();

        // 5000 is not stored; the setting holds 1000, and the field is rewritten to match.
        assertEquals(1000, AppSettings.getAutosaveCount());
        assertEquals("1000", count.getText().toString());
    }
}
