/*
 * Fills accessibility info for a view that has an adapter and a current item, through a backend
 * picked once per process from the platform level: one bridge for SDK 16 and up, another for 14
 * and 15, a plain EdgeEffectHelper below that. The constructor asks that backend for a peer.
 * populateAccessibilityInfo first hands emptyHandle, the view and info to the backend, then sets
 * the class name, an enabled flag and up to two state codes on info.value.
 */
package unnamed;

import android.os.Build;
import android.view.View;

public final class AccessibilityHelper {
   public static EdgeEffectHelper backend;
   public static final Object emptyHandle;
   public final Object peer;
   public final LayoutAttrs node;

   static {
      byte level;
      if(Build.VERSION.SDK_INT >= 16) {
         level = 3;
      } else if(Build.VERSION.SDK_INT >= 14) {
         level = 2;
      } else {
         level = 1;
      }

      Object created;
      switch(level) {
      case 2:
         created = new AccessibilityDelegateBridge();
         break;
      case 3:
         created = new JellyBeanAccessibilityBridge();
         break;
      default:
         created = new EdgeEffectHelper(0);
      }

      EdgeEffectHelper helper = (EdgeEffectHelper)created;
      backend = helper;
      emptyHandle = helper.getTagValue();
   }

   public AccessibilityHelper(LayoutAttrs node) {
      this.node = node;
      this.peer = backend.createHolder(this);
   }

   public final void populateAccessibilityInfo(View view, ValueWrapper info) {
      backend.onAccessibilityNode(emptyHandle, view, info);
      String className = LayoutAttrs.class.getName();
      EdgeEffectHelper impl = ValueWrapper.impl;
      Object target = info.value;
      impl.onNameSet(target, className);
      ObservableAdapter adapter = this.node.adapter;
      boolean scrollable;
      // The flag needs more than one item, so a null adapter or a single item gives false.
      if(adapter != null && adapter.getCount() > 1) {
         scrollable = true;
      } else {
         scrollable = false;
      }

      impl.setEnabledState(target, scrollable);
      adapter = this.node.adapter;
      if(adapter != null) {
         // Example: with 5 items, currentItem 0 to 3 adds 4096, while the last item (4) or a
         // negative index does not.
         if(this.node.currentItem >= 0 && this.node.currentItem < adapter.getCount() - 1) {
            impl.onSetState(target, 4096);
         }
      }

      adapter = this.node.adapter;
      if(adapter != null) {
         // With 5 items, currentItem 1 to 4 adds 8192, while the first item does not, so a middle
         // item gets both codes.
         if(this.node.currentItem > 0 && this.node.currentItem < adapter.getCount()) {
            impl.onSetState(target, 8192);
         }
      }

   }
}
