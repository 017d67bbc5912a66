/*
 * Dispatches on an int kind fixed at construction: every switch in the class reads it, and nothing
 * changes it later. The edge-effect methods take the effect as an Object and cast it to EdgeEffect
 * for every kind except 4, so any other object passed with another kind throws ClassCastException.
 * The BrushState methods read tool presets and sizes from AppSettings, and the slider callback
 * writes the slider value back there. The flag helpers normalizeFlags, maskBits, isRequiredFlag
 * and isNoneFlags work only on the int they are given and share no state. The remaining
 * accessibility and view callbacks are empty or return constants.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EdgeEffect;

/**
 * Behaviour depends on kind. With kind 4, the edge-effect calls do nothing and report idle values.
 * Other kinds forward to EdgeEffect. Tool presets and sizes use kinds 3 (coloring brush), 6 (eraser)
 * and 8 (line); any other kind gets the brush.
 */
public class EdgeEffectHelper implements BrushState, SliderListener2 {
   /**
    * Set once in the constructor and read by every switch below, so one instance always behaves as
    * the same kind.
    */
   public final int kind;

   public EdgeEffectHelper(int kind) {
      this.kind = kind;
   }

   private final void resetState() {
   }

   private final void resetTracking() {
   }

   private final void applyLayout(Object target, int width, int height) {
   }

   private final void prepareEffect(Object target) {
   }

   /**
    * Clears both the first and the second bits only when bit 0 of selector is set, and otherwise
    * returns flags unchanged. For example, maskBits(65, 1, 64, 128) gives 1, while maskBits(18, 2,
    * 16, 32) gives 18 because 2 has bit 0 clear.
    */
   public static int maskBits(int flags, int selector, int first, int second) {
      byte selected;
      if ((selector & 1) != 0) {
         selected = 1;
      } else {
         selected = 0;
      }

      if (selected != 0) {
         flags &= ~(first | second);
      }

      return flags;
   }

   /**
    * Calls onRelease first and then reports isFinished, so the caller learns whether the release
    * animation has already ended.
    */
   public boolean releaseEffect(Object effect) {
      switch (this.kind) {
      case 4:
         return false;
      default:
         EdgeEffect edgeEffect = (EdgeEffect) effect;
         edgeEffect.onRelease();
         return edgeEffect.isFinished();
      }
   }

   public boolean onPopulateAccessibility(Object host, ViewGroup group, View view, AccessibilityEvent event) {
      return true;
   }

   public boolean onPerformAction(Object host, View view, int action, Bundle arguments) {
      return false;
   }

   /**
    * Both delayed posts use the 10 ms returned by getDelay.
    */
   public void postInvalidate(LayoutAttrs view) {
      view.postInvalidateDelayed(this.getDelay());
   }

   public void postDelayedAction(LayoutAttrs view, TaskRunnable task) {
      view.postDelayed(task, this.getDelay());
   }

   public void onVisibilityChanged(Object host, View view, int value) {
   }

   public void onInitAccessibility(Object host, View view, AccessibilityEvent event) {
   }

   public void onLayoutChanged(LayoutAttrs view, AccessibilityHelper helper) {
   }

   public void onNameSet(Object host, String name) {
   }

   public void onDetached(LayoutAttrs view) {
   }

   public void setEnabledState(Object host, boolean enabled) {
   }

   public void setEffectSize(Object effect, int width, int height) {
      switch (this.kind) {
      case 4:
         return;
      default:
         ((EdgeEffect) effect).setSize(width, height);
         return;
      }
   }

   public void onSetState(Object host, int state) {
   }

   public boolean canHandleKey(View view, int keyCode) {
      return false;
   }

   @Override
   public int getModeIndex(boolean alternate) {
      switch (this.kind) {
         case 3:
            return alternate ? AppSettings.getColoringBrushSizeAlt() : AppSettings.getColoringBrushSize();
         case 6:
            return alternate ? AppSettings.getEraserSizeAlt() : AppSettings.getEraserSize();
         case 8:
            return alternate ? AppSettings.getLineWidthAlt() : AppSettings.getLineWidth();
         default:
            return alternate ? AppSettings.getBrushSizeAlt() : AppSettings.getBrushSize();
      }
   }

   public boolean onRequestSendAccessibility(Object host, View view, AccessibilityEvent event) {
      return false;
   }

   public boolean drawEffect(Object effect, Canvas canvas) {
      switch (this.kind) {
      case 4:
         return false;
      default:
         return ((EdgeEffect) effect).draw(canvas);
      }
   }

   @Override
   public void onCommit() {
      int kind = this.kind;
   }

   @Override
   public BrushTip getTool() {
      switch (this.kind) {
         case 3:
            return AppSettings.getColoringPreset();
         case 6:
            return AppSettings.getEraserPreset();
         case 8:
            return AppSettings.getLinePreset();
         default:
            return AppSettings.getBrushPreset();
      }
   }

   public void finishEffect(Object effect) {
      switch (this.kind) {
      case 4:
         return;
      default:
         ((EdgeEffect) effect).finish();
         return;
      }
   }

   @Override
   public void onValueChanged(int value, boolean fromUser) {
      switch (this.kind) {
      case 9:
         AppSettings.setSliderFraction((float) value / 10.0F);
         return;
      default:
         AppSettings.setSliderValue(value);
      }
   }

   @Override
   public boolean isActive() {
      switch (this.kind) {
         case 2:
            return false;
         case 3:
            return false;
         case 6:
            return false;
         default:
            return false;
      }
   }

   public MorphologyFilter createAccessibilityNode(View view, Object host) {
      return null;
   }

   public long getDelay() {
      return 10L;
   }

   public int getCount(LayoutAttrs view) {
      return 0;
   }

   public int getPriority(LayoutAttrs view) {
      return 2;
   }

   /**
    * With kind 4 this reports true, so a caller polling until the effect finishes stops at once.
    */
   public boolean isEffectFinished(Object effect) {
      switch (this.kind) {
      case 4:
         return true;
      default:
         return ((EdgeEffect) effect).isFinished();
      }
   }

   /**
    * Normalizes first, then clears 64 and 128, and passes the result through maskBits with
    * selector 2, which leaves it unchanged. It is true only when exactly 1 remains. Trace for 64:
    * normalized to 65, masked to 1, so true. For 16: normalized to 18, which stays 18, so false.
    */
   public boolean isRequiredFlag(int flags) {
      int normalized = this.normalizeFlags(flags);
      flags = maskBits(maskBits(normalized & 247, 1, 64, 128), 2, 16, 32);
      boolean required = true;
      if (flags != 1) {
         required = false;
      }

      return required;
   }

   public boolean isNoneFlags(int flags) {
      // normalizeFlags has already cleared bit 8, so the result is true for 0 and for 8 alike.
      return (this.normalizeFlags(flags) & 247) == 0;
   }

   public Object createHolder(AccessibilityHelper helper) {
      return null;
   }

   public Object getTagValue() {
      return null;
   }

   /**
    * Adds bit 1 when 64 or 128 is set and bit 2 when 16 or 32 is set, then always clears bit 8.
    * For example, 80 (64 + 16) becomes 83.
    */
   public int normalizeFlags(int flags) {
      if ((flags & 192) != 0) {
         flags |= 1;
      }

      if ((flags & 48) != 0) {
         flags |= 2;
      }

      return flags & 247;
   }

   public void onAccessibilityEvent(Object host, View view, AccessibilityEvent event) {
   }

   public void onAccessibilityNode(Object host, View view, ValueWrapper info) {
   }

   public void onSendAccessibility(Object host, View view, AccessibilityEvent event) {
   }

   /**
    * For every kind other than 4 this returns true after forwarding the pull, whatever the
    * effect's state.
    */
   public boolean pullEffect(Object effect, float deltaDistance) {
      switch (this.kind) {
      case 4:
         return false;
      default:
         ((EdgeEffect) effect).onPull(deltaDistance);
         return true;
      }
   }
}
