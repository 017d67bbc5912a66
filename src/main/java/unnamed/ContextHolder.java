/*
 * Holds the object that EdgeEffectBootstrap.createEdgeEffect builds, but only on SDK 14 or newer.
 * The static block stores a kind-5 helper in factory on those versions and a kind-4 helper before
 * them. Each constructor then leaves handle null for kind 4 and otherwise creates one from the
 * context.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public final class ContextHolder {
   public static EdgeEffectHelper factory;
   public final Object handle;

   static {
      byte kind;
      if(Build.VERSION.SDK_INT >= 14) {
         kind = 5;
      } else {
         kind = 4;
      }

      Object created;
      switch(kind) {
      case 5:
         created = new EdgeEffectHelper(5);
         break;
      default:
         created = new EdgeEffectHelper(4);
      }

      factory = (EdgeEffectHelper)created;
   }

   public ContextHolder(Context context) {
      Object created;
      switch(factory.kind) {
      case 4:
         created = null;
         break;
      default:
         created = EdgeEffectBootstrap.createEdgeEffect(context);
      }

      this.handle = created;
   }
}
