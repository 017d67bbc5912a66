/*
 * Builds, for each touch event, a new MotionEvent whose pointer positions are mapped through a
 * PanScaleTool's state; every other field is copied from the source event. With zero rotation it
 * subtracts the tool's offset and divides by its scale. Otherwise it maps each point through the
 * tool's inverse matrix. The pointer arrays are kept between calls and grow only when an event has
 * more pointers than any earlier one, so an instance must not be shared between threads.
 */
package unnamed;

import android.view.MotionEvent;

/**
 * Maps the pointers of a touch event from screen coordinates into canvas coordinates.
 */
class MotionEventTransformer {
   private MotionEvent.PointerProperties[] pointerProperties;
   private MotionEvent.PointerCoords[] pointerCoords;

   /**
    * The argument is ignored; this only delegates to the private no-argument constructor.
    */
   public MotionEventTransformer(int ignored) {
      this();
   }

   public MotionEvent transform(PanScaleTool tool, MotionEvent event) {
      int pointerCount = event.getPointerCount();
      // When the arrays grow, they are rebuilt at the new size; when they are already large
      // enough, the entries from earlier calls are overwritten. Only the first pointerCount
      // entries are read by obtain.
      if (this.pointerProperties == null || this.pointerProperties.length < pointerCount) {
         this.pointerProperties = new MotionEvent.PointerProperties[pointerCount];
         this.pointerCoords = new MotionEvent.PointerCoords[pointerCount];

         for(int i = 0; i < pointerCount; ++i) {
            this.pointerProperties[i] = new MotionEvent.PointerProperties();
            this.pointerCoords[i] = new MotionEvent.PointerCoords();
         }
      }

      // A zero rotation value takes the cheaper offset-and-scale path instead of a full matrix
      // mapping.
      boolean noRot = tool.rotationAnimator.value == 0;
      float[] point = tool.touchPoint;

      float scale;
      if (!noRot) {
         // Called once per event, before inverseMatrix maps any pointer; scale is not used on this
         // path.
         tool.updateMatrix();
         scale = 0.0F;
      } else {
         // Example: with scale 2 and offsetX 100, a screen x of 300 becomes (300 - 100) * 0.5 =
         // 100.
         scale = 1.0F / tool.scale;
      }

      for(int i = 0; i < pointerCount; ++i) {
         event.getPointerProperties(i, this.pointerProperties[i]);
         event.getPointerCoords(i, this.pointerCoords[i]);
         MotionEvent.PointerCoords coord = this.pointerCoords[i];
         if (noRot) {
            coord.x = (coord.x - tool.offsetX) * scale;
            coord.y = (coord.y - tool.offsetY) * scale;
         } else {
            // touchPoint is the tool's own two-element buffer, reused for each pointer in turn.
            point[0] = coord.x;
            point[1] = coord.y;
            tool.inverseMatrix.mapPoints(point);
            coord.x = point[0];
            coord.y = point[1];
         }
      }

      // The result is a separately obtained event; the source event is not modified.
      return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), pointerCount, this.pointerProperties, this.pointerCoords, event.getMetaState(), event.getButtonState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
   }

   private MotionEventTransformer() {
   }
}
