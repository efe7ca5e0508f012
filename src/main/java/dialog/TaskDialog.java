/*
 * Dialog whose show() first displays the window and then has Utility widen it to full width.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

import com.norvezo.tasknotes.Utility;

public class TaskDialog extends Dialog
{
    public TaskDialog(Context paramContext)
    {
        super(paramContext);
    }

    @Override
    public void show()
    {
        super.show();

        Utility.setDialogFullWidth(this);
    }
}
