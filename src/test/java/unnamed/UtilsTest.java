/*
 * Checks two Utils helpers: saving a bitmap as a PNG writes a file that decodes to the same size
 * and pixels, and isFullVersion reports false under the test setup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest
{
   @Test
   public void savedImageReadsBackWithTheSamePixels() throws Exception
   {
      Context context = RuntimeEnvironment.getApplication();
      int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.rgb(12, 34, 56)};
      // The six colours fill a 3 by 2 bitmap row by row; the mixed last colour would expose
      // channels that were read back in the wrong order.
      Bitmap bitmap = Bitmap.createBitmap(colors, 3, 2, Bitmap.Config.ARGB_8888);

      // PNG is lossless, so every decoded pixel is expected to match exactly.
      File file = Utils.saveImageToGallery(context, bitmap, "utils_test.png", Bitmap.CompressFormat.PNG, new AtomicBoolean(true));

      Bitmap read = BitmapFactory.decodeFile(file.getPath());
      assertNotNull(read);
      assertEquals(3, read.getWidth());
      assertEquals(2, read.getHeight());
      for (int y = 0; y < 2; y++)
         for (int x = 0; x < 3; x++)
            assertEquals(bitmap.getPixel(x, y), read.getPixel(x, y));
   }

   @Test
   public void theAppStoreStandInAnswersUnpaid()
   {
      // AppStore's paid flag is false unless a test sets it, as the full-version import test does
      // through reflection before resetting it.
      assertFalse(Utils.isFullVersion());
   }
}
