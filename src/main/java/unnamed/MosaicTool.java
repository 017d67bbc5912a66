/*
 * Fills a square grid on the active layer one cell at a time: each drag position snaps to a cell
 * whose size comes from the mosaic size setting, and the cell is filled with the layer colour
 * sampled at its centre. onTouchDown hands multi-touch and non-drawing input to the viewport tool.
 * Between down and up it records the fills in the editor's tile cache, and on up it commits a
 * history step; release commits any recording still open. downTracker, moveTracker and
 * renderThread track a background thread that is started on touch down when long press is enabled.
 * That reference is cleared once the pointer moves more than 10 dp or the gesture ends.
 * drawForeground outlines the cell under a hovering pointer, and createView builds the size slider
 * panel.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.util.Collections;
import java.util.List;

public final class MosaicTool implements Tool {
   /**
    * Created lazily by drawPreview the first time this tool draws while it is the active
    * instrument.
    */
   public HintBubble mosaicPreview = null;
   public final HoverTracker cursor = new HoverTracker();
   /**
    * Scratch buffers reused by drawForeground on every frame, so drawing does not allocate.
    * corners holds four x,y pairs in order: top-left, top-right, bottom-right, bottom-left.
    */
   public final float[] mappedPoint = new float[2];
   public final float[] corners = new float[8];
   public Thread renderThread = null;
   public float pointerCount = 0.0F;
   public final TouchPoint downTracker = new TouchPoint();
   public final TouchPoint moveTracker = new TouchPoint();
   public final DrawCore editor;

   public MosaicTool(DrawCore editor) {
      this.editor = editor;
   }

   @Override
   public final boolean isActive() {
      // Also true while the viewport is active and delegateTool points back here, which
      // onTouchDown sets when it hands a gesture to the viewport.
      DrawCore editor = this.editor;
      if (editor == null) {
         return false;
      } else if (editor.activeInstrument == this) {
         return true;
      } else {
         PanScaleTool viewport = editor.viewport;
         boolean delegated = editor.activeInstrument == viewport && viewport != null && viewport.delegateTool == this;
         return delegated;
      }
   }

   @Override
   public final void drawPreview(Canvas canvas) {
      DrawCore editor = this.editor;
      if (editor.activeInstrument == this) {
         HintBubble hint = this.mosaicPreview;
         if (hint == null) {
            hint = new HintBubble(editor, editor.activity.getString(R.string.hint_mosaic), "MOSAIC");
            this.mosaicPreview = hint;
         }

         hint.draw(canvas);
      }
   }

   @Override
   public final void attachTo(View view) {
      // Clears all long-press tracking so a gesture that was in progress before attaching cannot
      // carry over.
      this.renderThread = null;
      this.pointerCount = 0.0F;
      this.downTracker.reset();
      this.moveTracker.reset();
   }

   @Override
   public final String getDescription() {
      return this.editor.activity.getString(R.string.mosaic);
   }

   @Override
   public final List getItems() {
      return Collections.EMPTY_LIST;
   }

   @Override
   public final boolean onTouchDown(MotionEvent event) {
      // Masking with 255 drops the pointer index bits. The codes used below are MotionEvent's: 0
      // down, 1 up, 2 move, 3 cancel, 5 pointer down.
      int action = event.getAction() & 255;
      this.pointerCount = (float) event.getPointerCount();
      this.moveTracker.setFrom(event);
      TouchPoint down = this.downTracker;
      // Moving more than 10 dp from the down point drops the thread reference, which abandons the
      // pending long press.
      if (down.distanceTo(this.moveTracker) > (float) Utils.dpToPx(10)) {
         this.renderThread = null;
      }

      DrawCore editor = this.editor;
      if (action == 0 && Utils.isDrawingInput(event)) {
         down.setFrom(event);
         if (editor.activeInstrument == this && AppSettings.isLongPressEnabled()) {
            Thread thread = new Thread(new LoadBitmapTask(this, 18));
            this.renderThread = thread;
            thread.start();
         }
      }

      // Up, cancel and a second pointer going down all end the tracked gesture.
      if (action == 1 || action == 3 || action == 5) {
         this.pointerCount = 0.0F;
         down.reset();
         this.moveTracker.reset();
         this.renderThread = null;
      }

      try {
         // A cancelled gesture discards everything recorded since the stroke began.
         if (action == 3) {
            editor.tileCache.rollbackRecording();
            editor.invalidateView();
         } else if (event.getPointerCount() > 1) {
            editor.tileCache.rollbackRecording();
            editor.setInstrument(editor.viewport);
            editor.viewport.onTouchDown(event);
            editor.viewport.delegateTool = editor.mosaicTool;
         } else if (!Utils.isDrawingInput(event)) {
            // Unlike the multi-touch branch, nothing recorded is rolled back here.
            editor.setInstrument(editor.viewport);
            editor.viewport.onTouchDown(event);
            editor.viewport.delegateTool = editor.mosaicTool;
         } else {
            this.cursor.onMotionEvent(event);
            // Maps screen coordinates into image coordinates. The result may be a new event, which
            // is recycled further down.
            MotionEvent transformed = editor.viewport.transformEvent(event);
            if (transformed.getAction() == 0) {
               editor.tileCache.startRecording();
            }

            // Starts recording if it is not already running, for example when the down event was
            // not seen as drawing input.
            if (transformed.getAction() == 2) {
               CanvasDrawer tileCache = editor.tileCache;
               if (!tileCache.recording) {
                  tileCache.startRecording();
               }

               float size = (Integer) AppSettings.get(AppSettings.mosaicSize());
               float x = transformed.getX();
               float y = transformed.getY();
               // Snap to the grid cell under the finger and fill it with the colour at its centre
               float left = (float) ((int) (x / size)) * size;
               float top = (float) ((int) (y / size)) * size;
               // Example with size 20 and a touch at (47.3, 12): the cell is left 40, top 0, so
               // the sampled centre is (50, 10) and the filled rect is 40..60 by 0..20.
               float half = size / 2.0F;
               int centerX = (int) (left + half);
               int centerY = (int) (half + top);
               TiledBitmap bitmap = editor.tileCache.tiledBitmap;
               // Cells whose centre lies beyond the bitmap's width or height are skipped, so
               // nothing is sampled off the right or bottom edge.
               if (centerX < bitmap.width && centerY < bitmap.height) {
                  int color = editor.project.getCurrentPage().getActiveLayer().getTiles().getPixelAt(centerX, centerY);
                  Paint paint = new Paint();
                  paint.setColor(color);
                  // SRC replaces the pixels, alpha included, instead of blending over them, so
                  // each cell becomes exactly the sampled colour.
                  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                  editor.tileCache.drawRect(new RectF(left, top, left + size, size + top), paint);
                  editor.project.onEditFinished(true);
               }
            }

            // On up the recording stops. A history step is added only if the tile cache reports
            // changes, and the snapshots are then cleared so the next stroke starts fresh.
            if (transformed.getAction() == 1) {
               editor.tileCache.stopRecording();
               if (editor.tileCache.isDirty()) {
                  editor.project.getCurrentPage().addHistoryStep(editor.tileCache.makeSnapshot(), editor.tileCache.dirtyRect, editor.statusText);
                  editor.tileCache.clearSnapshots();
               }
            }

            // Only a copy made by transformEvent is recycled; the caller's own event is left
            // alone.
            if (transformed != event) {
               transformed.recycle();
            }

            editor.invalidateView();
         }
      } catch (Exception e) {
         Logger.error(e);
      } catch (OutOfMemoryError e) {
         Logger.error(e);
      }

      return true;
   }

   @Override
   public final boolean onTouchMove(MotionEvent event) {
      HintBubble hint = this.mosaicPreview;
      boolean handled;
      if (hint != null && hint.onTouch(event)) {
         handled = true;
      } else {
         handled = false;
      }

      return handled;
   }

   @Override
   public final String getName() {
      return "mosaic";
   }

   @Override
   public final View createView(int orientation, Context context) {
      RegulatorView regulator = new RegulatorView(context);
      regulator.setMinValue(10);
      // The slider runs from 10 to 30 dp converted to pixels, so its upper bound depends on screen
      // density.
      regulator.setMaxValue(Utils.dpToPx(30));
      regulator.setToolResId(R.drawable.ic_mosaic);
      regulator.setHint(context.getString(R.string.size));
      regulator.setGetter(new SliderHandler(11));
      regulator.setSaver(new SliderHandler(12));
      regulator.setPreviewDrawer(new PixelateDrawable());
      regulator.setApplier(new ActionAdapter(this.editor));
      regulator.setPixelModeLogoEnabled(null);
      regulator.setMinimumWidth(Utils.dpToPx(280));
      // Orientation 2 is Configuration's landscape value, which gets a taller slider and more
      // vertical padding than any other value.
      if (orientation == 2) {
         regulator.setMinimumHeight(Utils.dpToPx(54));
      } else {
         regulator.setMinimumHeight(Utils.dpToPx(44));
      }

      LinearLayout layout = new LinearLayout(context);
      // Orientation 1 is LinearLayout.VERTICAL.
      layout.setOrientation(1);
      layout.addView(regulator);
      if (orientation == 2) {
         layout.setPadding(Utils.dpToPx(8), Utils.dpToPx(23), Utils.dpToPx(8), Utils.dpToPx(23));
      } else {
         layout.setPadding(Utils.dpToPx(8), Utils.dpToPx(4), Utils.dpToPx(8), Utils.dpToPx(4));
      }

      layout.setMinimumWidth(Utils.dpToPx(310));
      return layout;
   }

   @Override
   public final void drawOverlay(Canvas canvas) {
   }

   @Override
   public final void reset2() {
   }

   @Override
   public final View.OnClickListener getClickListener() {
      return new ClickAction(this, 14);
   }

   @Override
   public final boolean isSelectable() {
      return true;
   }

   @Override
   public final Integer getIcon(boolean selected) {
      return MenuUtils.getMenuIconTint(selected);
   }

   @Override
   public final boolean onKey(KeyEvent event) {
      return false;
   }

   @Override
   public final void drawForeground(Canvas canvas) {
      HoverTracker cursor = this.cursor;
      Paint paint = cursor.paint;
      // The outline is drawn only while the hover tracker reports a recent hover.
      if (cursor.isRecentlyHovered()) {
         float size = (Integer) AppSettings.get(AppSettings.mosaicSize());
         DrawCore editor = this.editor;
         editor.viewport.updateMatrix();
         float[] point = this.mappedPoint;
         point[0] = cursor.x;
         point[1] = cursor.y;
         // The inverse matrix takes the hover point into image space, where the grid snapping
         // happens, using the same arithmetic as onTouchDown.
         editor.viewport.inverseMatrix.mapPoints(point);
         float left = (float) ((int) (point[0] / size)) * size;
         float top = (float) ((int) (point[1] / size)) * size;
         float right = left + size;
         float bottom = size + top;
         float[] corners = this.corners;
         corners[0] = left;
         corners[1] = top;
         corners[2] = right;
         corners[3] = top;
         corners[4] = right;
         corners[5] = bottom;
         corners[6] = left;
         corners[7] = bottom;
         // The four corners are mapped back to the screen separately, so the outline follows zoom
         // and rotation and need not be an axis-aligned rectangle.
         editor.viewport.imageMatrix.mapPoints(corners);
         // Drawing a 3 px black outline and then a 1 px white one on top keeps the cell border
         // visible on both light and dark pixels.
         paint.setStyle(Paint.Style.STROKE);
         paint.setColor(-16777216);
         paint.setStrokeWidth(3.0F);
         this.drawCorners(canvas);
         paint.setColor(-1);
         paint.setStrokeWidth(1.0F);
         this.drawCorners(canvas);
      }

   }

   @Override
   public final int getOrder() {
      return R.drawable.ic_mosaic;
   }

   @Override
   public final void bindView(View view, DrawCore core) {
      MenuUtils.addMenuToView(this, view);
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
   public final void release() {
      this.renderThread = null;
      DrawCore editor = this.editor;
      CanvasDrawer tileCache = editor.tileCache;
      if (tileCache.recording) {
         tileCache.stopRecording();
         if (editor.tileCache.isDirty()) {
            editor.project.getCurrentPage().addHistoryStep(editor.tileCache.makeSnapshot(), editor.tileCache.dirtyRect, editor.statusText);
            editor.tileCache.clearSnapshots();
            editor.project.onEditFinished(true);
         }
      }

   }

   /**
    * Connects the four mapped corners in order and back to the first, which gives a closed
    * quadrilateral.
    */
   public final void drawCorners(Canvas canvas) {
      float[] corners = this.corners;
      float startX = corners[0];
      float startY = corners[1];
      float endX = corners[2];
      float endY = corners[3];
      Paint paint = this.cursor.paint;
      canvas.drawLine(startX, startY, endX, endY, paint);
      canvas.drawLine(corners[2], corners[3], corners[4], corners[5], paint);
      canvas.drawLine(corners[4], corners[5], corners[6], corners[7], paint);
      canvas.drawLine(corners[6], corners[7], corners[0], corners[1], paint);
   }
}
