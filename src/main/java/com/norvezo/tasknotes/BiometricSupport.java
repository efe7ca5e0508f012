/*
 * Reports whether fingerprint login can be offered. checkFingerprintAvailability first asks
 * whether fingerprint hardware is present, then whether a fingerprint or other biometric is
 * enrolled, and packs the answer into a FingerprintStatus. Errors from the system services are
 * caught and read as absent hardware or no enrolment.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import androidx.biometric.BiometricManager;

public abstract class BiometricSupport {

    /**
     * FingerprintManager enrolment is tried first, then BiometricManager.canAuthenticate. A null
     * FingerprintManager throws inside the try and so counts as not enrolled.
     */
    private static boolean isFingerprintEnrolled(Context context) {
        try {
            FingerprintManager fm = (FingerprintManager)
                    context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fm.hasEnrolledFingerprints()) return true;

            return BiometricManager.from(context).canAuthenticate()
                    == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) {
            return false; // treat as not enrolled
        }
    }

    public static class FingerprintStatus {
        public boolean available;   // hardware exists and a fingerprint is enrolled
        public boolean enrolled;    // true whenever fingerprint hardware exists
        public String  message;     // status message for UI

        public FingerprintStatus(boolean available, boolean enrolled, String message) {
            this.available = available;
            this.enrolled   = enrolled;
            this.message    = message;
        }
    }

    /**
     * Three outcomes: no hardware gives (false, false, ""), hardware without enrolment gives
     * (false, true, the not-enrolled text), and ready gives (true, true, "").
     */
    public static FingerprintStatus checkFingerprintAvailability(Context context) {
        if (!isFingerprintHardwarePresent(context)) {
            return new FingerprintStatus(false, false, "");
        }
        if (!isFingerprintEnrolled(context)) {
            return new FingerprintStatus(false, true,
                    context.getString(R.string.fingerprint_not_enrolled_no_settings));
        }
        return new FingerprintStatus(true, true, "");
    }

    /**
     * If the manager is null or reports no hardware, the declared system feature decides.
     */
    private static boolean isFingerprintHardwarePresent(Context context) {
        try {
            FingerprintManager fm = (FingerprintManager)
                    context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fm != null && fm.isHardwareDetected()) return true;

            // Fall back to the declared system feature
            return context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);

        } catch (Exception e) {
            return false;
        }
    }
}
