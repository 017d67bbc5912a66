/*
 * Tests that build a saved project with a known history and then drive the speedpaint screen, both
 * through the project browser's long-press menu and start button, and directly through its
 * rewindHistory and nextFrame methods. paintStep records one painted block on a CanvasDrawer and
 * stores its snapshot as a page history step, so a project's step count is exactly the number of
 * calls. findTexts and clickPopupRow find a popup row by the end of its text and click its nearest
 * clickable ancestor, and idle advances the main looper's clock so delayed clicks and posted
 * results run. The project is saved before each screen starts, and running is set before any
 * replay.
 */
package com.zalverio.FP_sDraw.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.CanvasDrawer;
import unnamed.Layer;
import unnamed.Page;
import unnamed.Project;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenerateSpeedpaintActivityTest {
    /**
     * Robolectric's application, used for the projects folder and for the strings the screens
     * show.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /** Paints a block of the given size at left on the layer as one history step. */
    private static void paintStep(Page page, Layer layer, int left, int size, int color) {
        // The drawer writes straight into the layer's tiles, so the block lands on the page
        // itself.
        CanvasDrawer drawer = new CanvasDrawer(layer.getTiles());
        // The draw sits between starting and stopping the recording, so the step's snapshot and
        // dirtyRect come from this one block.
        drawer.startRecording();
        Bitmap block = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        block.eraseColor(color);
        drawer.drawBitmapNew(block, left, 0, null);
        drawer.stopRecording();
        // A refused step fails here at once instead of showing up later as a wrong frame count.
        assertTrue(page.addHistoryStep(drawer.makeSnapshot(), drawer.dirtyRect, layer.getLayerId()));
        drawer.clearSnapshots();
    }

    /**
     * Depth-first walk that collects every TextView whose text ends with suffix, in tree order, so
     * the first match is the topmost one in the layout.
     */
    private static void findTexts(View view, String suffix, ArrayList<TextView> out) {
        if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(suffix))
            out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findTexts(((ViewGroup) view).getChildAt(i), suffix, out);
    }

    /** Clicks the popup row showing the text (or the first of them) and runs its click after the 100 ms ripple. */
    private static void clickPopupRow(String suffix) {
        ArrayList<TextView> items = new ArrayList<>();
        // Searches the popup most recently shown in the application, so the menu must have just
        // opened.
        findTexts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), suffix, items);
        // No matching row makes get(0) throw, which fails the test.
        View item = items.get(0);
        // The text itself may hold no listener, so the walk climbs parents until one does.
        while (!item.hasOnClickListeners())
            item = (View) item.getParent();
        item.performClick();
        // 150 ms is past the 100 ms ripple delay, so the row's action has run on return.
        idle(150);
    }

    private static void idle(int millis) {
        // Moves the looper clock forward and runs each task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void projectMenuStartsTheScreenAndStartRunsTheGeneratorThread() throws Exception {
        // The project menu offers speedpaint for saved projects with more than 10 history steps.
        Project project = new Project(null, 40, 20);
        project.name = "Steps";
        // Eleven 2x2 black blocks, each one pixel further right, give 11 history steps, one more
        // than the menu's threshold.
        for (int i = 0; i < 11; i++)
            paintStep(project.getCurrentPage(), project.getCurrentPage().getActiveLayer(), i, 2, Color.BLACK);
        // The returned file is compared later with the path the menu puts in the intent.
        File zip = project.save(Project.getProjectsDir(context), "steps.zip", context, null, true, null);

        OpenProjectActivity browser = Robolectric.buildActivity(OpenProjectActivity.class).setup().get();
        // Project loading runs off the main thread; this polls up to 300 times, each with a 10 ms
        // sleep and 50 ms of looper time, until the loader is gone and the list has rows.
        for (int i = 0; i < 300 && (browser.projectsFragment == null || browser.projectsFragment.loaderThread != null
                || browser.projectsFragment.listView == null || browser.projectsFragment.listView.getAdapter() == null
                || browser.projectsFragment.listView.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            idle(50);
        }
        AbsListView list = browser.projectsFragment.listView;
        // With the gallery on, the first two rows are not projects.
        int row = browser.projectsFragment.galleryEnabled ? 2 : 0;
        // Calls the long-click listener directly with a row view from the adapter, which opens the
        // project's popup menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, 0);
        clickPopupRow(context.getString(R.string.create_speedpaint));

        // Reads the intent the menu click sent, without starting that screen.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GenerateSpeedpaintActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(zip.toString(), started.getStringExtra("project_path"));

        // The screen is built from that same intent, so it opens the project by the path extra.
        GenerateSpeedpaintActivity activity = Robolectric.buildActivity(GenerateSpeedpaintActivity.class, started).setup().get();
        assertEquals("Steps", activity.project.getName2());
        // The generator thread must be set by the time the click returns, since it is read on the
        // next line.
        activity.startButton.performClick();
        Thread generator = activity.generatorThread;
        assertNotNull(generator);
        // Waits up to 20 s, then lets the results the thread posted to the main thread run.
        generator.join(20000);
        idle(100);
        // The generator rewound the whole history before reaching the encoder.
        assertEquals(12, activity.totalFrames);
        assertNull(activity.generatorThread);
        assertTrue(activity.startButton.isEnabled());
        // Robolectric's MediaCodec gives no input surface, so the video itself stops there (see README).
        assertTrue(activity.statusText.getText().toString().startsWith(context.getString(R.string.video_generation_failed)));
    }

    @Test
    public void replaysSavedHistoryIntoFramesOfChosenSizeUntilStopped() throws Exception {
        // 40x20 on white: step 1 paints the left half red, step 2 the right half blue.
        Project project = new Project(null, 40, 20);
        Page page = project.getCurrentPage();
        paintStep(page, page.getActiveLayer(), 0, 20, Color.RED);
        paintStep(page, page.getActiveLayer(), 20, 20, Color.BLUE);
        File zip = project.save(Project.getProjectsDir(context), "speedpaint.zip", context, null, true, null);

        Intent intent = new Intent(context, GenerateSpeedpaintActivity.class).putExtra("project_path", zip.toString());
        GenerateSpeedpaintActivity activity = Robolectric.buildActivity(GenerateSpeedpaintActivity.class, intent).setup().get();

        // The resolution menu lists the presets; picking 360 sets the longer side of the video.
        activity.resolutionButton.performClick();
        ArrayList<TextView> items = new ArrayList<>();
        findTexts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "px max side", items);
        // Six presets end with that text.
        assertEquals(6, items.size());
        // The first preset row is clicked, and it must be 360.
        clickPopupRow("px max side");
        assertEquals(360, activity.currentValue);

        // The generator undoes the saved history, then redoes it one frame per step.
        activity.running.set(true);
        activity.rewindHistory(activity, activity.running);
        // Each row holds the left-half and right-half colors for one frame: the blank page, after
        // step 1, after step 2.
        int[][] expected = {{Color.WHITE, Color.WHITE}, {Color.RED, Color.WHITE}, {Color.RED, Color.BLUE}};
        for (int[] colors : expected) {
            Bitmap frame = activity.nextFrame(activity.running);
            // The 40x20 page scaled so its longer side is 360 gives 360x180, a factor of 9, so
            // (90, 90) and (270, 90) map to page points (10, 10) and (30, 10), the centres of the
            // two halves.
            assertEquals(360, frame.getWidth());
            assertEquals(180, frame.getHeight());
            assertEquals(colors[0], frame.getPixel(90, 90));
            assertEquals(colors[1], frame.getPixel(270, 90));
        }
        // After the last step nothing is left to replay, so null is returned.
        assertNull(activity.nextFrame(activity.running));

        // Stop ends a replay in progress.
        activity.rewindHistory(activity, activity.running);
        activity.nextFrame(activity.running);
        activity.stopButton.performClick();
        assertFalse(activity.running.get());
        try {
            // With running cleared, nextFrame throws CancellationException instead of returning a
            // frame.
            activity.nextFrame(activity.running);
            fail("replay went on after stop");
        } catch (CancellationException expectedStop) {
            // stopped
        }
    }
}
