/*
 * Runnable with two jobs chosen by caseId. Code 0 runs a flood fill for a FillTool on whichever
 * thread runs this task. Other codes push a speedpaint progress percentage into the activity's
 * slider. The fill goes through these stages: optional merge of visible layers, flood fill,
 * optional expand and blur, write into the tile cache with a history step. tool.running is checked
 * between stages, so clearing it stops the work at the next check. The finally block always frees
 * temporary bitmaps, clears tool.fillThread and posts PipetteOrFillTask code 1 back to the
 * editor's handler.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.GenerateSpeedpaintActivity;

import java.io.File;
import java.util.ArrayList;

public final class SpeedpaintTask implements Runnable {
    /**
     * color is the fill colour, and x, y are the seed point in layer pixels.
     */
    static void doFillAsync(FillTool tool, int x, int y, int color)
    {
        // This stays false unless the all-layers setting is on and more than one layer is both
        // visible and not deleted.
        boolean is_merging = false;
        TiledBitmap bitmap = null;
        TiledBitmap copy = null;
        // объединённая копия слоёв, если она создавалась (только её и можно освобождать)
        TiledBitmap merged = null;
        try {
            TimingLog.logStarted("doFillAsync");
            // Other code can set running to false to cancel. Each stage tests it and returns, and
            // the finally block still cleans up.
            tool.running.set(true);

            // параметры заливки
            int tolerance = (Integer) AppSettings.get(AppSettings.getToleranceKey());
            PanScaleTool vp = tool.editor.viewport;
            // Pixel-art mode reads its own expand setting. A null viewport falls back to the
            // normal one.
            boolean after_fill_expand = vp != null && vp.isPixelArtMode() ?
                AppSettings.isPixelArtFillExpanded() : AppSettings.isFillExpanded();
            // объединяем слои, только если включена настройка и видимых слоёв больше одного
            if(AppSettings.isFillAllLayersEnabled()) {
                int visible_layers = 0;
                for(Layer layer : tool.editor.project.getCurrentPage().layers) {
                    if(!layer.deleted && layer.visible)
                        visible_layers++;
                }
                is_merging = visible_layers > 1;
            }

            Logger.log("Filling from (" + x + " ; " + y + ")");

            // Основная заливка.
            MorphologyFilter morph = new MorphologyFilter();
            // Without merging, the fill reads the active layer's own tiles. merged stays null, so
            // the finally block never recycles them.
            copy = tool.editor.project.getCurrentPage().getActiveLayer().getTiles();
            if(is_merging)
            {
                tool.progressDialog.setMessageRes(R.string.merging_layers_);
                // The merged copy has the active layer's size, and every visible layer is drawn at
                // 0,0 on top of it.
                copy = new TiledBitmap(copy.width, copy.height);
                merged = copy;
                CanvasDrawer copy_canvas = new CanvasDrawer(copy);
                ArrayList<Layer> layers = tool.editor.project.getCurrentPage().layers;
                Paint paint = new Paint();
                // Filtering, anti-aliasing and dithering are turned off, so merged colours stay
                // exact for the tolerance comparison.
                paint.setFilterBitmap(false);
                paint.setAntiAlias(false);
                paint.setDither(false);
                for(Layer layer : layers) {
                    if(!tool.running.get())
                        return;
                    if(layer.deleted || !layer.visible)
                        continue;
                    if(layer.getTiles() == null)
                        continue;
                    // Each layer is drawn with its own opacity, so the fill sees roughly what the
                    // screen shows.
                    paint.setAlpha(Utils.opacityToAlpha(layer.opacity));
                    // Each exported layer bitmap is recycled right after drawing, even when
                    // drawing throws, so only one extra layer bitmap exists at a time.
                    Bitmap layerBitmap = layer.getTiles().exportBitmap(null);
                    try {
                        copy_canvas.drawBitmapNew(layerBitmap, 0, 0, paint);
                    } finally {
                        if (layerBitmap != null && !layerBitmap.isRecycled()) {
                            layerBitmap.recycle();
                        }
                    }
                }
            }

            // Собственно заливка.
            // NOTE: изменённую область расширяем на 1 пиксель
            if(!tool.running.get())
                return;
            tool.progressDialog.setMessageRes(R.string.filling_region_);
            // The fill works on copy. The result is a separate bitmap whose content bounds give
            // the changed area.
            bitmap = morph.floodFillRegion(copy, x, y, tolerance, tool.running);
            Rect dirtyRect = bitmap.getContentBounds();
            // Negative inset grows the rectangle by one pixel on each side; bounds (10,10,20,20)
            // become (9,9,21,21).
            dirtyRect.inset(-1, -1);

            // Расширение заливки
            if(after_fill_expand) {
                if(!tool.running.get()) {
                    return;
                }
                tool.progressDialog.setMessageRes(R.string.expanding_region_);
                MorphologyFilter expand = new MorphologyFilter(new int[]{
                    1, 1, 1,
                    1, 1, 1,
                    1, 1, 1
                }, 4);
                // The area grows by another pixel before expansion, for example (9,9,21,21) to
                // (8,8,22,22), so the expanded pixels fall inside the region that is processed and
                // applied.
                dirtyRect.inset(-1, -1);
                TiledBitmap bmp_expand = morph.applyMorphology(bitmap, expand, 1, dirtyRect, tool.running);
                // The old bitmap is recycled only if applyMorphology returned a new object.
                // Recycling the returned one would destroy the result.
                if (bitmap != bmp_expand) {
                    if (!bitmap.recycled)
                        bitmap.recycle();
                }
                bitmap = bmp_expand;

                // Сглаживание
                if(!tool.running.get()) {
                    return;
                }
                tool.progressDialog.setMessageRes(R.string.blurring_region_);
                MorphologyFilter blur = new MorphologyFilter(new int[]{
                    0, 1, 0,
                    1, 7, 1,
                    0, 1, 0
                }, 4);
                TiledBitmap bmp_blurred = morph.applyMorphology(bitmap, blur, 3, dirtyRect, tool.running);
                if(bitmap != null && bitmap != bmp_blurred)
                    if(!bitmap.recycled)
                        bitmap.recycle();
                bitmap = bmp_blurred;
            }

            // Применение результата
            if(!tool.running.get())
                return;
            tool.progressDialog.setMessageRes(R.string.applying_);
            // Recording brackets fillRect, so the tile cache can snapshot exactly what this fill
            // changed for the history step.
            tool.editor.tileCache.startRecording();
            tool.editor.tileCache.fillRect(dirtyRect, bitmap, color);
            tool.editor.tileCache.stopRecording();
            Page page = tool.editor.project.getCurrentPage();
            Bitmap tileChanges = tool.editor.tileCache.makeSnapshot();
            // The snapshot and the cache's dirty rectangle become one undo step, and then the
            // snapshots are cleared for the next edit.
            page.addHistoryStep(tileChanges, tool.editor.tileCache.dirtyRect, tool.editor.statusText);
            tool.editor.tileCache.clearSnapshots();
            tool.editor.project.onEditFinished(true);
        } catch (Exception e) {
            Logger.error(e);
        } finally
        {
            // The finally block runs after early cancel returns too. The recycled flags stop a
            // bitmap from being freed twice.
            if(bitmap != null && !bitmap.recycled)
                bitmap.recycle();
            if(merged != null && !merged.recycled)
                merged.recycle();
            // Clearing fillThread marks the fill as finished. The follow-up task runs on the
            // handler's thread, not on this one.
            tool.fillThread = null;
            if (tool.editor != null)
                tool.editor.handler.post(new PipetteOrFillTask(tool, 1));
        }

    }

    public final int caseId;
    public final Object genActivity;
    /**
     * Meaning depends on caseId. For a fill, x and y are the seed and value is the colour. For
     * progress, x is the current step, y the first step and value the total.
     */
    public final int x, y, value;

    public SpeedpaintTask(Object obj, int x, int y, int value, int caseId) { this.caseId = caseId; this.genActivity = obj; this.x = x; this.y = y; this.value = value; }

    @Override
    public final void run() {
        switch (caseId) {
            case 0: {
            	FillTool tool = (FillTool) genActivity;

            	doFillAsync(tool, x, y, value);
                break;
            } default: {
            	GenerateSpeedpaintActivity genActivity = (GenerateSpeedpaintActivity) this.genActivity;

                int current = this.x;
                int first = this.y;
                int total = this.value;

                File outFile = GenerateSpeedpaintActivity.pendingExportFile;

                // A total of zero or less skips the update, which avoids division by zero. For
                // example, current 30, first 10 and total 40 give (30-10)*100/40 = 50.
                if (total > 0)
                    genActivity.progressSlider.setProgress((current - first) * 100 / total);
                break;
            	}
            }
        }
    }
