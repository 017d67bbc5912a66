/*
 * Runs one of five UI actions for a Document2, chosen by the action code given at construction.
 * Code 0 opens a colour picker seeded with the current brush colour. Code 1 builds a dialog with
 * one checkbox row per selectable tool and hands those rows to a ClickActionListener on apply.
 * Code 2 shows the overlay menu, code 3 starts SettingsScreen, and any other value opens the layer
 * menu popup at the page's menuAnchor. Failures in codes 1 to 3 are logged and swallowed, so run
 * never throws from those branches.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.util.ArrayList;

public final class ActionRunnable3 implements Runnable {
   /**
    * Selects the branch in run; values outside 0 to 3 all fall through to the layer menu, not to
    * an error.
    */
   public final int action;
   public final Document2 owner;

   public ActionRunnable3(Document2 owner, int action) {
      this.action = action;
      this.owner = owner;
   }

   @Override
   public final void run() {
      int type = this.action;
      Document2 page = this.owner;
      switch(type) {
         case 0:
            ColorPickerDialog dialog = new ColorPickerDialog(page.editor.activity, new ColorPickerCallbackImpl(page), AppSettings.getBrushColor());
            dialog.show();
            return;
         case 1:
            DrawCore core = page.editor;
            try {
               ExportDialog exportDialog = new ExportDialog(core.activity);
               // The dialog width is clamped to at least dp(1), at most dp(400), and otherwise the
               // view width minus dp(32). If dp(32) is 96 px and dp(400) is 1200 px, a 1080 px
               // view gives max(dp(1), 984) = 984, then min(1200, 984) = 984.
               int screenWidth = Utils.dp(1);
               screenWidth = Math.max(screenWidth, core.view.getWidth() - Utils.dp(32));
               screenWidth = Math.min(Utils.dp(400), screenWidth);
               ViewGroup.LayoutParams params = exportDialog.rootLayout.getLayoutParams();
               params.width = screenWidth;
               exportDialog.rootLayout.setLayoutParams(params);
               // The window layout is set only when the dialog has a window; the root layout width
               // above is set either way.
               if (exportDialog.getWindow() != null) {
                  exportDialog.getWindow().setLayout(screenWidth, WindowManager.LayoutParams.WRAP_CONTENT);
               }
               exportDialog.title = core.activity.getString(R.string.instrument_selector_content);
               ArrayList<View> views = new ArrayList<>();
               ArrayList<String> instruments = AppSettings.getVisibleInstruments();
               for (Tool tool:core.instruments) {
                  // Only selectable tools get a row, and each row is checked when the tool's name
                  // is in the visible list. The row's tag holds its Tool so the apply listener can
                  // map each checkbox back to a tool.
                  if (tool.isSelectable()) {
                     View line = exportDialog.addCheckItem(tool.getDescription(), tool.getOrder(), instruments.contains(tool.getName()));
                     line.setTag(tool);
                     views.add(line);
                  }
               }
               exportDialog.addHeader(core.activity.getString(R.string.warning_instruments_can_not_fit));
               // The listener gets the same list that collected the rows, so it sees every
               // checkbox row in the order the tools were iterated.
               exportDialog.addButton(core.activity.getString(R.string.apply), new ClickActionListener(page, views, exportDialog, 1));
               // Adds an empty dp(20) tall view after the button as bottom padding inside the item
               // container.
               View spacer = new View(exportDialog.activity);
               spacer.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, Utils.dp(20)));
               exportDialog.itemContainer.addView(spacer);
               exportDialog.show();
               return;
            } catch (Exception | OutOfMemoryError exception) {
               Logger.error(exception);
               return;
            }
         case 2:
            try {
               page.editor.activity.showOverlayMenu();
               return;
            } catch (Exception exception) {
               Logger.error(exception);
               return;
            }
         case 3:
            core = page.editor;
            try {
               core.activity.startActivity(new Intent(core.activity, SettingsScreen.class));
               return;
            } catch (Exception exception) {
               Logger.error(exception);
               return;
            }
         default:
            LayerMenuPopup layerMenuPopup = new LayerMenuPopup(page.editor, page.menuAnchor);
            layerMenuPopup.show();
      }
   }
}
