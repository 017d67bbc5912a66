package unnamed;

import android.view.View;
import android.widget.FrameLayout;

/**
 * type decides what owner and item must be: 0 a LayerMenuPopup and Runnable, 1 a MainMenuDialog
 * and Tool, anything else a SelectorDot and PaletteView.
 */
public final class DelegatingClickListener implements View.OnClickListener {
   public final int type;
   public final Object owner;
   public final int index;
   public final Object item;

   /**
    * Tool-menu form; always sets type 1.
    */
   public DelegatingClickListener(MainMenuDialog owner, Tool item, int index) {
      this.type = 1;
      this.owner = owner;
      this.item = item;
      this.index = index;
   }

   public DelegatingClickListener(Object owner, int index, Object item, int type) {
      this.type = type;
      this.owner = owner;
      this.index = index;
      this.item = item;
   }

   @Override
   public final void onClick(View view) {
      int type = this.type;
      Object item = this.item;
      int index = this.index;
      Object owner = this.owner;
      switch(type) {
      case 0: {
         LayerMenuPopup panel = (LayerMenuPopup)owner;
         Runnable action = (Runnable)item;
         try {
            Utils.performHaptic(view);
            AppSettings.setGridMode(index);
            action.run();
            panel.core.invalidateView();
         } catch (Exception e) {
            Logger.error(e);
         }
         return;
      }
      case 1: {
         MainMenuDialog menu = (MainMenuDialog)owner;
         Tool tool = (Tool)item;
         try {
            // Runs first because the view built below comes from state.activeInstrument, not from the
            // clicked tool.
            View.OnClickListener listener = tool.getClickListener();
            if(listener != null) {
               listener.onClick(view);
            }
            menu.instrumentContainer.removeAllViews();
            View toolView = menu.state.activeInstrument.createView(index, menu.activity);
            if(toolView != null) {
               // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; gravity 17 is Gravity.CENTER.
               FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
               params.gravity = 17;
               menu.instrumentContainer.addView(toolView, params);
            }
         } catch (Exception e) {
            Logger.error(e);
         }
         return;
      }
      default: {
         SelectorDot list = (SelectorDot)owner;
         PaletteView popup = (PaletteView)item;
         try {
            ViewEventListener listener = list.settings;
            if(listener != null) {
               listener.onViewEvent(list.color, index, view);
            }
            // If the listener throws, the swatches are not redrawn; the exception is only logged.
            popup.invalidateSwatches();
         } catch (Exception e) {
            Logger.error(e);
         }
         return;
      }
      }
   }
}
