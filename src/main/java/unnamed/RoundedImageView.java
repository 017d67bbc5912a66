/*
 * Shows an image center-cropped, with an optional fill colour drawn behind it, inside a rounded
 * rectangle of dp(6) radius. onDraw builds the clip path lazily, clips unless square corners are
 * set or the API level is 18 or lower, fills with the stored colour, then lets ImageView draw.
 * setBackgroundColor only stores the fill used here, and onMeasure makes the view square.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.widget.ImageView;

public final class RoundedImageView extends ImageView {
   public int backgroundColor;
   public final Path clipPath;
   public final RectF bounds;

   public RoundedImageView(Context context) {
      super(context);
      this.backgroundColor = 0;
      this.clipPath = new Path();
      this.bounds = new RectF();
      this.setScaleType(ImageView.ScaleType.CENTER_CROP);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      Path clipPath = this.clipPath;
      // The rounded clip is built on the first draw and rebuilt whenever the size changes.
      if (clipPath.isEmpty() || this.bounds.width() != (float)this.getWidth() || this.bounds.height() != (float)this.getHeight()) {
         float radius = (float)Utils.dp(6);
         float width = (float)this.getWidth();
         float height = (float)this.getHeight();
         RectF bounds = this.bounds;
         bounds.set(0.0F, 0.0F, width, height);
         clipPath.reset();
         clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
      }

      canvas.save();
      // No clipping happens when the square-corners setting is on or on API level 18 and below;
      // the image is then drawn with square corners.
      if (!AppSettings.isSquareCorners() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
         canvas.clipPath(clipPath);
      }

      // A colour of 0 means no fill. Because the fill is drawn after clipping, it also gets the
      // rounded corners.
      if (this.backgroundColor != 0) {
         canvas.drawColor(this.backgroundColor);
      }

      super.onDraw(canvas);
      // Restoring undoes the clip, so later drawing on this canvas is not cut to the rounded
      // shape.
      canvas.restore();
   }

   @Override
   public void setBackgroundColor(int color) {
      // Stores the colour for onDraw instead of calling super, so the view's own background is
      // left as it was.
      this.backgroundColor = color;
   }

   @Override
   public final void onMeasure(int param1, int param2) {
      // The width spec is passed for both dimensions, so the height follows the width and the view
      // stays square.
      super.onMeasure(param1, param1);
   }
}
