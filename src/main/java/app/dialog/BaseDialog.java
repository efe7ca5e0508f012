package app.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog extends Dialog {
    protected BaseDialog() {
        // The cast selects Dialog's Context constructor, and the Context passed is null.
        super( (Context) null );
    }
}
