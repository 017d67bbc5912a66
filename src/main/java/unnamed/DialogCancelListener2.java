/*
 * Stores false under the rate-prompt key through AppSettings.save, with 5 as the first argument,
 * whenever the dialog it is attached to is cancelled.
 */
package unnamed;

import android.content.DialogInterface;

// Обработчик закрытия
public final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    // Тип обработчика
    public final int kind;

    public DialogCancelListener2(int type) {
        this.kind = type;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // The kind does not change the result, because 0, 1 and every other value run the same
        // save call.
        switch (this.kind) {
            case 0:
                AppSettings.save(5, AppSettings.ratePromptKey(), false);
                return;
            case 1:
                AppSettings.save(5, AppSettings.ratePromptKey(), false);
                return;
            default:
                AppSettings.save(5, AppSettings.ratePromptKey(), false);
                return;
        }
    }
}
