package unnamed;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersPopupTest {

    static ListView find(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) return (ListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView r = find(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static <T extends View> T findType(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T r = findType(g.getChildAt(i), c);
                if (r != null) return r;
            }
        }
        return null;
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = withText(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    static View clickable(View v, String text) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = clickable(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return v.hasOnClickListeners() && withText(v, text) != null ? v : null;
    }

    static void clickText(View root, String text) {
        View v = clickable(root, text);
        assertNotNull(text, v);
        v.performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    ListView open(Editor ed) {
        Document2 q = ed.core.gridTool;
        ed.tap(q.first.x, q.first.y);
        ed.tap(q.menuAnchor.x, q.menuAnchor.y);
        return find(ed.activity.rootFrame);
    }

    void menu(Editor ed, ListView lv, int row, int item) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, lv.getAdapter().getItemId(row));
        ShadowLooper.idleMainLooper();
        PopupWindow w = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickText(w.getContentView(), ed.activity.getString(item));
    }

    static View dialogRoot() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 50; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void explore5() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Editor ed = new Editor();
        ListView lv = open(ed);
        Page page = ed.page();
        View footer = (View) lv.getParent();
        clickText(footer, ed.activity.getString(com.zalverio.FP_sDraw.R.string.add));
        clickText(footer, ed.activity.getString(com.zalverio.FP_sDraw.R.string.add));
        Layer a = page.layers.get(0), b = page.layers.get(1), c = page.layers.get(2);
        System.out.println("rows " + lv.getChildCount() + " h " + lv.getHeight());
        for (int r = 0; r < lv.getChildCount(); r++) System.out.println(" row " + r + " " + lv.getChildAt(r).getTop() + ".." + lv.getChildAt(r).getBottom());
        java.util.Map<String, Object> st = new java.util.HashMap<>();
        st.put("position", 2); st.put("activeLayer", page.getActiveLayer()); st.put("layer", a);
        View r0 = lv.getChildAt(0);
        float y0 = (r0.getTop() + r0.getBottom()) / 2f;
        boolean res = lv.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setX(10).setY(y0).setLocalState(st).build());
        System.out.println("started " + res);
        res = lv.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION).setX(10).setY(y0).setLocalState(st).build());
        System.out.println("loc " + res + " order " + page.layers.indexOf(a) + page.layers.indexOf(b) + page.layers.indexOf(c));
        res = lv.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(10).setY(y0).setLocalState(st).build());
        System.out.println("drop " + res + " order " + page.layers.indexOf(a) + page.layers.indexOf(b) + page.layers.indexOf(c));
        res = lv.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setX(10).setY(y0).setLocalState(st).build());
        ShadowLooper.idleMainLooper();
        System.out.println("ended " + res + " order " + page.layers.indexOf(a) + page.layers.indexOf(b) + page.layers.indexOf(c));
    }

    @Test
    public void explore4() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Editor ed = new Editor();
        ListView lv = open(ed);
        View footer = (View) lv.getParent();
        RippleLayout palette = null;
        for (View v : footer.getTouchables()) if (v instanceof RippleLayout && ed.activity.getString(com.zalverio.FP_sDraw.R.string.settingsBackgroundcolor).equals(String.valueOf(v.getContentDescription()))) palette = (RippleLayout) v;
        System.out.println("palette " + palette);
        palette.performClick();
        ShadowLooper.idleMainLooper();
        View d = dialogRoot();
        android.widget.EditText hex = findType(d, android.widget.EditText.class);
        hex.setText("#3366CC");
        clickText(d, ed.activity.getString(com.zalverio.FP_sDraw.R.string.ColorPickerApply));
        System.out.println("bg " + Integer.toHexString(AppSettings.getBackgroundColor()) + " project " + Integer.toHexString(ed.core.project.getBgColor()));
        Document2 q = ed.core.gridTool;
        for (int k = 0; k < 4; k++) {
            ed.tap(q.first.x, q.first.y);
            BitmapTaskHost h = q.first.siblings.get(k);
            System.out.println("== quick " + k + " at " + h.x + "," + h.y + " open " + q.first.open);
            ed.tap(h.x, h.y);
            System.out.println(" dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " started " + org.robolectric.Shadows.shadowOf(ed.activity).getNextStartedActivity());
        }
    }

    @Test
    public void explore3() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Editor ed = new Editor();
        ListView lv = open(ed);
        System.out.println("== background");
        View footer = (View) lv.getParent();
        RippleLayout palette = null;
        for (View v : footer.getTouchables()) System.out.println(" touchable " + v);
        System.out.println("== end bg");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(320, 433, android.graphics.Bitmap.Config.ARGB_8888);
        AppSettings.save(true, new Object[]{1, Boolean.FALSE, "canvasResizeMode"}, true);
        ed.core.view.draw(new android.graphics.Canvas(bmp));
        CanvasResizeProvider crp = null;
        for (Tool t : ed.core.providers) if (t instanceof CanvasResizeProvider) crp = (CanvasResizeProvider) t;
        ed.core.viewport.scale = 0.5f; ed.core.viewport.offsetX = 80; ed.core.viewport.offsetY = 108; ed.core.viewport.updateMatrix();
        ed.core.view.draw(new android.graphics.Canvas(bmp));
        System.out.println("infobox " + crp.infoBox + " origin " + crp.originX + "," + crp.originY);
        ed.tap(crp.originX + crp.infoBox.centerX(), crp.originY + crp.infoBox.centerY());
        View d = dialogRoot();
        System.out.println("dialog " + d);
        android.widget.EditText w = null, h = null;
        ResizeDialogController rc = null;
        ed.drag(100, 150, 140, 150);
        android.widget.EditText ew = findType(d, android.widget.EditText.class);
        ew.setText("400");
        android.widget.EditText eh = findType((View) ew.getParent().getParent(), android.widget.EditText.class);
        java.util.ArrayList<View> edits = new java.util.ArrayList<>();
        d.findViewsWithText(edits, "433", View.FIND_VIEWS_WITH_TEXT);
        for (View v : edits) if (v instanceof android.widget.EditText) ((android.widget.EditText) v).setText("500");
        clickText(d, ed.activity.getString(com.zalverio.FP_sDraw.R.string.resize_do_resize));
        settle();
        System.out.println("dt " + ed.core.drawingThread);
        System.out.println("page " + ed.page().getWidth() + "x" + ed.page().getHeight() + " layer " + ed.page().getActiveLayer().getTiles().width + " steps " + ed.page().actions.size());
        ed.core.undo();
        System.out.println("page " + ed.page().getWidth() + "x" + ed.page().getHeight() + " layer " + ed.page().getActiveLayer().getTiles().width + " steps " + ed.page().actions.size());
    }

    @Test
    public void explore2() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Editor ed = new Editor();
        ListView lv = open(ed);
        Page page = ed.page();
        ed.drag(30, 200, 100, 200);
        Layer l0 = page.getActiveLayer();
        System.out.println("== visibility");
        View row = lv.getChildAt(0);
        ((ViewGroup) row).getChildAt(0).performClick();
        System.out.println("visible " + l0.visible);
        System.out.println("== opacity");
        RangeSlider sl = findType(row, RangeSlider.class);
        System.out.println("slider " + sl);
        System.out.println("== duplicate");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.duplicate);
        System.out.println("layers " + page.layers.size() + " active " + page.getActiveLayerIndex());
        System.out.println("== select row 1");
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        System.out.println("active " + page.getActiveLayerIndex());
        System.out.println("== rename");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.rename);
        android.widget.EditText et = findType(dialogRoot(), android.widget.EditText.class);
        et.setText("Sky");
        clickText(dialogRoot(), ed.activity.getString(com.zalverio.FP_sDraw.R.string.rename));
        System.out.println("names " + page.layers.get(0).getName() + " / " + page.layers.get(1).getName());
        System.out.println("== mirror");
        int[] a = ed.toPage(60, 200);
        int[] b = ed.toPage(260, 200);
        Layer top = (Layer) lv.getAdapter().getItem(0);
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.mirror_horizontal);
        settle();
        System.out.println("top before " + Integer.toHexString(top.getTiles().getPixelAt(a[0], a[1])) + " mirrored " + Integer.toHexString(top.getTiles().getPixelAt(page.getWidth() - 1 - a[0], a[1])));
        System.out.println("== hue");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.change_hue);
        System.out.println("dialog " + dialogRoot());
        clickText(dialogRoot(), ed.activity.getString(com.zalverio.FP_sDraw.R.string.apply));
        settle();
        System.out.println("== invert");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.inverse);
        clickText(dialogRoot(), ed.activity.getString(com.zalverio.FP_sDraw.R.string.inverse));
        settle();
        System.out.println("== select entire");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.select_entire_layer);
        System.out.println("tool " + ed.core.activeInstrument.getName());
        System.out.println("== copy");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.copy_to_clipboard);
        System.out.println("== export");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.menuExportToGallery);
        settle();
        System.out.println("== delete");
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.delete);
        System.out.println("count " + page.getLayerCount());
        System.out.println("== grid");
        for (int m = 0; m < 6; m++) {
            View gb = withText((View) lv.getParent(), "x");
        }
        System.out.println("== end");
    }

    @Test
    public void explore() throws Exception {
        Editor ed = new Editor();
        ListView lv = open(ed);
        Page page = ed.page();
        System.out.println("layers " + page.layers.size() + " active " + page.getActiveLayerIndex());
        Layer bottom = page.getActiveLayer();
        ed.drag(60, 200, 260, 200);
        clickText((View) lv.getParent(), ed.activity.getString(com.zalverio.FP_sDraw.R.string.add));
        System.out.println("layers " + page.layers.size() + " active " + page.getActiveLayerIndex() + " count " + lv.getAdapter().getCount() + " children " + lv.getChildCount());
        Layer top = page.getActiveLayer();
        ed.drag(160, 100, 160, 300);
        System.out.println("top pixel " + Integer.toHexString(ed.pixelAt(160, 150)) + " bottom there " + Integer.toHexString(bottom.getTiles().getPixelAt(ed.toPage(160,150)[0], ed.toPage(160,150)[1])));
        System.out.println("dt " + ed.core.drawingThread);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.mergeDown);
        System.out.println("after merge layers " + page.layers.size() + " count " + page.getLayerCount() + " top deleted " + top.deleted + " active==bottom " + (page.getActiveLayer() == bottom));
        int[] p = ed.toPage(160, 150);
        System.out.println("bottom pixel " + Integer.toHexString(bottom.getTiles().getPixelAt(p[0], p[1])));
        // mirror
        menu(ed, lv, 0, com.zalverio.FP_sDraw.R.string.mirror_horizontal);
        for (int i = 0; i < 100; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        System.out.println("after mirror " + Integer.toHexString(bottom.getTiles().getPixelAt(p[0], p[1])) + " w " + page.getWidth());
        // drag reorder
        clickText((View) lv.getParent(), ed.activity.getString(com.zalverio.FP_sDraw.R.string.add));
        System.out.println("layers " + page.layers + " count " + lv.getAdapter().getCount() + " children " + lv.getChildCount());
        ViewGroup row1 = (ViewGroup) lv.getChildAt(1);
        LayerTouchImageView grip = findType(row1, LayerTouchImageView.class);
        long t = android.os.SystemClock.uptimeMillis();
        grip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Object state = ReflectionHelpers.getField(grip.getViewRootImpl(), "mLocalDragState");
        System.out.println("state " + state);
    }
}
