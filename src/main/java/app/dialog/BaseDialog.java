package app.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog extends Dialog {
    protected BaseDialog(Context context) {
        // Dialog reads its theme from the context, so a subclass passes its own.
        super(context);
    }
}
