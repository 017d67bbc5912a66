/*
 * Draws a zoom overlay over the canvas and handles touches on it. The overlay has a
 * zoom-percentage chip (textBounds) and a separate icon button (labelBounds), both shown only
 * while the viewport is transformed or a chip press is in progress, plus optional proportional
 * scrollbars. Mouse-wheel scrolling changes the viewport directly in onTouchDown. For chip and
 * button presses, onTouchDown only records state: press time, the starting viewport values, the
 * animation target and the long-press flags. drawForeground then moves the fit-to-screen animation
 * one step per frame and invalidates the view again until the progress reaches its target.
 * getItems reports the same two rectangles that drawForeground paints.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Отображает и позволяет масштабировать процент увеличения/уменьшения изображения.
 */
public final class ScalePercentProvider implements Tool {

    /**
     * Every viewport change this tool makes goes to host.viewport; the tool itself keeps only
     * press and animation bookkeeping.
     */
    public final DrawCore host;

    /**
     * getItems reuses this list, clearing it on each call instead of allocating a new one.
     */
    public final ArrayList entries = new ArrayList<>();

    // Время начала нажатия для анимации переключения размеров
    public long pressStartTime = 0L;

    // Начальное значение увеличения перед анимацией
    public float startScale = 1.0F, startOffsetX = 0.0F, startOffsetY = 0.0F, startPivotY = 0.0F;

    // Параметры анимации
    public float animProgress = 0.0F, animTarget = 0.0F; public long lastFrameTime = 0L;

    // Состояние долгого нажатия на кнопку рядом с процентами
    public boolean longPressActive = false, longPressHandled = false;

    // Обработчик задержки долгого нажатия 
    public final TaskRunnable longPressRunnable = new TaskRunnable(this, 2);

    public ScalePercentProvider(DrawCore host) {
        this.host = host;
    }

    @Override
    public final String getName() {
        return "scalePercentProvider";
    }

    @Override
    public final String getDescription() {
        return "scalePercentProvider";
    }

    @Override
    public final View createView(int scale, Context context) {
        return null;
    }

    @Override
    public final Integer getIcon(boolean dialog) {
        return MenuUtils.getMenuIconTint(dialog);
    }

    @Override
    public final boolean isSelectable() {
        return false;
    }
    
    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final void attachTo(View d) {

    }

    @Override
    public final View.OnClickListener getClickListener() {
        return null;
    }

    @Override
    public final View.OnLongClickListener getLongClickListener() {
        return null;
    }

    @Override
    public final Tool copy() {
        return null;
    }

    @Override
    public final boolean onTouchDown(MotionEvent e) {
        // The masked action drops the pointer-index bits, so the comparisons below hold for
        // multi-touch events too.
        int action = Utils.getActionMasked(e);
        DrawCore editor = host;

        // Масштабирование колесом мыши относительно указателя
        if ((Build.VERSION.SDK_INT >= 14) && (action == MotionEvent.ACTION_SCROLL)) {
            float vscroll = BitmapCompat.getVerticalScroll(e);
            float focusX = e.getX();
            float focusY = e.getY();
            
            // Each axis is mapped through the inverse matrix separately, with the other coordinate
            // set to 0, to get the image-space x of focusX and y of focusY. updateMatrix runs
            // before each mapping so the inverse reflects the current scale and offsets.
            PanScaleTool project = editor.viewport;
            project.touchPoint[0] = focusX;
            project.touchPoint[1] = 0.0F;
            project.updateMatrix();
            project.inverseMatrix.mapPoints(project.touchPoint);
            float pivotX = project.touchPoint[0];
    
            project = editor.viewport;
            project.touchPoint[0] = 0.0F;
            project.touchPoint[1] = focusY;
            project.updateMatrix();
            project.inverseMatrix.mapPoints(project.touchPoint);
            float pivotY = project.touchPoint[1];
    
            project = editor.viewport;
            // One wheel step changes the scale by 10 percent: a vscroll of 1 gives scale × 1.1 and
            // a vscroll of -1 gives × 0.9. clampScale then keeps the result in bounds.
            project.scale *= (1.0F + vscroll * 0.1F);
            project.clampScale();
            // The offsets are chosen so the image point under the pointer stays under it (focus =
            // pivot * scale + offset). For example, focusX 500, pivotX 200 and a new scale of 2
            // give offsetX 100.
            editor.viewport.offsetX = (focusX - pivotX * editor.viewport.scale);
            editor.viewport.offsetY = (focusY - pivotY * editor.viewport.scale);
            editor.viewport.clampOffset();
            // There is no return here. A scroll event goes on through the checks below, matches
            // none of them and ends with return false.
            editor.invalidateView();
        }

        // Переключение отображения
        if (action == MotionEvent.ACTION_DOWN) {
            // progressActive is false only when no chip press is pending and the viewport is
            // untransformed. In that case the chips are not drawn, so a touch on their empty area
            // passes through.
            boolean progressActive = true;
            if (pressStartTime == 0L) {
                PanScaleTool project = editor.viewport;
                if (!project.isTransformed()) {
                    progressActive = false;
                }
            }

            // The button is hit-tested first, with 8 dp of slop. The runnable is posted for the
            // system long-press timeout, and the up or cancel branch below decides whether the
            // press counts as a tap.
            if ((e.getPointerCount() == 1) && progressActive) {
                RectF hitRect = editor.viewport.hitRect;
                hitRect.set(editor.viewport.labelBounds);
                hitRect.inset(-Utils.dp(8), -Utils.dp(8));
                if (hitRect.contains(e.getX(), e.getY())) {
                    longPressActive = true;
                    longPressHandled = false;
                    editor.view.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    editor.invalidateView();
                    return true;
                }
            }

            // A chip press saves the current viewport for drawForeground to interpolate from.
            // startOffsetX takes the rotation value, startOffsetY the x offset and startPivotY the
            // y offset. animTarget 1 starts the fit animation, and clearing lastFrameTime makes
            // the first frame take no step.
            if ((e.getPointerCount() == 1) && progressActive) {
                RectF hitRect = editor.viewport.hitRect;
                hitRect.set(editor.viewport.textBounds);
                hitRect.inset(-Utils.dp(8), -Utils.dp(8));
                if (hitRect.contains(e.getX(), e.getY())) {
                    pressStartTime = System.currentTimeMillis();
                    animProgress = 0.0F; 
                    lastFrameTime = 0L;
                    PanScaleTool project = editor.viewport;
                    startScale = project.scale;
                    startOffsetX = project.rotationAnimator.value;
                    startOffsetY = project.offsetX;
                    startPivotY = project.offsetY;
                    animTarget = 1.0F;
                    Utils.performHaptic(editor.view);
                    editor.invalidateView();
                    return true;
                }
            }
            // A down outside both chips is not consumed, so other tools can handle it.
            return false;
        }

        // Moves are consumed while either press is in progress, so the canvas does not pan under
        // the finger.
        if ((action == MotionEvent.ACTION_MOVE) && ((pressStartTime != 0L) || longPressActive)) {
            return true;
        }

        if (((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) && longPressActive) {
            // longPressHandled is read before it is cleared. Only a plain up where it is still
            // false toggles the zoom option; a cancel never toggles it. Removing the callback
            // keeps the runnable from firing after release.
            boolean pixelMode = longPressHandled;
            longPressActive = false;
            longPressHandled = false;
            editor.view.removeCallbacks(longPressRunnable);
            if ((action == MotionEvent.ACTION_UP) && !pixelMode) {
                AppSettings.setZoomOptionEnabled(!AppSettings.isZoomOptionEnabled());
                Utils.performHaptic(editor.view);
            }
            editor.invalidateView();
        } else if (((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) && (pressStartTime != 0L)) {
            // This separates a hold from a tap. A press held over 200 ms sets the target back to
            // 0, so the view animates back to where it was. A shorter tap leaves the target at 1
            // and the image stays fitted. For example, release after 350 ms reverts the view;
            // release after 120 ms keeps the fit.
            if (System.currentTimeMillis() - pressStartTime > 200) {
                animTarget = 0.0F;
                Utils.performHaptic(editor.view);
            }
            // Clearing pressStartTime lets the next down start fresh. It also hides the chips if
            // the viewport is untransformed.
            pressStartTime = 0L;
            if (editor != null) {
                editor.invalidateView();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final boolean onTouchMove(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onKey(KeyEvent event) {
        return false;
    }

    @Override
    public final void drawOverlay(Canvas canvas) {
    }

    @Override
    public final void drawPreview(Canvas canvas) {
    }

    @Override
    public final void drawForeground(Canvas canvas) {
        // The animation runs only while progress differs from target. Each draw advances it one
        // step and invalidates the view, so drawing itself keeps the loop going.
        if ((animProgress != animTarget)) {
            try {
                // Интерполируем значение
                long now = SystemClock.uptimeMillis();
                // delta is held between 0 and 50 ms. The first frame after a reset gives 0, which
                // makes lerpFactor 0, so that frame only records the time. The 50 ms cap stops a
                // long stall from jumping the animation.
                long delta = (lastFrameTime == 0L) ? (0L) : (Math.min(50L, Math.max(0L, (now - lastFrameTime))));
                lastFrameTime = now;

                DrawCore target = host;
                float imageWidth = target.project.getCurrentPage().getWidth();
                float imageHeight = target.project.getCurrentPage().getHeight();
                float viewWidth = target.view.getWidth();
                float viewHeight = target.view.getHeight();

                // The fit scale is the smaller of the two ratios, limited to 0.15–200. For
                // example, a 1080×1920 view and a 2000×1000 image give 0.54, then targetOffX 0 and
                // targetOffY 690, which centres the image.
                float targetScale = Utils.clamp(Math.min((viewWidth / imageWidth), (viewHeight / imageHeight)), 0.15F, 200.0F);
                float targetOffX = viewWidth / 2.0F - imageWidth * targetScale / 2.0F;
                float targetOffY = viewHeight / 2.0F - imageHeight * targetScale / 2.0F;

                float speed = (animTarget == 1.0F) ? (0.2F) : (0.1F);
                // The step depends on elapsed time rather than frame count. At delta 16 the
                // exponent is 1.92: speed 0.2 closes about 35% of the remaining gap, and speed 0.1
                // about 18%. So the return to the saved view is slower than the fit.
                float lerpFactor = 1.0F - (float)Math.pow((double)(1.0F - speed), 0.12D * (double)delta);
                animProgress = (animProgress + (animTarget - animProgress) * lerpFactor);
                // Progress snaps to the target within 0.01 and lastFrameTime is cleared. This lets
                // the exact equality check below succeed and makes the next animation start with a
                // zero step.
                if (Math.abs((animProgress - animTarget)) <= 0.01F) {
                    animProgress = animTarget; lastFrameTime = 0L;
                }

                // Задаём значения
                target.viewport.scale = Utils.mapRange(animProgress, 0.0F, 1.0F, startScale, targetScale);
                // Rotation eases toward 0 through snapTo. At progress 0 every value equals its
                // saved start, so a held-then-released press restores the view from before the
                // press exactly.
                target.viewport.rotationAnimator.snapTo(Utils.mapRange(animProgress, 0.0F, 1.0F, startOffsetX, 0.0F));
                target.viewport.offsetX = Utils.mapRange(animProgress, 0.0F, 1.0F, startOffsetY, targetOffX);
                target.viewport.offsetY = Utils.mapRange(animProgress, 0.0F, 1.0F, startPivotY, targetOffY);

                // Завершение анимации
                if (animProgress == animTarget) {
                    // Pixel-art mode is re-evaluated when the animation finishes, and refreshUi
                    // runs only if that call returns true.
                    PanScaleTool project = target.viewport;
                    if (project.updatePixelArtMode()) {
                        target.refreshUi();
                    }
                }
                target.view.invalidate();
            } catch (Throwable e) {
                // Any failure sets the target to the current progress, which stops the loop
                // instead of retrying on every frame, and then logs the error.
                animTarget = animProgress; lastFrameTime = 0L;
                Logger.error(e);
            }
        }

        PanScaleTool project = host.viewport;
        // These flags darken each chip's background while it is pressed: activeMode for the
        // percentage chip, majorMode for the button.
        int activeMode = (pressStartTime != 0L) ? (1) : (0);
        int majorMode = longPressActive ? 1 : 0;

        // Отрисовка процентов при зумме
        if ((pressStartTime != 0L) || project.isTransformed()) {
            // Настройка
            Paint paint = project.strokePaint;
            paint.setAntiAlias(true);

            // Проценты справа
            String text = project.buildZoomLabel();
            Paint textPaint2 = project.textPaint;

            float textWidth = textPaint2.measureText(text);
            float size = Utils.sp(MainMenuDialog.mediumTextSize);
            float height = project.textBounds.height();
            float radius = OverlayRenderer.cornerRadius();

            if (AppSettings.isDebug()) {
                // Контур
                paint.setColor(Color.argb(100, 255, 0, 0));
                canvas.drawRect(project.textBounds, paint);
            }

            // Настройка
            paint.setColor(MainMenuDialog.scrimColor);
            if (activeMode != 0) paint.setColor(MainMenuDialog.darkScrimColor);
            paint.setStyle(Paint.Style.FILL);
            if (AppSettings.isSquareCorners()) {
                // Рисуем виджет
                canvas.drawRect(project.textBounds, paint);
            } else {
                canvas.drawRoundRect(project.textBounds, radius, radius, paint);
            }
            // A 1 dp white outline at alpha 70 is drawn over the fill, using the same shape as the
            // fill.
            paint.setColor(Color.argb(70, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Utils.dp(1));
            if (AppSettings.isSquareCorners()) {
                canvas.drawRect(project.textBounds, paint);
            } else {
                canvas.drawRoundRect(project.textBounds, radius, radius, paint);
            }

            // Рисуем иконку
            float iconSize = Utils.dp(19);
            // This padding centres the icon vertically. It is also the icon's left inset and the
            // text's right inset. For example, a 40 dp chip with a 19 dp icon gives 10.5 dp.
            float padding = (height - iconSize) / 2.0F;
            // Each icon is decoded on its own background thread the first time it is needed. A
            // non-null thread field prevents a second decode, and nothing is drawn until the
            // bitmap arrives. Pixel-art mode uses bitmapC (decoded with index 0); otherwise
            // bitmapA (index 1) is used.
            if (project.isPixelArtMode()) {
                // Загрузка иконки
                if ((project.bitmapC == null) && (project.threadC == null)) {
                    project.threadC = new Thread(new BitmapDecodeTask(project, iconSize, iconSize, 0));
                    project.threadC.start();
                }
                if (project.bitmapC != null) {
                    // Alpha is reset to 255 because the last colour set on this paint had alpha
                    // 70.
                    paint.setAlpha(255);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawBitmap(project.bitmapC, project.textBounds.left + padding, project.textBounds.top + padding, paint);
                }
            } else {
                // Загрузка иконки
                if ((project.bitmapA == null) && (project.threadA == null)) {
                    project.threadA = new Thread(new BitmapDecodeTask(project, iconSize, iconSize, 1));
                    project.threadA.start();
                }
                if (project.bitmapA != null) {
                    paint.setAlpha(255);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawBitmap(project.bitmapA, project.textBounds.left + padding, project.textBounds.top + padding, paint);
                }
            }

            // Рисуем текст справа
            textPaint2.setTextSize(size); textPaint2.setAntiAlias(true); textPaint2.setColor(Color.WHITE); textPaint2.setStyle(Paint.Style.FILL);
            float fontTop = textPaint2.getTextSize();
            float x = project.textBounds.right - padding - textWidth;
            // The baseline uses 0.8 of the text size as the ascent, plus half the leftover height.
            // For example, top 0, height 40 and size 20 give y = 16 + 10 = 26.
            float y = project.textBounds.top + 0.8F * fontTop + (project.textBounds.height() - fontTop) / 2.0F;
            canvas.drawText(text, x, y, textPaint2);

            // Настройка
            RectF shapeRect = project.labelBounds;
            float rectHeight = shapeRect.height();
            float radius2 = OverlayRenderer.cornerRadius();
            // The button uses the same fill and outline as the chip, and darkens while the long
            // press is active.
            paint.setColor(MainMenuDialog.scrimColor);
            if (majorMode != 0) paint.setColor(MainMenuDialog.darkScrimColor);
            paint.setStyle(Paint.Style.FILL);
            if (AppSettings.isSquareCorners()) {
                // Рисуем виджет
                canvas.drawRect(shapeRect, paint);
            } else {
                canvas.drawRoundRect(shapeRect, radius2, radius2, paint);
            }
            paint.setColor(Color.argb(70, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Utils.dp(1));
            if (AppSettings.isSquareCorners()) {
                canvas.drawRect(shapeRect, paint);
            } else {
                canvas.drawRoundRect(shapeRect, radius2, radius2, paint);
            }

            // Рисуем иконку
            float iconSize2 = Utils.dp(20);
            float labelPad = (rectHeight - iconSize2) / 2.0F;
            // Загрузка иконки
            if ((project.bitmapB == null) && (project.threadB == null)) {
                project.threadB = new Thread(new BitmapDecodeTask(project, iconSize2, iconSize2, 2));
                project.threadB.start();
            }
            if (project.bitmapB != null) {
                // The tint shows the zoom option's state: white when enabled, iconColor when
                // disabled. A tap on this button switches between the two.
                int iconColor = Color.WHITE;
                if (!AppSettings.isZoomOptionEnabled()) {
                    iconColor = MainMenuDialog.iconColor;
                }
                // The filter is rebuilt only when the tint colour changes. pendingState holds the
                // colour the cached filter was made with.
                if ((project.tintFilter == null) || (project.pendingState != iconColor)) {
                    project.pendingState = iconColor;
                    project.tintFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.FILL);
                paint.setColorFilter(project.tintFilter);
                canvas.drawBitmap(project.bitmapB, shapeRect.left + labelPad, shapeRect.top + labelPad, paint);
                // The filter is cleared because this paint is shared with the rest of the overlay
                // drawing.
                paint.setColorFilter(null);
            }
        }

        // Выведение белых линий видимой части изображения
        if ((Boolean) AppSettings.get(AppSettings.showCanvasScrollbarsSetting)) {
            // Nothing is drawn unless the editor, its view and its project are all present.
            DrawCore editor = project.toolHost;

            // Расчёт размера и положения линий
            RectF viewRect = project.unusedRectB;
            RectF imageRect = project.unusedRectC;
            RectF intersection = project.unusedRectD;
            if ((editor != null) && (editor.view != null) && (editor.project != null)) {
                // The view rectangle is in view pixels. The page rectangle is mapped through
                // imageMatrix into the same space.
                viewRect.set(0.0F, 0.0F, editor.view.getWidth(), editor.view.getHeight());
                Page bitmap = editor.project.getCurrentPage();
                imageRect.set(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight());
                project.updateMatrix();
                project.imageMatrix.mapRect(imageRect);
                // Each edge is placed in proportion to how far the image overhangs the view. For
                // example, with a view height of 1000 and the image mapped from -500 to 1500, top
                // = 0 + 1000 × 500 / 2000 = 250 and bottom = 1000 - 1000 × 500 / 2000 = 750.
                float gNegTop = imageRect.top - viewRect.top; intersection.top = viewRect.top - (viewRect.height() * gNegTop) / imageRect.height();
                float gNegBottom = imageRect.bottom - viewRect.bottom; intersection.bottom = viewRect.bottom - (viewRect.height() * gNegBottom) / imageRect.height();
                float gNegLeft = imageRect.left - viewRect.left; intersection.left = viewRect.left - (viewRect.width() * gNegLeft) / imageRect.width();
                float gNegRight = imageRect.right - viewRect.right; intersection.right = viewRect.right - (viewRect.width() * gNegRight) / imageRect.width();
                // This clips the result to the view. If the two rectangles do not overlap,
                // RectF.intersect leaves the rectangle unchanged.
                intersection.intersect(viewRect);
                // If the result equals the whole view, the image is not cut off on either axis and
                // no bars are drawn.
                if (!(intersection).equals(viewRect)) {
                    // Настройка линий
                    if (project.unassignedPaint == null) {
                        // The paints and sizes are created only once, the first time a bar is
                        // needed. A bar is 3 dp thick, inset 1 dp from the edge, with a 3 dp
                        // corner radius.
                        project.unassignedPaint = new Paint();
                        project.unassignedPaint.setAntiAlias(true);
                        project.unassignedPaint.setColor(Color.argb(140, 255, 255, 255));
                        project.unassignedPaint.setStyle(Paint.Style.FILL);

                        project.unassignedAltPaint = new Paint();
                        project.unassignedAltPaint.setAntiAlias(true);
                        project.unassignedAltPaint.setColor(Color.BLACK);
                        project.unassignedAltPaint.setStrokeWidth(0.7F);
                        project.unassignedAltPaint.setStyle(Paint.Style.STROKE);

                        // Размеры линий
                        project.unusedScalarX = Utils.dp(3); project.unusedScalarY = Utils.dp(1); project.unusedScalarZ = Utils.dp(3);
                    }
                    // Рисуем вертикальную линию
                    if (((viewRect.height() - intersection.height()) > Utils.dp(15))) {
                        // The vertical bar is drawn only when the visible span is more than 15 dp
                        // shorter than the view height. It sits at the right edge, from width - 4
                        // dp to width - 1 dp, and its rectangle is allocated once and reused.
                        project.unassignedBounds = ((project.unassignedBounds == null) ? ((project.unassignedBounds = new RectF())) : (project.unassignedBounds));
                        project.unassignedBounds.set((editor.view.getWidth() - project.unusedScalarY - project.unusedScalarX), intersection.top, (editor.view.getWidth() - project.unusedScalarY), intersection.bottom);
                        // A translucent white fill with a thin black outline keeps the bar visible
                        // on both light and dark images.
                        canvas.drawRoundRect(project.unassignedBounds, project.unusedScalarZ, project.unusedScalarZ, project.unassignedPaint);
                        canvas.drawRoundRect(project.unassignedBounds, project.unusedScalarZ, project.unusedScalarZ, project.unassignedAltPaint);
                    }
                    // Рисуем горизонтальную линию
                    if (((viewRect.width() - intersection.width()) > Utils.dp(15))) {
                        // The horizontal bar follows the same rule along the bottom edge, using
                        // the width difference.
                        project.unassignedArea = ((project.unassignedArea == null) ? ((project.unassignedArea = new RectF())) : (project.unassignedArea));
                        project.unassignedArea.set(intersection.left, (editor.view.getHeight() - project.unusedScalarY - project.unusedScalarX), intersection.right, (editor.view.getHeight() - project.unusedScalarY));
                        canvas.drawRoundRect(project.unassignedArea, project.unusedScalarZ, project.unusedScalarZ, project.unassignedPaint);
                        canvas.drawRoundRect(project.unassignedArea, project.unusedScalarZ, project.unusedScalarZ, project.unassignedAltPaint);
                    }
                }
            }
        }

        // Pixel-art mode is re-checked on every draw, whether or not an animation is running.
        project.updatePixelArtMode();
    }

    @Override
    public final List getItems() {
        // The list is cleared first, so an invisible overlay reports no rectangles.
        entries.clear();

        PanScaleTool project = host.viewport;

        // Добавляем отрисовку в список
        if (project != null && ((pressStartTime != 0L) || project.isTransformed())) {
            // Настраиваем текст процентов
            project.buildZoomLabel();
            entries.add(project.textBounds);
            entries.add(project.labelBounds);
        }

        // The same list object is returned on every call, so a caller that keeps it will see it
        // cleared and refilled on the next call.
        return entries;
    }

    @Override
    public final void reset2() {
    }

    @Override
    public final int getOrder() {
        // The launcher icon's resource id is used as this tool's order value.
        return R.mipmap.ic_launcher;
    }

    @Override
    public final void bindView(View view, DrawCore host) {
        MenuUtils.addMenuToView(this, view);
    }

    @Override
    public final void release() {
    }
}
