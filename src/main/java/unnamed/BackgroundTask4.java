/*
 * Resizes a page in two stages, chosen by which constructor built the task. Stage 0 runs off the
 * UI thread. It clears the editor's saving flag, polls every 10 ms until
 * AutoSaveManager.currentSaveFile is null, then posts a stage-1 task to the editor handler. Stage
 * 1 resizes the page only if it is still the current page of the editor's project. It then clears
 * drawingThread, refreshes the UI, completes the progress dialog and invalidates the view, and
 * that cleanup runs even when the resize throws. If the wait fails, a DispatchTask2 with code 6 is
 * posted instead of stage 1.
 */
package unnamed;

import com.zalverio.FP_sDraw.R;

public final class BackgroundTask4 implements Runnable {
   public final int action;
   public final ResizeDialogController controller;
   public final Page page;
   public final int width;
   public final int height;
   public final int resizeMode;
   public final JobDialog progress;

   /**
    * Builds the waiting stage (action 0); only the parameter order tells it apart from the other
    * constructor.
    */
   public BackgroundTask4(ResizeDialogController controller, JobDialog progress, Page page, int width, int height, int resizeMode) {
      this.action = 0;
      this.controller = controller;
      this.progress = progress;
      this.page = page;
      this.width = width;
      this.height = height;
      this.resizeMode = resizeMode;
   }

   /**
    * Builds the applying stage (action 1), posted by stage 0 once no autosave is running.
    */
   public BackgroundTask4(ResizeDialogController controller, Page page, int width, int height, int resizeMode, JobDialog progress) {
      this.action = 1;
      this.controller = controller;
      this.page = page;
      this.width = width;
      this.height = height;
      this.resizeMode = resizeMode;
      this.progress = progress;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0:
            // waits until a running autosave is done, then resizes on the UI thread
            try {
               // Set before waiting so that the autosave flag is cleared during the wait and the
               // resize.
               controller.owner.editor.viewHelper.saving.set(false);

               // The wait has no time limit; stage 1 is posted only after the autosave reference
               // becomes null.
               while (AutoSaveManager.currentSaveFile != null) {
                  Thread.sleep(10L);
               }
            } catch (Exception | OutOfMemoryError e) {
               // Restores the interrupt flag that catching InterruptedException cleared, so code
               // further up the thread still sees the interrupt.
               if (e instanceof InterruptedException) {
                  Thread.currentThread().interrupt();
               }

               Logger.error(e);
               Logger.showMessage(R.string.error, controller.activity);
               controller.owner.editor.handler.post(new DispatchTask2(controller, progress, 6));
               return;
            }

            // Posting through the editor handler moves the resize onto the handler's thread, with
            // the same arguments and progress dialog.
            controller.owner.editor.handler.post(new BackgroundTask4(controller, page, width, height, resizeMode, progress));
            return;
         default:
            try {
               try {
                  Project project = controller.owner.editor.project;
                  // The user may have switched project or page during the wait; in that case the
                  // resize is skipped, but cleanup still runs.
                  if (project == page.project && project.getCurrentPage() == page) {
                     page.resize(width, height, resizeMode);
                  }
               } catch (Exception | OutOfMemoryError e) {
                  Logger.error(e);
                  Logger.showMessage(R.string.error, controller.activity);
               }
            } finally {
               // The nested finally makes progress.complete and invalidateView run even if
               // clearing state or refreshUi throws.
               try {
                  controller.owner.editor.drawingThread = null;
                  Project project = controller.owner.editor.project;
                  if (project == page.project && project.getCurrentPage() == page) {
                     controller.owner.editor.refreshUi();
                  }
               } finally {
                  progress.complete();
                  controller.owner.editor.invalidateView();
               }
            }
      }
   }
}
