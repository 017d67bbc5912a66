/*
 * Static wrappers, each around a single Android call: fixed alpha levels for text and images,
 * clipboard item access, layer type, string-set preferences, system UI visibility, drag start and
 * modifier checks. None keeps state, and each passes its arguments straight through.
 */
package unnamed;

import android.content.ClipData;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;

public abstract class ViewHelper {
   public static void dimText(TextView view) {
      view.setAlpha(0.5F);
   }

   public static void softenText(TextView view) {
      view.setAlpha(0.7F);
   }

   public static ClipData.Item firstClipItem(ClipData data) {
      // Reads index 0, so the clip must hold at least one item.
      return data.getItemAt(0);
   }

   public static void setLayerType(CanvasView view, int layerType) {
      view.setLayerType(layerType, null);
   }

   public static void putStringSetValue(SharedPreferences.Editor editor, String key, HashSet values) {
      // Only stages the set on the editor; it is stored once the editor is applied or committed.
      editor.putStringSet(key, values);
   }

   public static void hideSystemUi(View view) {
      view.setSystemUiVisibility(4102);
   }

   public static void fadeImage(ImageView view) {
      view.setAlpha(0.6F);
   }

   public static void startLayoutDrag(LinearLayout layout, LayoutDragShadowBuilder shadow, Map state) {
      // Starts the drag with no ClipData and flags 0, passing state as the drag's local state.
      layout.startDrag(null, shadow, state, 0);
   }

   public static void highlightText(TextView view) {
      view.setAlpha(0.8F);
   }

   public static boolean hasModifiers(int metaState) {
      return KeyEvent.metaStateHasModifiers(metaState, 1);
   }
}
