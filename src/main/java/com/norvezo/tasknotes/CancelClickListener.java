/*
 * Handles the Cancel button of the tag delete confirmation alert. Its onClick does nothing, so the
 * tag and the list stay unchanged.
 */
package com.norvezo.tasknotes;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final DeleteTagClickListener deleteListener;

    CancelClickListener(DeleteTagClickListener deleteTagClickListener) {
        this.deleteListener = deleteTagClickListener;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to do here
    }
}
