/*
 * Shows a live preview of a brush tip. The stroke is rendered once into an offscreen TiledBitmap
 * through a CanvasDrawer and reused until a key changes; the key is built from the tip, pixel
 * mode, span, view size and brush colour. onDraw sizes the bitmap and re-renders if needed. It
 * then paints a checkerboard, the background colour (with a circular reveal on a dark/light
 * switch), an optional grid, the cached preview and a top shadow. While a pointer is down, the
 * preview is re-rendered on every frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

public final class PatternPreviewView extends View {

   public BrushTip tip;
   public PanelCallback delegate;
   /**
    * Time in milliseconds when the background reveal began; 0 means no reveal is running, so a new
    * colour change may start one.
    */
   public long transitionStart;
   public final Paint fillPaint;
   public final Paint gridPaint;
   public final Paint bitmapPaint;
   public final Path gridPath;
   public final Path circlePath;
   public final RectF clipRect;
   public final Paint vignettePaint;
   public final Paint backgroundPaint;
   public final Matrix drawMatrix;
   public TiledBitmap bitmapCache;
   /**
    * Key of the preview now held in bitmapCache; Integer.MIN_VALUE marks that nothing valid is
    * rendered, which forces the next onDraw to render.
    */
   public int lastKey;
   public boolean pixelMode;
   /**
    * The size the bitmap was built for, compared with getWidth and getHeight to detect resizes; it
    * is 0 after a release.
    */
   public int viewWidth;
   public int viewHeight;
   public CanvasDrawer previewRenderer;
   /**
    * Background colour shown outside the reveal circle; it takes the new colour only when a reveal
    * finishes or when the change needs none.
    */
   public int lastColor;
   /**
    * Id of the pointer held on the view, or -1 when none is held.
    */
   public int activePointerId;

   public PatternPreviewView(Context context, BrushTip tip) {
      super(context);
      this.drawMatrix = new Matrix();
      this.bitmapPaint = new Paint();
      this.fillPaint = new Paint();
      this.clipRect = new RectF();
      this.vignettePaint = new Paint();
      this.backgroundPaint = new Paint();
      this.gridPaint = new Paint();
      this.gridPath = new Path();
      this.circlePath = new Path();
      this.lastKey = Integer.MIN_VALUE;
      this.activePointerId = -1;
      // The default delegate supplies the span and receives each new Brush until
      // setPreviewDelegate replaces it.
      this.delegate = new SliderHandler(19);
      this.transitionStart = 0L;
      this.tip = tip;
      // Starting from the current background colour means the first draw shows no reveal.
      this.lastColor = AppSettings.getBackgroundColor();
      // The bitmap paint neither filters nor anti-aliases, so preview pixels are copied without
      // smoothing.
      this.bitmapPaint.setFilterBitmap(false);
      this.bitmapPaint.setAntiAlias(false);
      this.fillPaint.setAntiAlias(true);
      this.fillPaint.setStyle(Paint.Style.FILL);
      this.vignettePaint.setAntiAlias(false);
      this.vignettePaint.setStrokeWidth(1.0F);
      this.backgroundPaint.setAntiAlias(false);
      this.backgroundPaint.setStyle(Paint.Style.FILL);
      this.gridPaint.setAntiAlias(false);
      this.gridPaint.setStrokeWidth(1.0F);
   }

   /**
    * Reallocates the bitmap and its drawer only when none exists or the view size has changed, so
    * an unchanged view reuses them across frames. A new bitmap is blank, so lastKey is cleared to
    * force a render.
    */
   public final void refreshBitmap() {
      if(this.bitmapCache == null || this.viewWidth != this.getWidth() || this.viewHeight != this.getHeight()) {
         this.releaseBitmap();
         this.viewWidth = this.getWidth();
         this.viewHeight = this.getHeight();
         this.bitmapCache = new TiledBitmap(this.viewWidth, this.viewHeight);
         this.previewRenderer = new CanvasDrawer(this.bitmapCache);
         this.lastKey = Integer.MIN_VALUE;
      }

   }

   /**
    * Clears the tiles, asks Brush.create to draw the preview inside a margin box, and passes the
    * resulting brush to the delegate. Does nothing until refreshBitmap has created a renderer.
    */
   public final void renderPreview(int key, int brushColor) {
      CanvasDrawer renderer = this.previewRenderer;
      if(renderer != null) {
         renderer.flushTiles();
         // Each margin is at least 1 px and at most a dp size capped by a share of the view. For a
         // 300 px wide view where dpToPx(18) is 54, marginX is min(54, 30) = 30. marginY works the
         // same way with 12 dp and 18% of the height.
         float marginX = Math.max(1.0F, Math.min((float)Utils.dpToPx(18), (float)this.viewWidth * 0.1F));
         float marginY = Math.max(1.0F, Math.min((float)Utils.dpToPx(12), (float)this.viewHeight * 0.18F));
         PanelCallback callback = this.delegate;
         int span;
         if(callback == null) {
            span = 1;
         } else {
            span = callback.getSpan(this.pixelMode);
         }

         // A missing delegate or a span below 1 gives a span of 1.
         int spanCount = Math.max(1, span);
         CanvasDrawer target = this.previewRenderer;
         BrushTip preset = this.tip;
         boolean pixels = this.pixelMode;
         int width = this.viewWidth;
         int height = this.viewHeight;
         Brush brush = Brush.create(target, preset, pixels, width, height, marginX, marginY, (float)width - marginX, (float)height - marginY, brushColor, spanCount);
         // The key is recorded even when Brush.create returns null, so that preview is not
         // attempted again until an input to the key changes.
         this.lastKey = key;
         callback = this.delegate;
         if(callback != null && brush != null) {
            callback.bind(brush);
         }
      }

   }

   /**
    * Frees the bitmap unless it is already recycled, and clears every field tied to it. The next
    * onDraw then builds a fresh bitmap through refreshBitmap.
    */
   public final void releaseBitmap() {
      TiledBitmap bitmap = this.bitmapCache;
      if(bitmap != null && !bitmap.recycled) {
         this.bitmapCache.recycle();
      }

      this.bitmapCache = null;
      this.previewRenderer = null;
      this.viewWidth = 0;
      this.viewHeight = 0;
      this.lastKey = Integer.MIN_VALUE;
   }

   @Override
   public final void onDetachedFromWindow() {
      // Dropping the pointer stops per-frame re-rendering, and releasing the bitmap frees its
      // memory while the view is off screen.
      this.activePointerId = -1;
      this.releaseBitmap();
      super.onDetachedFromWindow();
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Nothing is drawn while the view has no size or no tip.
      if(this.getWidth() > 0 && this.getHeight() > 0 && this.tip != null) {
         try {
            this.refreshBitmap();
            int brushColor = AppSettings.getBrushColor();
            PanelCallback callback = this.delegate;
            int span;
            if(callback == null) {
               span = 1;
            } else {
               span = callback.getSpan(this.pixelMode);
            }

            span = Math.max(1, span);
            // Each input is folded in with a factor of 31 in wrapping int arithmetic. A change in
            // tip hash, span, width, height or brush colour therefore normally gives a different
            // key and triggers a re-render.
            int key = (((this.tip.computeHash(this.pixelMode) * 31 + span) * 31 + this.viewWidth) * 31 + this.viewHeight) * 31 + brushColor;
            // while a pointer is down the preview is rendered again on every frame
            if(this.activePointerId != -1 || key != this.lastKey) {
               this.renderPreview(key, brushColor);
            }
         } catch (Exception | OutOfMemoryError e) {
            // Any exception or out-of-memory error while sizing or rendering drops the bitmap and
            // skips the rest of the frame; the next onDraw allocates again.
            Logger.error(e);
            this.releaseBitmap();
            return;
         }

         int backgroundColor = AppSettings.getBackgroundColor();
         // Only a change between a dark and a light colour is animated; a change within the same
         // class is adopted at once. While a reveal runs, further changes wait until it ends.
         if(backgroundColor != this.lastColor && this.transitionStart == 0L) {
            if(Utils.isDarkColor(backgroundColor) != Utils.isDarkColor(this.lastColor)) {
               // Backdating the start by 20 ms makes the first animated frame already 20 ms into
               // the reveal.
               this.transitionStart = System.currentTimeMillis() - 20L;
            } else {
               this.lastColor = backgroundColor;
            }
         }

         float progress = 1.0F;
         if(this.transitionStart > 0L) {
            float linear = Math.min(1.0F, Math.max(0L, System.currentTimeMillis() - this.transitionStart) / 200.0F);
            // Progress eases in quadratically from 0.1 to 1 over 200 ms. At 100 ms, linear is 0.5
            // and progress is 0.9 × 0.25 + 0.1 = 0.325.
            progress = 0.9F * linear * linear + 0.1F;
         }

         int shade = AppSettings.getCheckerShade();
         // The second checker shade is 10 brighter than the base, capped at 255.
         int lightShade = Utils.clamp(shade + 10, 0, 255);
         int cellSize = Math.max(1, Utils.dpToPx(15));
         this.backgroundPaint.setColor(Color.rgb(shade, shade, shade));
         float viewRight = (float)this.getWidth();
         float viewBottom = (float)this.getHeight();
         canvas.drawRect(0.0F, 0.0F, viewRight, viewBottom, this.backgroundPaint);
         this.backgroundPaint.setColor(Color.rgb(lightShade, lightShade, lightShade));

         // checkerboard behind the preview
         for(int y = 0; y < this.getHeight(); y += cellSize) {
            for(int x = 0; x < this.getWidth(); x += cellSize) {
               // Cells whose column and row indices sum to an even number get the lighter shade;
               // the others keep the base fill. Math.min trims the last row and column at the view
               // edge.
               if((y / cellSize + x / cellSize) % 2 == 0) {
                  canvas.drawRect((float)x, (float)y, (float)Math.min(x + cellSize, this.getWidth()), (float)Math.min(y + cellSize, this.getHeight()), this.backgroundPaint);
               }
            }
         }

         viewRight = (float)this.getWidth();
         viewBottom = (float)this.getHeight();
         RectF rect = this.clipRect;
         rect.set(0.0F, 0.0F, viewRight, viewBottom);
         Paint paint = this.fillPaint;
         // Once progress reaches 1, the new colour becomes lastColor and the reveal ends, so later
         // frames go straight to this branch.
         if(progress >= 1.0F) {
            this.lastColor = backgroundColor;
            this.transitionStart = 0L;
            paint.setColor(backgroundColor);
            canvas.drawRect(rect, paint);
         } else {
            // the new background grows as a circle from the centre over the old one
            float radius = (float)this.getWidth() * 0.6F * progress;
            Path circle = this.circlePath;
            circle.reset();
            circle.addCircle((float)this.getWidth() / 2.0F, (float)this.getHeight() / 2.0F, radius, Path.Direction.CW);
            int saveCount = canvas.save();
            // Outside the circle keeps the old colour and inside gets the new one; each clip is
            // undone with restoreToCount before the next one is applied.
            canvas.clipPath(circle, Region.Op.DIFFERENCE);
            paint.setColor(this.lastColor);
            canvas.drawRect(rect, paint);
            canvas.restoreToCount(saveCount);
            saveCount = canvas.save();
            canvas.clipPath(circle);
            paint.setColor(backgroundColor);
            canvas.drawRect(rect, paint);
            canvas.restoreToCount(saveCount);
            // Requesting another frame keeps the reveal moving until progress reaches 1.
            this.invalidate();
         }

         // A floor of 1 keeps every grid loop step above zero.
         int gridSize = Math.max(1, AppSettings.getGridSize());
         int gridType = AppSettings.getGridMode();
         if(AppSettings.isGridEnabled()) {
            int width = this.getWidth();
            int height = this.getHeight();
            int baseColor = AppSettings.getBackgroundColor();
            // Grid colour shows on the background colour, with the opacity setting applied, read as a
            // percentage.
            int gridColor = Utils.applyAlpha(AppSettings.getGridOpacity() / 100.0F, baseColor);
            Paint linePaint = this.gridPaint;
            linePaint.setColor(gridColor);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1.0F);
            // Type 1 draws horizontal lines only, 2 a square grid, 3 small crosses, 4 dots and 5
            // hexagons; any other value draws no grid.
            if(gridType != 1) {
               if(gridType != 2) {
                  Path path = this.gridPath;
                  if(gridType != 3) {
                     if(gridType != 4) {
                        if(gridType == 5) {
                           // hexagon grid
                           path.reset();
                           // Hexagons have vertices at their left and right and flat tops. A
                           // gridSize of 40 gives radius 20, halfHeight ≈ 17.32, columns 30 apart
                           // and rows ≈ 34.64 apart; sizes below 20 are raised to 20.
                           float radius = (float)Math.max(20, gridSize) / 2.0F;
                           double halfSqrt3 = Math.sqrt(3.0D) / 2.0D;
                           double radiusValue = (double)radius;
                           float halfHeight = (float)(halfSqrt3 * radiusValue);
                           float columnStep = 1.5F * radius;
                           float rowStep = halfHeight * 2.0F;
                           float halfRadius = radius / 2.0F;
                           float firstX = -radius;

                           for(float x = firstX; x < (float)width + columnStep; x += columnStep) {
                              // Alternate columns shift down half a row. Java's % keeps the sign,
                              // so a negative odd index gives -1, which still counts as shifted:
                              // the first column at x = -20 rounds to -1 and is shifted.
                              float offset = Math.round(x / columnStep) % 2 != 0 ? halfHeight : 0.0F;
                              float rightX = x + radius;
                              float innerRightX = x + halfRadius;
                              float innerLeftX = x - halfRadius;
                              float leftX = x - radius;
                              float firstY = -halfHeight + offset;

                              for(float y = firstY; y < (float)height + rowStep; y += rowStep) {
                                 // Each cell traces only its lower half, from right vertex to left
                                 // vertex. Its top edge is the bottom of the cell above, and its
                                 // upper slanted edges are lower edges of cells in the
                                 // neighbouring columns.
                                 path.moveTo(rightX, y);
                                 float lowerY = y + halfHeight;
                                 path.lineTo(innerRightX, lowerY);
                                 path.lineTo(innerLeftX, lowerY);
                                 path.lineTo(leftX, y);
                                 // The first cell of each column also draws its top half, since no
                                 // cell above supplies it. In the first column, which has no
                                 // column to its left, the upper-left edge is added for the other
                                 // cells too. The 0.1 tolerance absorbs float drift.
                                 if(y <= firstY + 0.1F) {
                                    float upperY = y - halfHeight;
                                    path.moveTo(leftX, y);
                                    path.lineTo(innerLeftX, upperY);
                                    path.lineTo(innerRightX, upperY);
                                    path.lineTo(rightX, y);
                                 } else if(x <= firstX + 0.1F) {
                                    path.moveTo(leftX, y);
                                    path.lineTo(innerLeftX, y - halfHeight);
                                 }
                              }
                           }

                           canvas.drawPath(path, linePaint);
                        }
                     } else {
                        // Dots are 2 × 2 px squares at least 10 px apart.
                        int step = Math.max(10, gridSize);
                        linePaint.setStyle(Paint.Style.FILL);

                        for(int y = 0; y < height; y += step) {
                           for(int x = 0; x < width; x += step) {
                              canvas.drawRect((float)x, (float)y, (float)(x + 2), (float)(y + 2), linePaint);
                           }
                        }
                     }
                  } else {
                     path.reset();
                     // Crosses are at least 5 px apart, with arms a sixth of the spacing and at
                     // least 1 px. The loops run one arm past the edges, so crosses on the border
                     // are partly drawn.
                     float step = Math.max(5.0F, (float)gridSize);
                     float arm = Math.max(1.0F, step / 6.0F);

                     for(float y = 0.0F; y < (float)height + arm; y += step) {
                        for(float x = 0.0F; x < (float)width + arm; x += step) {
                           path.moveTo(x - arm, y);
                           path.lineTo(x + arm, y);
                           path.moveTo(x, y - arm);
                           path.lineTo(x, y + arm);
                        }
                     }

                     canvas.drawPath(path, linePaint);
                  }
               } else {
                  for(int y = 0; y < height; y += gridSize) {
                     float lineY = (float)y;
                     canvas.drawLine(0.0F, lineY, (float)width, lineY, linePaint);
                  }

                  for(int x = 0; x < width; x += gridSize) {
                     float lineX = (float)x;
                     canvas.drawLine(lineX, 0.0F, lineX, (float)height, linePaint);
                  }
               }
            } else {
               for(int y = 0; y < height; y += gridSize) {
                  float lineY = (float)y;
                  canvas.drawLine(0.0F, lineY, (float)width, lineY, linePaint);
               }
            }
         }

         Matrix matrix = this.drawMatrix;
         matrix.reset();

         try {
            // The preview is drawn unscaled at the origin through an identity matrix.
            this.bitmapCache.drawTransformed(canvas, matrix, this.bitmapPaint, false);
         } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            this.releaseBitmap();
            return;
         }

         // Without this request no further frame would follow, so the per-frame re-render at the
         // key check would stop while the pointer is still held.
         if(this.activePointerId != -1) {
            this.invalidate();
         }

         // shadow fading down from the top edge
         int shadowHeight = Math.min(Utils.dpToPx(8), this.getHeight());

         for(int row = 0; row < shadowHeight; ++row) {
            // Shadow alpha falls linearly from 50 at the top row: with shadowHeight 24, row 12
            // gets (12 / 24) × 50 = 25.
            int color = Color.argb((int)((float)(shadowHeight - row) / (float)shadowHeight * 50.0F), 0, 0, 0);
            Paint shadowPaint = this.vignettePaint;
            shadowPaint.setColor(color);
            float lineY = (float)row;
            canvas.drawLine(0.0F, lineY, (float)this.getWidth(), lineY, shadowPaint);
         }
      }

   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // Code 0 records the first pointer and starts per-frame redraws; codes 1 and 3 clear it.
      // Code 6 clears it only when the lifted pointer is the tracked one, codes 2 and 5 are
      // consumed unchanged, and other codes go to View.
      int action = Utils.getActionMasked(event);
      if(action != 0) {
         if(action != 1) {
            if(action == 2) {
               return true;
            }

            if(action != 3) {
               if(action != 5) {
                  if(action != 6) {
                     return super.onTouchEvent(event);
                  }

                  if(event.getPointerId(Utils.getActionIndex(event)) == this.activePointerId) {
                     this.activePointerId = -1;
                  }
               }

               return true;
            }
         }

         this.activePointerId = -1;
         return true;
      } else {
         this.activePointerId = event.getPointerId(0);
         this.invalidate();
         return true;
      }
   }

   @Override
   public final void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if(!hasFocus) {
         this.activePointerId = -1;
      }
   }

   /**
    * Changing the delegate changes the span and where the brush is bound, so the cached preview is
    * discarded.
    */
   public void setPreviewDelegate(PanelCallback delegate) {
      this.delegate = delegate;
      this.lastKey = Integer.MIN_VALUE;
      this.invalidate();
   }

   public void setPreviewPixelMode(boolean pixelMode) {
      this.pixelMode = pixelMode;
      this.lastKey = Integer.MIN_VALUE;
      this.invalidate();
   }

   /**
    * A null tip is ignored and the previous tip stays in use.
    */
   public void setTip(BrushTip tip) {
      if(tip == null) {
         return;
      }

      this.tip = tip;
      this.lastKey = Integer.MIN_VALUE;
      this.invalidate();
   }
}
