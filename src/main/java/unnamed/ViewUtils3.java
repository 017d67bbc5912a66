/*
 * Static one-line helpers with no state. They build image or text ClipData, set fixed alpha values
 * of 1, 0.6, 0.5 or 0.3 on several view types, switch views to a software layer, and set or clear
 * system UI visibility flags.
 */
package unnamed;

import android.content.ClipData;
import android.content.ContentResolver;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ViewUtils3 {
   public static ClipData createImageClip(ContentResolver resolver, Uri uri){
      // newUri uses the resolver to look up the URI's MIME types; "Image" is only the clip's
      // label.
      return ClipData.newUri(resolver, "Image", uri);
   }
   public static ClipData createTextClip(SpannableStringBuilder ssb){
      return ClipData.newPlainText("copied text", ssb);
   }
   public static void resetImageAlpha(ImageView image){
      image.setAlpha(1f);
   }
   public static void halfImageAlpha(ImageView image){
      image.setAlpha(0.5f);
   }

   public static void enableSoftwareLayer(RippleLayout layout){
      layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
   }

   public static void setAlpha60(LazyBitmapView view){
      view.setAlpha(0.6f);
   }

   public static void resetTextAlpha(TextView view){
      view.setAlpha(1f);
   }

   public static void halfTextAlpha(TextView view){
      view.setAlpha(0.5f);
   }

   public static void showSystemUi(View view){
      view.setSystemUiVisibility(0);
   }

   public static void hideSystemUi(View view){
      // Replaces all system UI flags with SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR alone, while
      // showSystemUi clears them all with 0.
      view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
   }

   public static void resetAlpha(RippleLayout layout){
      layout.setAlpha(1f);
   }

   public static void halfAlpha(RippleLayout layout){
      layout.setAlpha(0.5f);
   }

   public static void dimAlpha(LazyBitmapView view){
      view.setAlpha(0.3f);
   }

   public static void enableSoftwareLayer(SegmentBarView bar){
      bar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
   }
 
   /**
    * Java resolves overloads by static type, so a value declared as RippleLayout or SegmentBarView
    * uses the more specific method; all three do the same thing.
    */
   public static void enableSoftwareLayer(View center){
      center.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
   }
}
