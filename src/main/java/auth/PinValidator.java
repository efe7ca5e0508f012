/*
 * Checks PIN entry, both when a lock code is set and when one is checked, and shows a Material
 * alert on the given activity for each outcome. savePin checks length and confirmation, then
 * stores Utility.md5Hex of the PIN plus a new random salt in either the pin or the password fields
 * of Settings2. It enables that mode, disables the other, persists the settings and publishes them
 * as Utility.currentSettings. verifyPin recomputes the same hash with the stored salt, and on a
 * match it finishes the activity with RESULT_OK.
 */
package auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PinValidator {
    /**
     * Returns true only after the settings were saved; each false return has already shown its own
     * error dialog.
     */
    public boolean savePin(AppCompatActivity activity, PinChange request, TaskNotesDatabase.Settings2 settings) {
        // Length is checked before the entries are compared, so a three-character entry gets the
        // incomplete message even when both fields agree; four characters pass.
        if (request.pin.length() < 4) {
            AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
            dialog.setTitle(activity.getString(R.string.message_title_error));
            dialog.setMessage(activity.getString(R.string.message_pin_set_imcomplete));
            // The OK listener does nothing beyond the dialog's own dismissal.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_ok_text), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
            dialog.show();
            return false;
        }
        if (!request.pin.equals(request.confirmation)) {
            AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
            dialog.setTitle(activity.getString(R.string.message_title_pin_invalid));
            dialog.setMessage(activity.getString(R.string.message_pin_incorrect));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_ok_text), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
            dialog.show();
            return false;
        }
        // Store a salted hash of the entered value and switch the active lock mode
        if (request.primary) {
            settings.usePin = 1;
            // A new salt on every save means that saving the same PIN twice stores two different
            // hashes.
            settings.pinSalt = Utility.randomUuid();
            settings.pin = Utility.md5Hex(request.pin + settings.pinSalt);
            settings.usePassword = 0;
        } else {
            settings.usePassword = 1;
            settings.passwordSalt = Utility.randomUuid();
            settings.password = Utility.md5Hex(request.pin + settings.passwordSalt);
            settings.usePin = 0;
        }
        // The settings are persisted first, then assigned to Utility.currentSettings, so in-memory
        // readers see the new mode without reloading.
        settings.saveUpdated();
        Utility.currentSettings = settings;
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
        dialog.setTitle(activity.getString(R.string.message_pin_set));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_ok_text), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
        dialog.show();
        return true;

    }

    /**
     * Returns nothing to the caller on failure; the only success signal is the activity's
     * RESULT_OK followed by finish().
     */
    public void verifyPin(AppCompatActivity activity, PinInput request, TaskNotesDatabase.Settings2 settings) {
        // Only an empty entry is rejected here; no minimum length applies when verifying.
        if (request.pin.length() == 0) {
            AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
            dialog.setTitle(activity.getString(R.string.message_title_pin_invalid));
            dialog.setMessage(activity.getString(R.string.message_enter_pin));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_ok_text), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
            dialog.show();
            return;
        }
        // With secondary true, the entry is compared against pin/pinSalt, the fields savePin fills
        // when primary is true; with secondary false, password/passwordSalt is used.
        if (request.secondary) {
            if (!settings.pin.equals(Utility.md5Hex(request.pin + settings.pinSalt))) {
                AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
                dialog.setTitle(activity.getString(R.string.message_title_pin_invalid));
                dialog.setMessage(activity.getString(R.string.message_pin_incorrect));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_ok_text), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
                dialog.show();
                return;
            }
        } else if (!settings.password.equals(Utility.md5Hex(request.pin + settings.passwordSalt))) {
            AlertDialog dialog = new MaterialAlertDialogBuilder(activity).create();
            dialog.setTitle(activity.getString(R.string.message_title_pin_invalid));
            dialog.setMessage(activity.getString(R.string.message_pin_incorrect));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.alert_ok_text), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { } });
            dialog.show();
            return;
        }
        // An empty Intent is attached, so the caller learns success only from the result code.
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.finish();
    }
}
