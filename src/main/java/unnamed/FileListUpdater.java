/*
 * Runnable that adds or removes a font file's path in the saved font list. It closes the open font
 * dialog, persists the list and reopens the font picker.
 */
package unnamed;

import android.app.Dialog;

import java.util.ArrayList;

public final class FileListUpdater implements Runnable {
    public final int mode;
    public final TextTool screen;
    public final ArrayList files;
    public final FontVariant file;

    public FileListUpdater(TextTool textTool, ArrayList arrayList, FontVariant fontVariant, int i) {
        this.mode = i;
        this.screen = textTool;
        this.files = arrayList;
        this.file = fontVariant;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        FontVariant fontVariant = this.file;
        ArrayList arrayList = this.files;
        TextTool textTool = this.screen;
        // Mode 0 adds the path, and any other value removes it.
        switch (mode) {
            case 0:
                try {
                    Dialog dialog = textTool.fontDialog;
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    // Appends the path even if it is already listed.
                    arrayList.add(fontVariant.file.getAbsolutePath());
                    AppSettings.saveFontPaths(arrayList);
                    // The picker is reopened after saving so that it reflects the new list, and an
                    // exception at any step skips the remaining steps and is only logged.
                    textTool.showFontPicker();
                    return;
                } catch (Exception e) {
                    Logger.error(e);
                    return;
                }
            default:
                try {
                    Dialog dialog2 = textTool.fontDialog;
                    if (dialog2 != null) {
                        dialog2.cancel();
                    }
                    // ArrayList.remove(Object) drops only the first equal entry and does nothing
                    // when the path is absent.
                    arrayList.remove(fontVariant.file.getAbsolutePath());
                    AppSettings.saveFontPaths(arrayList);
                    textTool.showFontPicker();
                    return;
                } catch (Exception e2) {
                    Logger.error(e2);
                    return;
                }
        }
    }
}
