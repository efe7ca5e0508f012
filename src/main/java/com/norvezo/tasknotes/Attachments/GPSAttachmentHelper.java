/*
 * Attaches the device's current location to a note or a task. attachLocation is the entry point.
 * It checks the free-attachment limit and makes sure location services are on, offering the system
 * settings screen through settingsLauncher if they are not. It then asks for permission and hands
 * off to fetchCurrentLocation. That method asks for one high-accuracy fix and falls back to
 * requestLocationUpdates when the fix is missing, cancelled or failed. Both paths end in
 * onLocationFound, which reverse-geocodes the fix and shows an edit dialog whose Save button
 * stores an attachment record and notifies the listener that matches the row type.
 */
package com.norvezo.tasknotes.Attachments;

import app.analytics.AdBannerHelper;
import dialog.TaskDialog;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvezo.tasknotes.Attachments.enums.AttachmentRowType;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.PermissionHelper;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Date;
import java.util.List;

public class GPSAttachmentHelper {

    /**
     * Supplies the activity and the database; every UI, permission and database call goes through
     * getActivity or getDatabase, which read from this host.
     */
    AttachmentHost host;
    /**
     * All five listeners may be null; each use below checks for null first, so a missing listener
     * just skips that notification.
     */
    listeners.OnNoteAttachListener noteAttachListener;
    listeners.OnNoteRowListener noteRowListener;
    listeners.OnMainNoteListener mainNoteListener;
    listeners.OnAttachedListener attachedListener;
    callbacks.OnTaskAttachListener taskAttachListener;

    /**
     * These intervals apply only to the fallback in requestLocationUpdates: 10000 ms asks for a
     * fix about every 10 s, and 2000 ms accepts fixes no faster than every 2 s.
     */
    private long locationIntervalMs = 10000;
    private long fastestIntervalMs = 2000;
    /**
     * Stays null until registerSettingsLauncher runs, and requestLocationSettings launches through
     * it.
     */
    private ActivityResultLauncher settingsLauncher;
    /**
     * Reassigned by both fetchCurrentLocation and requestLocationUpdates, so it holds whichever
     * client was created last.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Kept in a field so the callback can pass itself to removeLocationUpdates once a fix arrives.
     */
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    // Pending parameters
    private Integer noteId;
    /**
     * These fields are written only by requestLocationSettings and read only by onSettingsResult,
     * carrying the attach arguments across the settings round trip; a second request before the
     * first returns overwrites them.
     */
    private String noteUid;
    private Integer taskLevel;
    private String parentTaskUid;
    private RecyclerView recyclerView;
    private AttachmentRowType rowType;

    /**
     * Only stores the host; the caller must also call registerSettingsLauncher before the settings
     * path can work.
     */
    public GPSAttachmentHelper(AttachmentHost host) {
        this.host = host;
    }

    /**
     * Saves the arguments into the pending fields before launching, so they are already set when
     * onSettingsResult fires; launching needs settingsLauncher from registerSettingsLauncher.
     */
    private void requestLocationSettings(RecyclerView recyclerView, Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid, AttachmentRowType rowType) {
        try {
            // Construct intent to open System Location Settings
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            // Store pending state so we can resume after settings
            this.noteId = noteId;
            this.noteUid = noteUid;
            this.taskLevel = taskLevel;
            this.parentTaskUid = parentTaskUid;
            this.recyclerView = recyclerView;
            this.rowType = rowType;

            // Launch the settings screen
            settingsLauncher.launch(intent);

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Builds an attachment record from the fix and the dialog text, inserts it, and returns the
     * new row id; taskLevel and parentTaskUid are not written to the record here.
     */
    private long saveLocationAttachment(Location location, String placeName, String description,
                                        Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid) {
        // AttachmentRecord is an inner class, so it is created through a database instance from
        // the host.
        TaskNotesDatabase.AttachmentRecord attachment = getDatabase().new AttachmentRecord();
        attachment.noteId = noteId;
        attachment.noteUid = noteUid;
        attachment.attachedOn = new Date();
        // Stores a formatted location string from Utility and, separately, the raw latitude and
        // longitude doubles.
        attachment.attachmentLocation = Utility.formatLocation(location);
        attachment.latitude = location.getLatitude();
        attachment.longitude = location.getLongitude();

        // Optional fix values are stored as a 1/0 flag plus the value; when a flag is 0 the value
        // field is left at the record's default, so readers should check the flag first.
        attachment.hasAccuracy = location.hasAccuracy() ? 1 : 0;
        if (location.hasAccuracy())
            attachment.accuracy = location.getAccuracy();

        attachment.hasAltitude = location.hasAltitude() ? 1 : 0;
        if (location.hasAltitude())
            attachment.altitude = location.getAltitude();

        attachment.hasSpeed = location.hasSpeed() ? 1 : 0;
        if (location.hasSpeed())
            attachment.speed = location.getSpeed();

        // The title text from the dialog, which may be empty when geocoding found nothing or the
        // user cleared it.
        attachment.locationAddress = placeName;
        attachment.attachmentName = "";
        attachment.remarks = description;

        attachment.attachmentType = 5; // location attachment
        attachment.attachmentAvailable = 1;

        // The record keeps the id through a narrowing int cast, while the full long is returned to
        // the caller.
        long id = attachment.insertNew();
        attachment.attachmentId = (int) id;

        return id;
    }


    /**
     * Saves first, then notifies by row type. A MainNoteAttachment calls mainNoteListener with
     * true and then attachedListener with the new id. A TaskAttachment calls taskAttachListener
     * with the RecyclerView and the id. Any other row type is saved without notification.
     */
    private void notifyAttachmentSaved(RecyclerView recyclerView, String description, Location location, String placeName, Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid, AttachmentRowType rowType) {
        long attachmentId = saveLocationAttachment(location, placeName, description, noteId, noteUid, taskLevel, parentTaskUid);

        if (rowType == AttachmentRowType.MainNoteAttachment && mainNoteListener != null) {
            mainNoteListener.onMainNoteChanged(true);
        }

        if (rowType == AttachmentRowType.MainNoteAttachment && attachedListener != null) {
            attachedListener.onAttached(noteId, true, attachmentId, false);
        } else if (rowType == AttachmentRowType.TaskAttachment && taskAttachListener != null) {
            taskAttachListener.onTaskAttached(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, true, attachmentId);
        }
    }

    /**
     * Builds the edit dialog for one fix: coordinates are read-only with a copy button, the place
     * name is prefilled with the geocoded address, and the description starts empty.
     */
    private void showLocationDialog(RecyclerView recyclerView, Location location, String address, Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid, AttachmentRowType rowType) {
        try {
            TaskDialog dialog = new TaskDialog(getActivity());

            // Show keyboard when dialog opens
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // Inflate layout
            try {
                // A layout failure is only logged here, and execution continues; later view
                // lookups then fall through to the outer catch.
                dialog.setContentView(R.layout.dialog_add_location);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            // Make dialog background transparent
            try {
                // Failure to make the background transparent is ignored, since the dialog still
                // works with the default background.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception ignored) {
            }

            // Sets up the ad banner inside the dialog layout, so it runs after setContentView.
            AdBannerHelper.initDialogAd(dialog, getActivity());

            TextView coordinatesView = (TextView) dialog.findViewById(R.id.txtCoordinates);
            ImageView copyButton = (ImageView) dialog.findViewById(R.id.imgCopy);
            // Copies the coordinate text exactly as shown, for example "51.5, -0.12", to the
            // clipboard and confirms with a long toast.
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip label comes from the place_name string, but the content is the
                        // coordinates text.
                        ClipData clip = ClipData.newPlainText(getActivity().getString(R.string.place_name), coordinatesView.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.copied), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });

            EditText placeInput = dialog.findViewById(R.id.edtPlaceName);
            EditText descInput = dialog.findViewById(R.id.edtDescription);

            // Set default values
            coordinatesView.setText(location.getLatitude() + ", " + location.getLongitude());
            // Receives the reverse-geocoded first address line, or "" when none was found.
            placeInput.setText(address);
            descInput.setText("");

            // Move cursor to end in description field
            descInput.setSelection(descInput.getText().length());

            // Save button click
            MaterialButton btnSave = dialog.findViewById(R.id.btnSaveLocation);
            // Trimmed text is saved, so a whitespace-only description or title becomes "". The
            // dialog is dismissed only after notifyAttachmentSaved returns.
            btnSave.setOnClickListener(v -> {
                String desc = descInput.getText().toString().trim();
                String title = placeInput.getText().toString().trim();
                notifyAttachmentSaved(recyclerView, desc, location, title, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                dialog.dismiss();
            });

            // Cancel via X
            ImageView btnClose = dialog.findViewById(R.id.btnClose);
            // Closing saves nothing; no record is created unless Save is pressed.
            btnClose.setOnClickListener(v -> dialog.dismiss());

            // Focus description field and show dialog
            descInput.requestFocus();
            // Focus is requested before show so that, together with SOFT_INPUT_STATE_VISIBLE, the
            // keyboard opens on the description field.
            dialog.show();

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Asks the platform Geocoder for at most one address and returns its first line. It returns ""
     * when no geocoder is present, when the list is empty, or when the lookup throws.
     * getAddressLine can still return null, which onLocationFound turns into "".
     */
    private String reverseGeocode(Geocoder geocoder, Location location) {
        String placeName = "";
        try {
            if (Geocoder.isPresent()) {
                List<Address> addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                if (!addresses.isEmpty()) {
                    placeName = addresses.get(0).getAddressLine(0);
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
        return placeName;
    }

    /**
     * Does nothing unless fine or coarse location permission is granted. A successful non-null fix
     * goes to onLocationFound. A null result or a cancelled task falls back to continuous updates.
     */
    private void fetchCurrentLocation(RecyclerView recyclerView, Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid, AttachmentRowType rowType) {
        try {
            // The token source is local and never cancelled in this class, so the cancelled branch
            // is reached only if the location library cancels the task itself.
            CancellationTokenSource cts = new CancellationTokenSource();

            // Check permission before accessing location
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                // Initialize a FusedLocationProviderClient
                locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

                // Request current location
                Task<Location> currentLocationTask = locationClient.getCurrentLocation(
                        LocationRequest.PRIORITY_HIGH_ACCURACY,
                        cts.getToken()
                );

                currentLocationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            Location location = task.getResult();
                            if (location != null) {
                                onLocationFound(recyclerView, location, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                            } else {
                                requestLocationUpdates(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                            }
                        } else if (task.isCanceled()) {
                            requestLocationUpdates(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                        }
                    }
                });

                // A failed task is neither successful nor cancelled, so the complete listener
                // above does nothing for it. Only this listener starts the fallback, which keeps
                // it from starting twice.
                currentLocationTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        requestLocationUpdates(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                    }
                });

            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Retries when the settings activity returns (it usually reports RESULT_CANCELED) and location
     * is now actually on.
     * The retry uses the arguments stored by requestLocationSettings.
     */
    private void onSettingsResult(ActivityResult result) {
        // Any other result code is ignored; the code relies on the live isLocationEnabled check,
        // not on the result code.
        if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == Activity.RESULT_CANCELED) {
            try {
                // If location is still off, nothing is shown and no retry happens. Otherwise
                // attachLocation runs again from the start, including the pro check and the
                // listener calls.
                if (Utility.isLocationEnabled(getActivity())) {
                    // Location is now enabled, try attaching again
                    attachLocation(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    }

    /**
     * Runs its steps in a fixed order: pro gate, main-note listeners, location-enabled check,
     * permission request, then fetch. Each step can end the flow early.
     */
    public void attachLocation(RecyclerView recyclerView, Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid, AttachmentRowType rowType) {
        try {
            // A non-pro user with a count of 0 or less gets only the upgrade prompt; the count is
            // only read here, not decreased.
            if (!Utility.isProUser() && Utility.freeAttachmentCount <= 0) {
                Utility.showProUpgrade(getActivity(), Utility.pro_upgrade_type.attachments);
                return;
            }
            // These notifications fire before the GPS and permission checks, so they happen even
            // when the flow stops at a disabled GPS or a denied permission.
            if (rowType == AttachmentRowType.MainNoteAttachment && noteAttachListener != null) {
                noteAttachListener.onNoteAttach();
            }

            if (rowType == AttachmentRowType.MainNoteAttachment && noteRowListener != null) {
                noteRowListener.onNoteRowChanged(false);
            }
            // The dialog has only a positive button; dismissing it any other way leaves the attach
            // abandoned.
            if (!Utility.isLocationEnabled(getActivity())) {
                AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity()).create();
                dialog.setTitle(getActivity().getString(R.string.gps));
                dialog.setMessage(getActivity().getString(R.string.gps_is_not_enabled));
                dialog.setIcon(R.drawable.ic_location_on_black_24dp);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestLocationSettings(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                            }
                        });

                dialog.show();
            }

            // After the dialog is shown, this returns at once; the attach resumes only through
            // onSettingsResult if the user turns location on from the settings screen.
            if (!Utility.isLocationEnabled(getActivity())) {
                return;
            }

            // The returned flag covers permission that is already granted; a grant that arrives
            // later is handled in the callback below.
            boolean isPermissionGranted = PermissionHelper.requestPermission(getActivity(), 43, host, new ActivityCompat.OnRequestPermissionsResultCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    try {
                        // Only the first result is checked; an empty array, as when the request is
                        // interrupted, counts as denied and shows the denial toast.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            fetchCurrentLocation(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                        } else {
                            Toast.makeText(getActivity(), String.format("%s %s", getActivity().getString(R.string.gps), getActivity().getString(R.string.permission_denied)),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // Already-granted permission fetches directly after a short toast; if
            // fetchCurrentLocation throws, the updates fallback is tried instead.
            if (isPermissionGranted) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.permission_is_already_granted), Toast.LENGTH_SHORT).show();
                try {
                    fetchCurrentLocation(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                } catch (Exception ex) {
                    Utility.handleException(ex);
                    requestLocationUpdates(recyclerView, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                }
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }

    }

    /**
     * Routes results from the system settings screen to onSettingsResult. It must run before any
     * requestLocationSettings call, and AndroidX requires this registration before the activity
     * reaches the STARTED state.
     */
    public void registerSettingsLauncher() {
        settingsLauncher = getActivity().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSettingsResult(result)
        );
    }

    /**
     * Replaces all five listeners at once; passing null for any of them just turns off that
     * notification.
     */
    public void setListeners(listeners.OnNoteAttachListener noteAttachListener, listeners.OnNoteRowListener noteRowListener, listeners.OnMainNoteListener mainNoteListener,
                             listeners.OnAttachedListener attachedListener, callbacks.OnTaskAttachListener taskAttachListener) {
        this.noteAttachListener = noteAttachListener;
        this.noteRowListener = noteRowListener;
        this.mainNoteListener = mainNoteListener;
        this.attachedListener = attachedListener;
        this.taskAttachListener = taskAttachListener;
    }

    /**
     * The single setters below each replace one listener, leaving the others as they are.
     */
    public void setNoteAttachListener(listeners.OnNoteAttachListener noteAttachListener) {
        this.noteAttachListener = noteAttachListener;
    }

    public void setMainNoteListener(listeners.OnMainNoteListener mainNoteListener) {
        this.mainNoteListener = mainNoteListener;
    }

    public void setAttachedListener(listeners.OnAttachedListener attachedListener) {
        this.attachedListener = attachedListener;
    }

    public void setNoteRowListener(listeners.OnNoteRowListener noteRowListener) {
        this.noteRowListener = noteRowListener;
    }

    public void setTaskAttachListener(callbacks.OnTaskAttachListener taskAttachListener) {
        this.taskAttachListener = taskAttachListener;
    }

    /**
     * Reads the activity from the host on every call, so a host that swaps its activity is picked
     * up.
     */
    public AppCompatActivity getActivity() {
        return host.getHostActivity();
    }

    public TaskNotesDatabase getDatabase() {
        return host.getNoteDatabase();
    }

    /**
     * Reverse-geocodes the fix, replaces a null place name with "", and posts the dialog through
     * runOnUiThread. That lets it work from either the one-shot task callback or the updates
     * callback.
     */
    protected void onLocationFound(RecyclerView recyclerView, final Location location, Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid, AttachmentRowType rowType) {
        try {
            Geocoder geocoder = new Geocoder(getActivity());

            String placeName = "";
            if (Geocoder.isPresent()) {
                placeName = reverseGeocode(geocoder, location);
            }

            if (placeName == null) {
                placeName = "";
            }

            try {
                // A final copy is needed because placeName is reassigned above, and the anonymous
                // Runnable can only capture an effectively final local.
                String finalPlaceName = placeName;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLocationDialog(recyclerView, location, finalPlaceName, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                    }
                });
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Builds a high-accuracy request with the 10 s and 2 s intervals. It registers a callback that
     * removes itself when a non-null fix arrives and then passes that fix to onLocationFound. If
     * neither location permission is granted, nothing is registered and no callback ever arrives.
     */
    protected void requestLocationUpdates(RecyclerView recyclerView, Integer noteId, String noteUid, Integer taskLevel, String parentTaskUid, AttachmentRowType rowType) {
        try {
            // Request Latest Location Data
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Set the Desired Interval For Active location Updates
            locationRequest.setInterval(locationIntervalMs);
            // Set the Fastest Interval For Implicit Location Updates
            locationRequest.setFastestInterval(fastestIntervalMs);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();

            // Check if GPS is turned On or Off
            SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
            // The returned settings task is not observed, so this check neither blocks nor changes
            // the update request below.
            settingsClient.checkLocationSettings(locationSettingsRequest);

            // Initialize Location Services
            locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    // The loop has no break: every non-null location in one result reaches
                    // onLocationFound, so a result holding two fixes opens two dialogs.
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            // Location Received, So Stop updates
                            locationClient.removeLocationUpdates(locationCallback);
                            onLocationFound(recyclerView, location, noteId, noteUid, taskLevel, parentTaskUid, rowType);
                        }
                    }
                }
            };
            // Request Location Updates
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Updates are delivered on the calling thread's Looper from Looper.myLooper().
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

}
