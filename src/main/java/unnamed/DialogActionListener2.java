/*
 * Dispatches a dialog button press by action code to a resize dialog, a DrawCore, a FillTool or a
 * MainMenuDialog. Action 0 validates the resize input, then starts a background thread that
 * resizes the current page while a progress dialog shows. Action 1 starts a new project, 2 clears
 * the fill tool's running flag, and any other value opens TestActivity.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.TestActivity;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {
   public final int action;
   public final Object target;

   public DialogActionListener2(Object target, int action) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.action) {
      case 0:
         ResizeDialogController resizeDialog = (ResizeDialogController)this.target;
         // A non-null string from refreshResult is treated as a validation error and rethrown, so
         // the resize never starts.
         String error = resizeDialog.refreshResult();
         if(error != null) {
            throw new RuntimeException(error);
         } else {
            // Runs only after refreshResult returned null; Integer.parseInt throws
            // NumberFormatException on text that is not a whole number.
            int width = Integer.parseInt(resizeDialog.widthInput.getText().toString());
            int height = Integer.parseInt(resizeDialog.heightInput.getText().toString());
            int anchor = resizeDialog.anchorIndex;
            // The page is captured before the thread starts, so the task works on the page that
            // was current at confirmation.
            Page snapshot = resizeDialog.owner.editor.project.getCurrentPage();
            JobDialog progress = new JobDialog(R.string.resizing_canvas, resizeDialog.activity);
            progress.show();

            try {
               resizeDialog.owner.editor.drawingThread = new Thread(new BackgroundTask4(resizeDialog, progress, snapshot, width, height, anchor), resizeDialog.activity.getString(R.string.resizing_canvas));
               resizeDialog.owner.editor.drawingThread.start();
            } catch (RuntimeException e) {
               resizeDialog.owner.editor.drawingThread = null;
               progress.complete();
               resizeDialog.owner.editor.invalidateView();
               Logger.error((Throwable)e);
            } catch (OutOfMemoryError e) {
               resizeDialog.owner.editor.drawingThread = null;
               progress.complete();
               resizeDialog.owner.editor.invalidateView();
               Logger.error((Throwable)e);
            }

            return;
         }
      case 1:
         ((DrawCore)this.target).newProject(true);
         break;
      case 2:
         FillTool fillTool = (FillTool)this.target;
         // This only lowers the flag; stopping is left to whatever code checks it.
         fillTool.running.set(false);
         break;
      default:
         MainMenuDialog menu = (MainMenuDialog)this.target;
         MainActivity activity = menu.activity;
         activity.startActivity(new Intent(activity, TestActivity.class));
         activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
      }

   }
}
