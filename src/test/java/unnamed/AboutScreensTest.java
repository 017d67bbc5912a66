/*
 * Tests that open the About, easter egg, full-version info and debug screens the way the app does
 * and then use their controls. Each screen is built from the intent the previous one sent, which
 * started reads and checks; logo finds the launcher icon by the resource its drawable came from,
 * and frame draws a laid-out view into a bitmap for pixel checks. The Editor helper supplies the
 * main activity, its menu items and the clicks on views found by text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.AboutActivity;
import com.zalverio.FP_sDraw.screens.EasterEggScreen;
import com.zalverio.FP_sDraw.screens.FullVersionInfoActivity;
import com.zalverio.FP_sDraw.screens.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** About, its easter egg, the full-version info and the debug screen, started where the app starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutScreensTest {

    private static Intent started(android.app.Activity from, Class<?> expected) {
        // Consumes the next started intent, so each call sees the following one.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The launcher icon on the About screen. */
    private static ImageView logo(View root) {
        // Matches an ImageView whose drawable was created from the launcher mipmap, searching
        // depth-first.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && Shadows.shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == R.mipmap.ic_launcher)
            return (ImageView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = logo(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Bitmap frame(View view) {
        // The view must be laid out, since a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    @Test
    public void aboutLinksOpenTheirPagesAndTheLogoHidesTheEasterEgg() throws InterruptedException {
        Editor e = new Editor();
        Editor.click(e.menuItem(R.string.menuAboutFpSdraw));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(e.activity, AboutActivity.class)).setup().get();
        View root = about.getWindow().getDecorView();

        // The Instagram row opens its web page as an ACTION_VIEW intent.
        Editor.click(Editor.clickable(root, "Instagram"));
        Intent link = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.instagram.com/examplepaint", link.getData().toString());

        // Four taps leave the logo; the fifth shows the pixel cat in its place.
        ImageView logo = logo(root);
        // The logo's parent row; the cat takes index 0 of the same row.
        ViewGroup row = (ViewGroup) logo.getParent();
        for (int i = 0; i < 4; i++) logo.performClick();
        assertEquals(logo, row.getChildAt(0));
        logo.performClick();
        View cat = row.getChildAt(0);
        assertTrue(cat instanceof PixelImageView);

        // A long press on the cat starts the easter egg, whose scene draws and moves.
        cat.performLongClick();
        EasterEggScreen egg = Robolectric.buildActivity(EasterEggScreen.class, started(about, EasterEggScreen.class)).setup().get();
        PhysicsDrawView scene = (PhysicsDrawView) ((ViewGroup) egg.findViewById(android.R.id.content)).getChildAt(0);
        // Running the looper lets layout happen, so the scene has a size to draw at.
        ShadowLooper.idleMainLooper();
        assertTrue(scene.getWidth() > 0);
        // The scene starts with 20 particles.
        assertEquals(20, scene.particles.size());
        Bitmap first = frame(scene);
        // Two frames drawn 60 ms apart must differ, so the scene changes between draws.
        Thread.sleep(60);
        Bitmap second = frame(scene);
        assertFalse(first.sameAs(second));
        // Samples every fourth pixel each way and counts those whose RGB, with alpha masked off,
        // is not black.
        int lit = 0;
        for (int y = 0; y < second.getHeight(); y += 4)
            for (int x = 0; x < second.getWidth(); x += 4)
                if ((second.getPixel(x, y) & 0xFFFFFF) != 0) lit++;
        assertTrue(lit > 0);
    }

    @Test
    public void proHintShowsWhileUnpaidAndBuyOpensTheMarketPage() {
        Editor e = new Editor();
        // The app starts without the full version, so the hint should show.
        assertFalse(Utils.isFullVersion());
        e.activity.showOverlayMenu();
        MainMenuHintView hint = Editor.find(e.activity.overlayMenu.getWindow().getDecorView(), MainMenuHintView.class);
        // The hint has content while unpaid.
        assertTrue(hint.getChildCount() > 0);
        hint.performClick();
        FullVersionInfoActivity info = Robolectric.buildActivity(FullVersionInfoActivity.class, started(e.activity, FullVersionInfoActivity.class)).setup().get();

        Editor.click(Editor.clickable(info.getWindow().getDecorView(), info.getString(R.string.buy_pro)));
        Intent market = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The buy button opens the market page for the app's own package.
        assertEquals("market://details?id=" + info.getPackageName(), market.getData().toString());
    }

    @Test
    public void debugScreenRunsMemoryTestAndResetAndForcePaidLeavesTheAppUnpaid() throws InterruptedException {
        Editor e = new Editor();
        // Long-press About, then confirm the question.
        e.menuItem(R.string.menuAboutFpSdraw).performLongClick();
        ShadowLooper.idleMainLooper();
        Editor.click(Editor.clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), e.activity.getString(R.string.FunnyCenterQuestionOK)));
        TestActivity debug = Robolectric.buildActivity(TestActivity.class, started(e.activity, TestActivity.class)).setup().get();
        View root = debug.getWindow().getDecorView();

        // ForcePaid is stored and shown, and makes nothing paid.
        Editor.click(Editor.clickable(root, "Увімкнути ForcePaid"));
        assertTrue((Boolean) AppSettings.get(AppSettings.forcePaidKey()));
        assertNotNull(Editor.clickable(root, "Вимкнути ForcePaid"));
        // ForcePaid is stored as true, yet isFullVersion still returns false.
        assertFalse(Utils.isFullVersion());

        // The memory test runs on its thread until tapped again, then reports what it held.
        Editor.click(debug.testButton);
        // The memory test thread is held in a static field of the screen.
        Thread test = TestActivity.testThread;
        assertNotNull(test);
        // The sleep gives the test time to allocate before the second tap stops it.
        Thread.sleep(300);
        Editor.click(debug.testButton);
        test.join(10000);
        ShadowLooper.idleMainLooper();
        // The status text is also the failure message, so a wrong status shows in the report.
        assertTrue(debug.readyView.getText().toString(), debug.readyView.getText().toString().startsWith("Stopped after "));
        assertTrue(debug.logView.getText().toString().contains("BASE "));

        // Reset all settings: the defaults come back, the log says so and the screen closes.
        AppSettings.save(1234, new Object[]{0, 0, "longPressDelay"}, false);
        Editor.click(Editor.clickable(root, "Скинути всі налаштування програми"));
        assertEquals(500, AppSettings.getLongPressDelay());
        assertFalse((Boolean) AppSettings.get(AppSettings.forcePaidKey()));
        assertTrue(debug.logView.getText().toString().contains("Налаштування скинуто."));
        assertTrue(debug.isFinishing());
    }
}
