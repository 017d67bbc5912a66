/*
 * Carries out one project-list menu action chosen by action: 0 opens a rename dialog, 1 calls the
 * adapter's duplicateProject, 2 calls its confirmClearHistory, and any other value asks for delete
 * confirmation. Both dialogs are built with StyledDialog and leave the actual work to
 * DialogClickHandler, EditorActionListener and DialogAction. Each of these receives the adapter,
 * the anchor view and the project or its newest version. Exceptions while building a dialog are
 * logged; a rename failure also shows an error toast.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

public final class ProjectMenuTask implements Runnable {
   public final int action;
   public final ProjectListAdapter host;
   public final View anchor;
   public final ProjectVersions project;

   private void launch() {
      int action = this.action;
      View anchor = this.anchor;
      ProjectListAdapter host = this.host;
      ProjectVersions project = this.project;

      switch (action) {
         case 0:
            // Without a newest version the rename dialog is not shown at all.
            if (project.getNewestVersion() != null) {
               try {
                  Context context = anchor.getContext();
                  Project current = project.getNewestVersion();
                  EditText nameField = new EditText(context);
                  nameField.setTextColor(MainMenuDialog.textColor);
                  nameField.setBackgroundColor(Color.argb(30, 255, 255, 255));
                  nameField.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(270), -2));
                  nameField.setHint(R.string.new_project_name);
                  nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
                  nameField.setText(current.getName2());
                  // IME option 6 is EditorInfo's Done action, which is handled by the
                  // EditorActionListener attached below.
                  nameField.setImeOptions(6);
                  nameField.setSingleLine(true);
                  if (Build.VERSION.SDK_INT >= 21) {
                     ViewUtils.showSoftInputOnFocus(nameField);
                  }

                  LinearLayout layout = new LinearLayout(context);
                  layout.addView(nameField);
                  StyledDialog builder = new StyledDialog(context);
                  builder.setTitleRes(R.string.rename_project);
                  builder.setMessageRes(R.string.enter_new_project_name);
                  builder.setContent(layout);
                  int color = Color.argb(60, 100, 255, 100);
                  builder.positiveButton.setBackgroundColor(color);
                  builder.setPositiveButtonRes(R.string.rename, R.drawable.ic_edit, new DialogClickHandler(host, nameField, anchor, current, 1));
                  builder.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
                  Dialog dialog = builder.show();
                  // The listener is attached only after show(), because it needs the Dialog that
                  // show() returns.
                  nameField.setOnEditorActionListener(new EditorActionListener(host, nameField, anchor, current, dialog));
                  Utils.showKeyboard(nameField, true);
               } catch (Exception e) {
                  Logger.error(e);
                  Logger.showToast(R.string.error, anchor.getContext());
               }
            }
            return;
         case 1:
            host.duplicateProject(anchor, project, null);
            return;
         case 2:
            host.confirmClearHistory(anchor, project, null);
            return;
         default:
            try {
               // The keyboard is hidden before the delete confirmation opens.
               Utils.hideKeyboard(anchor);
               StyledDialog builder = new StyledDialog(anchor.getContext());
               builder.setPositiveButton(anchor.getContext().getString(R.string.FileOpenDeleteconfirmationConfirm), R.drawable.ic_delete,
                       new DialogAction(host, project, anchor, 3));
               int color = Color.argb(60, 255, 100, 100);
               builder.positiveButton.setBackgroundColor(color);
               builder.setNegativeButton(anchor.getContext().getString(R.string.FileOpenDeleteconfirmationCancel), R.drawable.ic_cancel, null);
               builder.setTitle(anchor.getContext().getString(R.string.FileOpenDeleteconfirmationHeader));
               // The message ends with the project's name in quotes. If getNewestVersion() returns
               // null here, the NullPointerException is caught below and only logged.
               builder.setMessage(anchor.getContext().getString(R.string.FileOpenDeleteconfirmationMessage) + "\n\""
                       + project.getNewestVersion().getName2() + "\"?");
               builder.setIcon(R.drawable.ic_delete);
               builder.show();
            } catch (Exception e) {
               Logger.error(e);
            }
            return;
      }
   }

   public ProjectMenuTask(ProjectListAdapter host, View anchor, ProjectVersions project, int action) {
      this.action = action;
      this.host = host;
      this.anchor = anchor;
      this.project = project;
   }

   @Override
   public final void run() {
      this.launch();
   }
}
