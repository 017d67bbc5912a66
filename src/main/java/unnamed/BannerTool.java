/*
 * Drawing tool that shows a hint bubble while it is the active tool and does no drawing of its
 * own. Its preview pass creates the bubble lazily and draws it, and touch moves are forwarded to
 * that bubble, so the bubble must be drawn once before it can react. Its settings view is a
 * diameter regulator wired to brush-size controllers. Most other Tool callbacks are no-ops or
 * return empty results.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public final class BannerTool implements Tool {
    /**
     * Null until the first drawPreview call made while this tool is active, then reused.
     */
    public HintBubble bannerView;
    public final DrawCore editor;

    public BannerTool(final DrawCore instrumentController) {
        bannerView = null;
        editor = instrumentController;
    }

    @Override
    public final boolean isActive() {
        return editor.activeInstrument == this;
    }

    @Override
    public final void drawPreview(final Canvas canvas) {
        final DrawCore editor = this.editor;

        // The identity check against the editor's active instrument keeps the bubble hidden while
        // another tool is selected.
        if (editor.activeInstrument == this) {
            HintBubble hintBubble = bannerView;

            if (hintBubble == null) {
                this.bannerView = hintBubble = new HintBubble(
                        editor, editor.activity.getString(R.string.hint_banner), "BANNER"
                );
            }

            hintBubble.draw(canvas);
        }
    }

    @Override
    public final void attachTo(final View parent) {
    }

    @Override
    public final String getDescription() {
        return editor.activity.getString(R.string.instrumentBanner);
    }

    @Override
    public final List getItems() {
        return Collections.emptyList();
    }

    @Override
    public final boolean onTouchDown(final MotionEvent event) {
        // Down events are never consumed; only move events reach the bubble.
        return false;
    }

    @Override
    public final boolean onTouchMove(final MotionEvent event) {
        final HintBubble hintBubble = bannerView;
        // Returns false until the bubble has been created, so moves before the first preview are
        // not consumed.
        return hintBubble != null && hintBubble.onTouch(event);
    }

    @Override
    public final String getName() {
        return "banner";
    }

    @Override
    public final View createView(final int orientation, final Context context) {
        final RegulatorView regulator = new RegulatorView(context);
        final DrawCore editorRef = editor;

        // The range runs from 1 to 60 dp converted to pixels. The value is read and stored through
        // BrushSizeController instances, and the preview is drawn by a FrameRenderer on the
        // editor.
        regulator.setMinValue(1);
        final SimpleDateFormat dateFormat = AppSettings.dateFormat;
        regulator.setMaxValue(Utils.dpToPx(60));
        regulator.setToolResId(R.drawable.menu_brush);
        regulator.setHint(context.getString(R.string.diameter));
        regulator.setGetter(new BrushSizeController(this));
        regulator.setSaver(new BrushSizeController(this));
        regulator.setPreviewDrawer(new FrameRenderer(editorRef));

        final ActionAdapter actionAdapter = new ActionAdapter(editorRef);
        // Changes from the regulator are applied through an ActionAdapter bound to the editor.
        regulator.setApplier(actionAdapter);
        regulator.setPixelModeLogoEnabled(new BrushSizeController(this));
        regulator.setMinimumWidth(Utils.dpToPx(280));

        // Orientation 2 gets a taller minimum height (54 dp instead of 44 dp), a vertical layout
        // and larger vertical padding (23 dp instead of 4 dp).
        if (orientation == 2) {
            regulator.setMinimumHeight(Utils.dpToPx(54));
        } else {
            regulator.setMinimumHeight(Utils.dpToPx(44));
        }

        final LinearLayout layoutV = new LinearLayout(context);
        layoutV.setOrientation((orientation != 2) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layoutV.addView(regulator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        // A fixed 15 by 4 dp spacer follows the regulator, which takes all the layout weight.
        layoutV.addView(new View(context), new LinearLayout.LayoutParams(Utils.dpToPx(15), Utils.dpToPx(4)));

        if (orientation == 2) {
            layoutV.setPadding(Utils.dpToPx(8), Utils.dpToPx(23), Utils.dpToPx(8), Utils.dpToPx(23));
        } else {
            layoutV.setPadding(Utils.dpToPx(8), Utils.dpToPx(4), Utils.dpToPx(8), Utils.dpToPx(4));
        }

        // The container stays at least 310 dp wide, 30 dp more than the regulator's own minimum.
        layoutV.setMinimumWidth(Utils.dpToPx(310));
        return layoutV;
    }

    @Override
    public final void drawOverlay(final Canvas canvas) {
    }

    @Override
    public final void reset2() {
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return new ClickAction(this, 2);
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    public final Integer getIcon(final boolean isSelected) {
        // The icon tint depends only on the selection state.
        return MenuUtils.getMenuIconTint(isSelected);
    }

    @Override
    public final boolean onKey(final KeyEvent keyEvent) {
        return false;
    }

    @Override
    public final void drawForeground(final Canvas canvas) {
    }

    @Override
    public final int getOrder() {
        return R.drawable.ic_no_hand;
    }

    @Override
    public final void bindView(final View instrumentSelector, final DrawCore instrumentController) {
        // Only the menu is attached to the selector view; the controller argument is not used.
        MenuUtils.addMenuToView(this, instrumentSelector);
    }

    @Override
    public final Tool copy() {
        return null;
    }

    @Override
    public final View.OnLongClickListener getLongClickListener() {
        return null;
    }

    @Override
    public final void release() {
    }
}
