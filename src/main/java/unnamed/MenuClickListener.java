/*
 * Runs one main-menu command per click, chosen by switchId, against the menu's activity and
 * drawing core. Most commands close the menu and then open a screen, save, export, paste, undo or
 * redo. Rename hides the menu instead and shows an input dialog. The memory command keeps at most
 * one sub-dialog, held in the menu's subDialog field. Share runs on a new thread behind a job
 * dialog, and errors in rename, memory, share and paste are logged, not thrown.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.AboutActivity;
import com.zalverio.FP_sDraw.screens.MainActivity;
import com.zalverio.FP_sDraw.screens.OpenProjectActivity;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

public final class MenuClickListener implements View.OnClickListener {
    /**
     * 0 rename, 1 memory, 2 share, 3 save, 4 open, 5 PNG export, 6 pick image, 7 paste, 8
     * settings, 9 new project, 10 about, 11 undo, and any other value redo.
     */
    public final int switchId;
    public final MainMenuDialog menu;

    public MenuClickListener(MainMenuDialog mainMenuDialog, int switchId) {
        this.switchId = switchId;
        this.menu = mainMenuDialog;
    }

    @Override
    public final void onClick(View view) {
        EditText editText;
        MainActivity activity;
        switch (this.switchId) {
            case 0:
                activity = this.menu.activity;
                DrawCore mDrawCore = this.menu.state;
                // Rename needs a core with an open project; otherwise the click does nothing and
                // the menu stays open.
                if (mDrawCore != null && mDrawCore.project != null) {
                    try {
                        // The menu is hidden rather than closed, and the listeners built below are
                        // still handed this menu.
                        this.menu.hide();
                        editText = new EditText(activity);
                        editText.setTextColor(MainMenuDialog.textColor);
                        editText.setBackgroundColor(Color.argb(30, 255, 255, 255));
                        editText.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp(270), -2));
                        editText.setHint(R.string.new_project_name);
                        // Names are capped at 255 characters. The field starts with the current
                        // project name, and IME option 6 gives the keyboard a Done action.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
                        editText.setText(mDrawCore.project.getName2());
                        editText.setImeOptions(6);
                        editText.setSingleLine(true);
                        if (Build.VERSION.SDK_INT >= 21)
                            ViewUtils.showSoftInputOnFocus(editText);
                        LinearLayout ll = new LinearLayout(activity);
                        ll.addView(editText);
                        StyledDialog builder = new StyledDialog(activity);
                        builder.setTitleRes(R.string.rename_project);
                        builder.setMessageRes(R.string.enter_new_project_name);
                        builder.setContent(ll);
                        int argb = Color.argb(60, 100, 255, 100);
                        builder.positiveButton.setBackgroundColor(argb);
                        // The Rename button's listener is handed the menu and the text field;
                        // Cancel gets no listener.
                        DialogClickListener2 dialogClickListener2 = new DialogClickListener2(this.menu, editText, 0);
                        builder.setPositiveButtonRes(R.string.rename, R.drawable.ic_edit, dialogClickListener2);
                        builder.setNegativeButtonRes(R.string.cancel, R.drawable.ic_cancel, null);
                        Dialog dialog = builder.show();
                        // This listener takes the Dialog returned by show(), so it can only be
                        // attached once the dialog is on screen.
                        DialogEditorActionListener dialogEditorActionListener3 = new DialogEditorActionListener(this.menu, editText, dialog, 1);
                        editText.setOnEditorActionListener(dialogEditorActionListener3);
                        Utils.showKeyboard(editText, true);
                        return;
                    } catch (Exception ex) {
                        Logger.error(ex);
                        return;
                    }
                } else {
                    return;
                }

            case 1:
                // While subDialog is set, further clicks on this entry do nothing.
                if (this.menu.subDialog == null) {
                    try {
                        this.menu.subDialog = new MemoryDialog(this.menu.activity, this.menu.state).dialog;
                        this.menu.subDialog.setOnDismissListener(new DismissClearListener(this.menu));
                        this.menu.subDialog.show();
                        return;
                    } catch (Exception | OutOfMemoryError ex) {
                        Dialog dialog;
                        Throwable throwable = ex;
                        dialog = this.menu.subDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        this.menu.subDialog = null;
                        Logger.error(throwable);
                        return;
                    }
                } else {
                    return;
                }

            case 2: {
                // The menu closes before any check, so even a share that cannot run (no core,
                // project or context) still dismisses it.
                this.menu.close();
                DrawCore drawCore = this.menu.state;
                Logger.log("CLICK: Share");
                if (drawCore != null) {
                    try {
                        Project project = drawCore.project;
                        Context context = drawCore.activity;
                        if (project != null && context != null) {
                            String title = context.getString(R.string.share) + "...";
                            JobDialog jobDialog = new JobDialog(context, null, null, title);
                            jobDialog.show();
                            // BackgroundTask in mode 2 gets the project, context, core and job
                            // dialog and runs on its own thread, so the click returns at once.
                            new Thread(new BackgroundTask(project, context, drawCore, jobDialog, 2)).start();
                        }
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
                return;
            }

            case 3:
                MainMenuDialog.saveProject(this.menu.state);
                this.menu.close();
                return;

            case 4:
                Activity activity2 = this.menu.activity;
                Intent intent = new Intent(activity2, OpenProjectActivity.class);
                // Request code 286 is passed back with the result to the activity's
                // onActivityResult.
                activity2.startActivityForResult(intent, 286);
                activity2.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                this.menu.close();
                return;

            case 5:
                MainMenuDialog.exportImage(this.menu.state, Bitmap.CompressFormat.PNG);
                this.menu.close();
                return;

            case 6:
                // The menu is closed before the image picker starts.
                this.menu.close();
                MainMenuDialog.pickImage(this.menu.activity);
                return;

            case 7: {
                DrawCore drawCore = this.menu.state;
                try {
                    // Below API 11 the paste does nothing.
                    if (Build.VERSION.SDK_INT >= 11) {
                        ClipboardManager clipboardManager = (ClipboardManager) this.menu.activity.getSystemService("clipboard");
                        // The clipboard is queried again at each step, and the check stops at the
                        // first missing piece: manager, clip, items, first item, or its URI.
                        if (clipboardManager != null && clipboardManager.getPrimaryClip() != null
                                && clipboardManager.getPrimaryClip().getItemCount() != 0
                                && ViewHelper.firstClipItem(clipboardManager.getPrimaryClip()) != null
                                && ViewHelper.firstClipItem(clipboardManager.getPrimaryClip()).getUri() != null) {
                            // Only the URI path is tested, case-insensitively. For example,
                            // /external/images/media/12 passes because it contains "image", while
                            // /doc.pdf fails, and then neither branch runs and the menu stays
                            // open.
                            String path = ViewHelper.firstClipItem(clipboardManager.getPrimaryClip()).getUri().getPath();
                            // only image-like clipboard content is pasted
                            if (path != null && (path.toLowerCase().endsWith(".jpg")
                                    || path.toLowerCase().endsWith(".png") || path.toLowerCase().contains("image"))) {
                                this.menu.close();
                                Uri uri = ViewHelper.firstClipItem(clipboardManager.getPrimaryClip()).getUri();
                                ImageInserter pasteTool = new ImageInserter(drawCore, uri);
                                // The paste tool records the active instrument as the one to
                                // return to.
                                pasteTool.nextTool = drawCore.activeInstrument;
                                drawCore.setInstrument(pasteTool);
                            }
                        } else {
                            // With no URI on the clipboard, the paste row is hidden (8 is
                            // View.GONE) and the menu stays open.
                            this.menu.pasteRow.setVisibility(8);
                        }
                    }
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                return;
            }

            case 8:
                activity = this.menu.activity;
                Intent intent2 = new Intent(activity, SettingsScreen.class);
                activity.startActivity(intent2);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                this.menu.close();
                return;

            case 9:
                this.menu.state.newProject(false);
                this.menu.close();
                return;

            case 10:
                activity = this.menu.activity;
                Intent intent3 = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent3);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                this.menu.close();
                return;

            case 11:
                // Undo and redo are skipped when there is no project, but the menu closes either
                // way.
                if (this.menu.state.project != null) {
                    DrawCore mDrawCore3 = this.menu.state;
                    mDrawCore3.undo();
                }

                this.menu.close();
                return;

            default:
                if (this.menu.state.project != null) {
                    DrawCore mDrawCore2 = this.menu.state;
                    mDrawCore2.redo();
                }

                this.menu.close();
        }
    }
}
