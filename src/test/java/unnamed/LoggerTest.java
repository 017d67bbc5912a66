package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.zalverio.FP_sDraw.R;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
   @Test
   public void toastByStringIdShowsThatText()
   {
      Context context = RuntimeEnvironment.getApplication();
      Logger.showToast(R.string.saved, context);
      // The toast is posted to the main thread; nothing shows before the looper runs.
      ShadowLooper.idleMainLooper();

      Toast toast = ShadowToast.getLatestToast();
      assertNotNull(toast);
      // MessageRunnable shows a custom view: a layout holding one TextView with the message.
      TextView text = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
      assertEquals(context.getString(R.string.saved), text.getText().toString());
      assertSame(toast, Logger.currentToast);
   }
}
