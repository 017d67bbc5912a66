/*
 * Handles a dialog button press in one of five ways, picked by the mode given at construction,
 * with target and argument cast to the types that mode expects. The five are renaming the project,
 * starting a brush-tip import through the system file picker, exporting brush tips on a background
 * thread, copying styled text to the clipboard, or setting a text tool's text. The import and
 * export paths share one guard on the TipsTransfer state. Neither starts while the transfer is
 * cancelled, busy, has an export file, is waiting on an import, or its activity is finishing.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 3 have their own cases and any other value goes to the
     * text-tool branch, so a mode paired with the wrong objects makes the casts of target and
     * argument throw.
     */
    public final int mode;
    public final Object target;
    public final Object argument;

    public DialogClickListener2(Object arg1, Object arg2, int mode) {
        this.mode = mode;
        this.target = arg1;
        this.argument = arg2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                MainMenuDialog mainMenuDialog = (MainMenuDialog) target;
                EditText editText = (EditText) argument;
                try {
                    // An empty field leaves the existing project name unchanged, and any exception
                    // is only logged.
                    if (editText.getText().length() > 0) {
                        mainMenuDialog.state.project.name = editText.getText().toString();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            case 1:
                ToolPresetMenu toolPresetMenu = (ToolPresetMenu) target;
                ToolPopup toolPopup = (ToolPopup) argument;
                final TipsTransfer tipsTransfer = toolPresetMenu.callbacks;
                final PopupScrollRunnable importResultTask = new PopupScrollRunnable(toolPopup, 0);
                final Activity activity = tipsTransfer.activity;
                // pendingRequest and importPending are set before the picker is launched, so this
                // same guard refuses a second import while one is outstanding.
                if (!tipsTransfer.cancelled && !activity.isFinishing() && !tipsTransfer.busy && tipsTransfer.exportFile == null && !tipsTransfer.importPending) {
                    tipsTransfer.pendingRequest = importResultTask;
                    tipsTransfer.importPending = true;
                    try {
                        final Intent data = new Intent("android.intent.action.GET_CONTENT");
                        data.addCategory("android.intent.category.OPENABLE");
                        data.setType("*/*");
                        activity.startActivityForResult(data, 8843);
                    } catch (ActivityNotFoundException e2) {
                        tipsTransfer.importPending = false;
                        tipsTransfer.pendingRequest = null;
                        Logger.error(e2);
                        Logger.showToast(R.string.no_files_app, (Context) activity);
                    } catch (Exception e3) {
                        tipsTransfer.importPending = false;
                        tipsTransfer.pendingRequest = null;
                        Logger.error(e3);
                        Logger.showToast(R.string.tip_import_error, (Context) activity);
                    }
                }
                break;
            case 2:
                ToolPresetMenu toolPresetMenu2 = (ToolPresetMenu) target;
                ArrayList arrayList = (ArrayList) argument;
                final TipsTransfer tipsTransfer2 = toolPresetMenu2.callbacks;
                final Activity activity2 = tipsTransfer2.activity;
                if (!tipsTransfer2.cancelled && !activity2.isFinishing() && !tipsTransfer2.busy && tipsTransfer2.exportFile == null && !tipsTransfer2.importPending) {
                    // The export works on the copy() results of the non-null tips rather than on
                    // the passed list. An empty result is raised as an exception so that it
                    // reaches the same error toast.
                    final ArrayList<Object> selectedTips = new ArrayList<Object>();
                    try {
                        for (int j = 0; j < arrayList.size(); ++j) {
                            final BrushTip tipPreset = (BrushTip) arrayList.get(j);
                            if (tipPreset != null) {
                                selectedTips.add(tipPreset.copy());
                            }
                        }
                        if (selectedTips.isEmpty()) {
                            throw new IllegalArgumentException("No tips to export");
                        }
                    } catch (Exception e4) {
                        Logger.error(e4);
                        Logger.showToast(R.string.tip_export_error, (Context) activity2);
                        break;
                    } catch (OutOfMemoryError e5) {
                        Logger.error(e5);
                        Logger.showToast(R.string.tip_export_error, (Context) activity2);
                        break;
                    }
                    // busy is set before the thread starts, so the shared guard blocks another
                    // import or export while this one runs. The dialog is stored on the transfer,
                    // and the task gets the application context instead of the activity.
                    tipsTransfer2.busy = true;
                    final JobDialog exportDialog = new JobDialog(activity2, null, null, activity2.getString(R.string.tip_export_title));
                    exportDialog.show();
                    tipsTransfer2.progressDialog = exportDialog;
                    final Context appContext = activity2.getApplicationContext();
                    new Thread(new TipsTask(tipsTransfer2, appContext, selectedTips)).start();
                    break;
                }
                break;
            case 3:
                // Clip data needs API 11, so on older versions this button does nothing.
                if (Build.VERSION.SDK_INT >= 11) {
                    ClipboardManager clipboardManager = (ClipboardManager) ((Activity) target).getSystemService("clipboard");
                    clipboardManager.setPrimaryClip(ViewUtils3.createTextClip((SpannableStringBuilder) argument));
                    break;
                }
                break;
            default:
                // Every mode other than 0 to 3 lands here; as in mode 0, an empty field is ignored
                // and errors are only logged.
                TextTool textTool = (TextTool) target;
                EditText editText2 = (EditText) argument;
                try {
                    if (editText2.getText().length() > 0) {
                        textTool.setText(editText2.getText().toString());
                    }
                } catch (Exception e6) {
                    Logger.error(e6);
                }
                break;
        }
    }
}
