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
        // Every kind behaves identically: on cancel, the current value is stored again under
        // setting 5 with false.
        switch (this.kind) {
            case 0:
                AppSettings.putValue(5, AppSettings.currentValue(), false);
                return;
            case 1:
                AppSettings.putValue(5, AppSettings.currentValue(), false);
                return;
            default:
                AppSettings.putValue(5, AppSettings.currentValue(), false);
                return;
        }
    }
}
