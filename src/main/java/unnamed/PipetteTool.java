/*
 * Implements a colour picker: touches are mapped from view to page coordinates and the active
 * layer's pixel under the finger becomes the picked colour, committed as the brush colour when the
 * finger lifts. While picking, drawPreview renders a floating panel with a swatch and hex code
 * that eases towards a target position set by onTouchDown and reset by reset2 and release.
 * Multi-finger or non-drawing input is handed to the shared viewport tool, whose delegateTool
 * points back to the previous tool or the pipette. drawOverlay adds a crosshair at the hover
 * cursor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.List;

public final class PipetteTool implements Tool {

    /**
     * Colour shown in the preview: seeded from the brush in reset2, replaced by each in-page
     * sample, and written back to the brush on finger lift.
     */
    public int color;

    public final Paint p = new Paint();
    public final DrawCore drawCore;
    public final HoverTracker cursor = new HoverTracker();
    /**
     * Reused two-element buffer for point mapping, overwritten on every sampling event.
     */
    public final float[] coordinateSrc = new float[2];
    /**
     * Tool restored on finger lift and used as the viewport's delegate on multi-touch; when null,
     * the pipette is used as the delegate and lifting only refreshes the UI.
     */
    public Tool previousTool = null;

    @Override
    public final void reset2() {
        // Starts each use from the current brush colour, so the preview shows it before any pixel
        // is sampled.
        this.color = AppSettings.getBrushColor();
        resetTargetPosition();
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    public final String getName() {
        return "pipette";
    }


    @Override
    public final View createView(int orientation, Context context) {
        // Builds a regulator ranging from 1 px to 60 dp, wired to BrushSizeSetting instances, a
        // FrameRenderer preview and an ActionAdapter applier, all sharing this tool's DrawCore.
        RegulatorView regulatorViewCreate = new RegulatorView(context);
        FrameRenderer frameRenderer = new FrameRenderer(drawCore);
        regulatorViewCreate.setMinValue(1);
        regulatorViewCreate.setMaxValue(Utils.dp(60));
        regulatorViewCreate.setToolResId(R.drawable.menu_brush);
        regulatorViewCreate.setHint(context.getString(R.string.diameter));
        // Getter, saver and pixel-mode logo each receive their own BrushSizeSetting
        // instance.
        regulatorViewCreate.setGetter(new BrushSizeSetting(this));
        BrushSizeSetting brushSizeProfileSetting = new BrushSizeSetting(this);
        regulatorViewCreate.setSaver(brushSizeProfileSetting);
        regulatorViewCreate.setPreviewDrawer(frameRenderer);
        ActionAdapter listener2 = new ActionAdapter(drawCore);
        regulatorViewCreate.setApplier(listener2);

        regulatorViewCreate.setPixelModeLogoEnabled(new BrushSizeSetting(this));
        regulatorViewCreate.setMinimumWidth(Utils.dp(280));
        // Orientation 2 gets a vertical layout, a 54 dp instead of 44 dp minimum height and 23 dp
        // instead of 4 dp vertical padding.
        int i = 44;
        if (orientation == 2) {
            i = 54;
        }
        int dpScaled = Utils.dp(i);
        regulatorViewCreate.setMinimumHeight(dpScaled);
        LinearLayout linearLayout = new LinearLayout(context);
        int value = orientation == 2 ? 1 : 0;
        linearLayout.setOrientation(value);
        float weight = 1.0f;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 lets the regulator take the space
        // left beside the fixed 15 by 4 dp spacer view.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2, weight);
        linearLayout.addView(regulatorViewCreate, lp);
        View view = new View(context);
        linearLayout.addView(view, new LinearLayout.LayoutParams(Utils.dp(15), Utils.dp(4)));
        if (orientation == 2) {
            linearLayout.setPadding(Utils.dp(8), Utils.dp(23), Utils.dp(8), Utils.dp(23));
        } else {
            linearLayout.setPadding(Utils.dp(8), Utils.dp(4), Utils.dp(8), Utils.dp(4));
        }
        linearLayout.setMinimumWidth(Utils.dp(310));
        return linearLayout;
    }

    public static float defaultIconSize() {
        return Utils.dp(20);
    }

    public HintBubble hintPanel = null;
    /**
     * Preview panel size in pixels, computed once from dp values at construction.
     */
    public final float previewWidth = Utils.dp(110);
    public final float previewHeight = Utils.dp(35);
    public final float cornerRadius = OverlayRenderer.cornerRadius();
    /**
     * Reused rectangle for the panel, rebuilt on every drawPreview.
     */
    public final RectF bounds = new RectF();

    @Override
    public final void bindView(View view, DrawCore drawCore) {
        MenuUtils.addMenuToView(this, view);
    }

    @Override
    public final boolean isActive() {
        // Counts as active when selected directly or when the viewport tool is selected and
        // delegating back to this tool.
        DrawCore active = this.drawCore;
        if (active == null) {
            return false;
        }
        Tool tool = active.activeInstrument;
        if (tool == this) return true;
        PanScaleTool panTool = active.viewport;
        return tool == panTool && panTool != null && panTool.delegateTool == this;
    }

    @Override
    public final Tool copy() {
        return previousTool;
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return new ClickAction(this, 18);
    }

    @Override
    public final View.OnLongClickListener getLongClickListener() {
        return null;
    }

    @Override
    public final void attachTo(View view) {
    }

    @Override
    public final void drawForeground(Canvas canvas) {
    }

    @Override
    public final boolean onTouchDown(MotionEvent motionEvent) {
        final float[] point = coordinateSrc;
        int pointerCount = motionEvent.getPointerCount();
        final DrawCore dc = drawCore;
        // A second pointer turns the gesture into a pan: the viewport becomes the instrument and
        // receives this event, remembering which tool it delegates to.
        if (pointerCount > 1) {
            Tool tool;
            if (previousTool != null) {
                tool = previousTool;
                dc.viewport.delegateTool = tool;
            } else {
                tool = dc.pipetteTool;
                dc.viewport.delegateTool = tool;
            }
            dc.setInstrument(dc.viewport);
            dc.viewport.onTouchDown(motionEvent);
            return true;
        } else {
            // Input rejected by Utils.isDrawingInput also goes to the viewport, with the pipette
            // as its delegate.
            final boolean touchAccepted = Utils.isDrawingInput(motionEvent);
            if (!touchAccepted) {
                dc.setInstrument(dc.viewport);
                dc.viewport.onTouchDown(motionEvent);
                dc.viewport.delegateTool = dc.pipetteTool;
                return true;
            } else {
                // The cursor tracker sees every sampling event, so the crosshair in drawOverlay
                // follows it.
                cursor.onMotionEvent(motionEvent);
                // Hover exit (10), finger up (1) or extra pointers send the preview back to its
                // resting corner.
                if (motionEvent.getAction() == 10 || motionEvent.getAction() == 1 || motionEvent.getPointerCount() > 1) {
                    resetTargetPosition();
                } else {
                    // keep the preview above the finger, or below it near the top edge
                    float f = motionEvent.getX();
                    float f4 = previewWidth / 2.0F;
                    targetPosition.x = f - f4;
                    float stuff = previewHeight;
                    targetPosition.y = motionEvent.getY() - stuff;
                    float y = motionEvent.getY();
                    stuff = Utils.dp(100);
                    // At 1 px per dp, a touch at (200, 60) gives x = 200 - 55 = 145 and y = 60 -
                    // 35 + 50 = 75, below the finger; a touch at (200, 300) gives y = 300 - 35 -
                    // 50 = 215.
                    if (y < stuff) {
                        float f8 = Utils.dp(50);
                        targetPosition.y += f8;
                    } else {
                        float f10 = Utils.dp(50);
                        targetPosition.y -= f10;
                    }
                }
                try {
                    point[0] = motionEvent.getX();
                    point[1] = motionEvent.getY();
                    // The matrix is refreshed before its inverse is used, so view coordinates map
                    // to page pixels under the current viewport.
                    dc.viewport.updateMatrix();
                    dc.viewport.inverseMatrix.mapPoints(point);
                    float xx = point[0];
                    float yy = point[1];
                    // Points off the page, such as x = -3 or x equal to the page width, fail this
                    // test and keep the previous colour.
                    boolean isInsideBounds = (xx >= 0.0F) && (yy >= 0.0F) && (xx < dc.project.getCurrentPage().getWidth()) && (yy < dc.project.getCurrentPage().getHeight());
                    int action = motionEvent.getAction();
                    // Samples only on down (0) and move (2); the cast truncates to the pixel that
                    // contains the point.
                    if ((action == 0 || action == 2) && isInsideBounds) {
                        color = dc.project.getCurrentPage().getActiveLayer().getTiles().getPixelAt((int) xx, (int) yy);
                    }

                    action = motionEvent.getAction();
                    // Lifting commits the colour to the brush and switches back to the previous
                    // tool, or only refreshes the UI when there is none.
                    if (action == 1) {
                        AppSettings.setBrushColor(color);
                        if (previousTool != null) {
                            dc.setInstrument(previousTool);
                        } else {
                            dc.refreshUi();
                        }
                    }

                    dc.invalidateView();
                    return true;

                } catch (Exception e) {
                    Logger.error(e);
                } catch (OutOfMemoryError ee) {
                    Logger.error(ee);
                }
                return true;
            }
        }
    }

    @Override
    public final void drawPreview(Canvas canvas) {
        int selectedColor = color;
        // An unset position jumps straight to the target instead of animating in from an undefined
        // place.
        if (currentPosition.isUnset()) {
            currentPosition.x = targetPosition.x;
            currentPosition.y = targetPosition.y;
        }
        boolean newFrame = true;
        boolean atTarget = currentPosition.isSameAs(targetPosition);
        if (!atTarget) {
            // Elapsed time since the last animated frame, clamped to 0..50 ms; the first frame of
            // a move counts as 0 ms, so the panel moves from the next redraw on.
            long frameTimestamp = SystemClock.uptimeMillis();
            long lastFrameStamp = lastFrameTime;
            long frameTime = 0;
            long temp = frameTimestamp - lastFrameStamp;
            long clamped = Math.max(0L, temp);
            if (lastFrameStamp == 0) {
                clamped = 0L;
            }
            frameTime = Math.min(50L, clamped);
            lastFrameTime = frameTimestamp;
            // Within 5 dp the panel snaps to the target and clears lastFrameTime, so the next move
            // again starts with a zero-length frame.
            boolean farFromTarget = targetPosition.distanceTo(currentPosition) > Utils.dp(5);
            if (farFromTarget) {
                // ease the preview towards the target position
                double halfLife = frameTime;
                // Blend is 1 - 0.8^(0.12 * ms), tying the step to elapsed time rather than frame
                // rate: 16 ms gives about 0.35, the 50 ms cap about 0.74, and 0 ms gives 0.
                double rate = 0.12;
                double spring = halfLife * rate;
                rate = Math.pow(0.8, spring);
                float blend = 1.0F - (float) rate;
                currentPosition.x = MenuUtils.mapValue(targetPosition.x, currentPosition.x, blend, currentPosition.x);
                currentPosition.y = MenuUtils.mapValue(targetPosition.y, currentPosition.y, blend, currentPosition.y);
                // Requesting another frame while still far away keeps the animation running until
                // the snap branch is reached.
                drawCore.view.invalidate();
            } else {
                currentPosition.x = targetPosition.x;
                currentPosition.y = targetPosition.y;
                lastFrameTime = 0;
            }
        }

        bounds.set(currentPosition.x, currentPosition.y,
                previewWidth + currentPosition.x,
                currentPosition.y + previewHeight);
        // Debug mode draws the bounds before keepInside shifts them into the view.
        if (AppSettings.isDebug()) {
            p.setColor(Color.argb(100, 0xFF, 0, 0));
            canvas.drawRect(bounds, p);
        }
        Utils.keepInside(bounds, drawCore.view);
        p.setAntiAlias(newFrame);
        p.setColor(MainMenuDialog.scrimColor);
        Paint.Style fill = Paint.Style.FILL;
        p.setStyle(fill);
        // The square shape setting gives square corners, otherwise the shared overlay radius
        // rounds them; fill and outline follow the same rule.
        if (AppSettings.isSquareShape()) {
            canvas.drawRect(bounds, p);
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, p);
        }
        p.setColor(Color.argb('F', 0xFF, 0xFF, 0xFF));
        Paint.Style strokeStyle = Paint.Style.STROKE;
        p.setStyle(strokeStyle);
        float width = Utils.dp(1);
        p.setStrokeWidth(width);
        if (AppSettings.isSquareShape()) {
            canvas.drawRect(bounds, p);
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, p);
        }

        float glyphSize = Utils.dp(0x14);
        float opacity = previewHeight;
        float sampleX = Utils.dp(0x14);
        // Inset that centres the 20 dp swatch vertically: at 1 px per dp, (35 - 20) / 2 = 7.5; it
        // also sets the swatch's left gap and the text's right margin.
        sampleX = (opacity - sampleX) / 2.0F;
        p.setAlpha(0xFF);
        p.setStyle(fill);
        p.setColor(selectedColor);
        float originX;
        float centerY;
        // Swatch shape follows the shape setting: triangle path, circle, or diamond for the square
        // setting; when none of them is set, no swatch is drawn.
        if (AppSettings.isTriangleShape()) {
            float left = bounds.left;
            originX = left + sampleX;
            float glyphhalf = glyphSize / 2.0F;
            float centerX = originX + glyphhalf;
            float top = bounds.top;
            float glyphcenterY = top + sampleX + glyphhalf;
            Path trianglePath = Utils.shapePath(centerX, glyphcenterY, glyphhalf);
            canvas.drawPath(trianglePath, p);
        } else if (AppSettings.isCircleShape()) {
            originX = bounds.left + sampleX;
            centerY = glyphSize / 2.0F;
            float centerX = originX + centerY;
            float top = bounds.top;
            float posY = top + sampleX + centerY;
            canvas.drawCircle(centerX, posY, centerY, p);
        } else if (AppSettings.isSquareShape()) {
            float left = bounds.left;
            originX = left + sampleX;
            float glyphhalf = glyphSize / 2.0F;
            float centerX = originX + glyphhalf;
            float top = bounds.top;
            float glyphcenterY = top + sampleX + glyphhalf;
            Path diamondPath = Utils.createDiamondPath(centerX, glyphcenterY, glyphhalf);
            canvas.drawPath(diamondPath, p);
        }
        // Outlines the same shape again with a 1 dp stroke over the fill.
        float strokePx = Utils.dp(1);
        p.setStrokeWidth(strokePx);
        p.setColor(Color.argb('F', 0xFF, 0xFF, 0xFF));
        p.setStyle(strokeStyle);
        if (AppSettings.isTriangleShape()) {
            float left = bounds.left;
            originX = left + sampleX;
            float glyphhalf = glyphSize / 2.0F;
            float centerX = originX + glyphhalf;
            float top = bounds.top;
            float glyphcenterY = top + sampleX + glyphhalf;
            Path trianglePath = Utils.shapePath(centerX, glyphcenterY, glyphhalf);
            canvas.drawPath(trianglePath, p);
        } else if (AppSettings.isCircleShape()) {
            float left = bounds.left;
            originX = left + sampleX;
            float glyphhalf = glyphSize / 2.0F;
            float centerX = originX + glyphhalf;
            float top = bounds.top;
            float glyphcenterY = top + sampleX + glyphhalf;
            canvas.drawCircle(centerX, glyphcenterY, glyphhalf, p);
        } else if (AppSettings.isSquareShape()) {
            originX = bounds.left + sampleX;
            centerY = glyphSize / 2.0F;
            float centerX = originX + centerY;
            float top = bounds.top;
            float posY = top + sampleX + centerY;
            Path diamondPath = Utils.createDiamondPath(centerX, posY, centerY);
            canvas.drawPath(diamondPath, p);
        }

        float textSize = Utils.sp(0xF);
        // Masking drops alpha so only RGB shows, for example 0x80FF8800 becomes "#FF8800".
        String hexColor = String.format("#%06X", Integer.valueOf(0xFFFFFF & selectedColor));
        p.setTextSize(textSize);
        p.setAntiAlias(newFrame);
        p.setColor(Color.WHITE);
        p.setStyle(fill);
        float textSize2 = p.measureText(hexColor);
        float textSCale = p.getTextSize();
        // Text is right-aligned at the inset; its baseline sits 0.8 text sizes below the top of a
        // text-high band centred vertically in the panel.
        float textX = bounds.right - sampleX - textSize2;
        float bound = 0.8F * textSCale + bounds.top;
        float centTextVert = bounds.height() - textSCale;
        centTextVert /= 2.0F;
        float textY = centTextVert + bound;
        canvas.drawText(hexColor, textX, textY, p);
        // The hint bubble appears only when the pipette itself is the instrument, not while the
        // viewport delegates to it, and is created once on first need.
        boolean value = drawCore.activeInstrument == this;
        if (value) {
            HintBubble panel = hintPanel;
            if (panel == null) {
                String title = drawCore.activity.getString(R.string.hint_pipette);
                hintPanel = panel = new HintBubble(drawCore, title, "PIPETTE");
            }
            panel.draw(canvas);
        }
    }

    @Override
    public final void drawOverlay(Canvas canvas) {
        final float screenX = cursor.x;
        final float screenY = cursor.y;
        // The crosshair is drawn only while the tracker reports a recent hover.
        boolean recentlyHovered = cursor.isRecentlyHovered();
        Paint crosshairPaint = cursor.paint;
        if (recentlyHovered) {
            float cursorSize = Utils.dp(20);
            float halfCursor = cursorSize / 2.0F;

            float x0 = screenX - halfCursor;
            float y0 = screenY;
            float x1 = screenX + halfCursor;
            float y1 = screenY;

            // Each arm is drawn twice: a 3 px stroke, then a 1 px stroke in a second colour
            // shortened by 1 px at each end, so the thick line frames the thin one.
            crosshairPaint.setStyle(Paint.Style.STROKE);
            float stroke = 3.0F;
            crosshairPaint.setStrokeWidth(stroke);
            crosshairPaint.setColor(-16777216);

            canvas.drawLine(x0, y0, x1, y1, crosshairPaint);
            x0 = screenX;
            y0 = screenY - halfCursor;
            x1 = screenX;
            y1 = screenY + halfCursor;

            canvas.drawLine(x0, y0, x1, y1, crosshairPaint);
            float strokeSize = 1.0F;
            crosshairPaint.setStrokeWidth(strokeSize);
            crosshairPaint.setColor(-1);

            x0 = screenX - halfCursor + 1.0F;
            y0 = screenY;
            x1 = screenX + halfCursor - 1.0F;
            y1 = screenY;
            canvas.drawLine(x0, y0, x1, y1, crosshairPaint);

            x0 = screenX;
            y0 = screenY - halfCursor + 1.0F;
            x1 = screenX;
            y1 = screenY + halfCursor - 1.0F;

            canvas.drawLine(x0, y0, x1, y1, crosshairPaint);
        }
    }

    @Override
    public final int getOrder() {
        return R.drawable.menu_pipette;
    }

    @Override
    public final String getDescription() {
        String result = drawCore.activity.getString(R.string.instrumentPipette);
        return result;
    }

    @Override
    public final Integer getIcon(boolean selected) {
        return MenuUtils.getMenuIconTint(selected);
    }

    @Override
    public final boolean onKey(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public final List getItems() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Moves the current position, not the target, to the horizontal centre of the page width and 5
     * dp from the top, so later frames animate from there.
     */
    public final void centerPosition() {
        float x = drawCore.project.getCurrentPage().getWidth();
        x -= previewWidth;
        float initialOffsetX = x / 2.0F;
        currentPosition.x = initialOffsetX;
        float initialOffsetY = Utils.dp(5);
        currentPosition.y = initialOffsetY;
    }

    public final void resetTargetPosition() {
        // The resting corner is 5 dp from the top left, moved 42 dp lower while
        // viewport.isTransformed() is true.
        float offsetX = Utils.dp(5);
        targetPosition.x = offsetX;
        float offsetY = Utils.dp(5);
        targetPosition.y = offsetY;
        boolean transformed = drawCore.viewport.isTransformed();
        if (transformed) {
            int dp = Utils.dp(42);
            float dpFloat = dp;
            float newY = targetPosition.y + dpFloat;
            targetPosition.y = newY;
        }
    }

    @Override
    public final boolean onTouchMove(MotionEvent motionEvent) {
        // Move events go only to the hint bubble; without one they are reported as not handled.
        HintBubble panel = hintPanel;
        if (panel == null) return false;
        boolean touched = panel.onTouch(motionEvent);
        return touched;
    }

    @Override
    public final void release() {
        // Sends the preview back to its resting corner and starts collapsing the hint bubble.
        this.resetTargetPosition();
        HintBubble panel = hintPanel;
        if (panel != null) {
            DrawCore owner = panel.host;
            // Starts collapsing the hint only if it is not already collapsed, and redraws only
            // when the hint has an owner.
            if (panel.animProgress != -1.0F) {
                panel.animTarget = -1.0F;
                if (owner != null) {
                    Utils.performHaptic(owner.view);
                    owner.invalidateView();
                }
            }
        }
    }

    /**
     * Uptime of the previous animated frame; 0 means no frame yet in the current move.
     */
    public long lastFrameTime = 0L;
    /**
     * Animated panel position and the position it eases towards; the target follows touches in
     * view coordinates.
     */
    public final TouchPoint currentPosition = new TouchPoint();
    public final TouchPoint targetPosition = new TouchPoint();

    public PipetteTool(DrawCore drawCore) {
        this.drawCore = drawCore;
    }
}
