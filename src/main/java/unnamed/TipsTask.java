/*
 * Runnable for moving drawing tips between the app and a text file, run in one of two modes chosen
 * by which constructor built it. In import mode (type 0) it runs with the parsed tip list. It ends
 * the transfer's busy state and progress dialog, then shows a confirmation dialog with a replace
 * option. In export mode (type 1) it writes the tips as indented JSON to a dated temp file. It
 * then posts a BackgroundTask2 to the activity's UI thread carrying the file, or null on failure.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class TipsTask implements Runnable {
    public final int taskType;
    public final Context context;
    public final TipsTransfer tipsTransfer;
    public final ArrayList tips;

    /**
     * Export mode: the argument order (transfer, context, list) selects type 1.
     */
    public TipsTask(TipsTransfer tipsTransfer, Context context, ArrayList tips) {
        this.taskType = 1;
        this.tipsTransfer = tipsTransfer;
        this.context = context;
        this.tips = tips;
    }

    
    public void run() {
        boolean written;
        Throwable error = null;
        File file = null;
        switch (this.taskType) {
            case 0:
                TipsTransfer transfer = this.tipsTransfer;
                Activity activity = transfer.activity;
                // The transfer's busy flag, progress dialog and pending request are cleared before
                // any outcome is checked, so even a failed import leaves the transfer ready for
                // another run.
                transfer.busy = false;
                transfer.progressDialog.complete();
                transfer.progressDialog = null;
                PopupScrollRunnable pendingRequest = transfer.pendingRequest;
                transfer.pendingRequest = null;
                ArrayList importedTips = this.tips;
                Context context = this.context;
                // A null list means parsing failed; the error message is shown and no dialog
                // opens.
                if (importedTips == null) {
                    Logger.showMessage(R.string.tip_import_error, context);
                    break;
                } else if (!transfer.cancelled && !activity.isFinishing()) {
                    int size = importedTips.size();
                    // The unchecked replace row decides whether the imported tips replace the
                    // current ones.
                    CheckableRowView checkableRowView = new CheckableRowView(activity, false);
                    checkableRowView.setText(activity.getString(R.string.tip_import_replace));
                    checkableRowView.setImage((int) R.drawable.ic_swap);
                    checkableRowView.setChecked(false);
                    checkableRowView.setCompact(true);
                    checkableRowView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    TextView textView = new TextView(activity);
                    textView.setTextColor(MainMenuDialog.textColor);
                    textView.setTextSize(13.0f);
                    textView.setPadding(Utils.dp(8), Utils.dp(8), Utils.dp(8), 0);
                    // The hint text starts GONE (8) inside a vertical (1) layout.
                    textView.setVisibility(8);
                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(1);
                    linearLayout.setMinimumWidth(Utils.dp(260));
                    linearLayout.addView(checkableRowView);
                    linearLayout.addView(textView);
                    ImportClickListener importClickListener = new ImportClickListener(transfer, importedTips, checkableRowView, pendingRequest, context);
                    StyledDialog styledDialog = new StyledDialog(activity);
                    styledDialog.setTitleRes(R.string.tip_import_title);
                    styledDialog.setIcon(R.drawable.ic_import);
                    styledDialog.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
                    styledDialog.setContent(linearLayout);
                    // The dialog is configured from the row's current checked state and the number
                    // of imported tips before it is shown.
                    transfer.showImportDialog(styledDialog, textView, checkableRowView.getChecked(), size, importClickListener);
                    // Tapping the replace row gets the same dialog, hint text, count and import
                    // listener.
                    checkableRowView.setOnClickListener(new ToolOptionClickListener(transfer, styledDialog, textView, checkableRowView, size, importClickListener));
                    styledDialog.show();
                    break;
                } else {
                    return;
                }
            default:
                Context context2 = this.context;
                ArrayList arrayList2 = this.tips;
                TipsTransfer tipsTransfer = this.tipsTransfer;
                tipsTransfer.getClass();
                try {
                    File cacheDir = context2.getCacheDir();
                    // Before API 19 the file goes to sDraw/Tips on external storage, which must
                    // report mounted; from API 19 the app's cache directory is used.
                    if (Build.VERSION.SDK_INT < 19) {
                        if ("mounted".equals(Environment.getExternalStorageState())) {
                            cacheDir = new File(Environment.getExternalStorageDirectory(), "sDraw/Tips");
                        } else {
                            throw new IOException("External storage is not writable");
                        }
                    }
                    // The directory must already exist or be created here, or the export fails
                    // with an IOException.
                    if (cacheDir.isDirectory() || cacheDir.mkdirs()) {
                        // createTempFile adds a unique part between the date prefix and the .txt
                        // suffix, so repeated exports on the same day do not collide.
                        file = File.createTempFile(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "_sDraw_Tips_", ".txt", cacheDir);
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                // The JSON is indented by 2 spaces and encoded as UTF-8.
                                fileOutputStream.write(TipsTransfer.buildTipsJson(arrayList2).toString(2).getBytes("UTF-8"));
                            } catch (Throwable writeError) {
                                try {
                                    fileOutputStream.close();
                                } catch (Throwable closeError) {
                                    try {
                                        // addSuppressed is called through reflection so the code
                                        // also runs where that method does not exist; any
                                        // reflection failure is ignored and the write error still
                                        // propagates.
                                        Throwable.class.getDeclaredMethod("addSuppressed", new Class[]{Throwable.class}).invoke(writeError, new Object[]{closeError});
                                    } catch (Exception ignored) {
                                    }
                                }
                                throw writeError;
                            }
                            fileOutputStream.close();
                            written = true;
                        } catch (Exception | OutOfMemoryError ioError) {
                            error = ioError;
                            written = false;
                        }
                    } else {
                        throw new IOException("Cannot create export directory: " + cacheDir);
                    }
                } catch (Exception | OutOfMemoryError setupError) {
                    error = setupError;
                    written = false;
                }
                // A partly written file is deleted and null is passed on, so the UI step sees
                // failure as a null file.
                if (!written) {
                    Logger.error(error);
                    TipsTransfer.deleteFile(file);
                    file = null;
                }
                // The result is handed back on the UI thread as a BackgroundTask2 with the value
                // 6.
                tipsTransfer.activity.runOnUiThread(new BackgroundTask2(tipsTransfer, file, context2, 6));
                return;
        }
    }

    /**
     * Import mode: the argument order (transfer, list, context) selects type 0.
     */
    public TipsTask(TipsTransfer tipsTransfer, ArrayList tips, Context context) {
        this.taskType = 0;
        this.tipsTransfer = tipsTransfer;
        this.tips = tips;
        this.context = context;
    }
}
