package unnamed;

import android.view.View;
import android.widget.FrameLayout;

/**
 * type decides what owner and item must be: 0 an OptionPanel and OptionAction, 1 a MainMenuDialog
 * and Tool, anything else a PopupList and PopupHolder.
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
         OptionPanel panel = (OptionPanel)owner;
         OptionAction action = (OptionAction)item;
         try {
            Utils.feedback(view);
            AppSettings.setChoice(index);
            action.run();
            panel.parent.refresh();
         } catch (Exception e) {
            Logger.log(e);
         }
         return;
      }
      case 1: {
         MainMenuDialog menu = (MainMenuDialog)owner;
         Tool tool = (Tool)item;
         try {
            // Runs first because the view built below comes from core.selectedTool, not from the
            // clicked tool.
            View.OnClickListener listener = tool.getClickListener();
            if(listener != null) {
               listener.onClick(view);
            }
            menu.toolViewContainer.removeAllViews();
            View toolView = menu.core.selectedTool.createView(index, menu.activity);
            if(toolView != null) {
               // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; gravity 17 is Gravity.CENTER.
               FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
               params.gravity = 17;
               menu.toolViewContainer.addView(toolView, params);
            }
         } catch (Exception e) {
            Logger.log(e);
         }
         return;
      }
      default: {
         PopupList list = (PopupList)owner;
         PopupHolder popup = (PopupHolder)item;
         try {
            PopupItemListener listener = list.listener;
            if(listener != null) {
               listener.onItemSelected(list.source, index, view);
            }
            // If the listener throws, the popup stays open; the exception is only logged.
            popup.dismiss();
         } catch (Exception e) {
            Logger.log(e);
         }
         return;
      }
      }
   }
}
