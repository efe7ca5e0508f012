/*
 * Drives a RecyclerView of one note's attachment records, in grid or list form. Each row gets its
 * labels and a Glide thumbnail, chosen by the record's attachment type and by whether its file can
 * still be reached. A tap acts by type: file types go to FileOpener, type 4 opens an audio dialog
 * and type 5 opens a map; a long press opens a popup menu whose choices run through onMenuAction.
 * The audio dialog methods share the mediaPlayer, visualizer and dialog-view fields and a Handler
 * loop that moves the seek bar once a second, so only one dialog's player is tracked at a time.
 * Route building keeps its origin and destination in Utility's static location fields across
 * calls, and a sketch request that cannot launch is kept in pendingItem for reopenPendingSketch.
 */
package com.norvezo.tasknotes;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.safedk.android.utils.Logger;

import app.analytics.AdBannerHelper;
import app.analytics.FileOpener;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import dialog.TaskDialog;
import upload.media.MediaUploadHelper;
import upload.media.UploadItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Extends the raw RecyclerView.Adapter, so onBindViewHolder receives a plain ViewHolder and casts
 * it. The row list, layout type and thumbnail size are fixed by the constructor, and the
 * RecyclerView reference arrives later through onAttachedToRecyclerView.
 */
public class AttachmentGridRecyclerViewDataAdapter extends RecyclerView.Adapter{
    /**
     * Waveform view created fresh in each showAudioPlayerDialog call; the Visualizer's FFT
     * callback pushes its capture bytes into whichever instance is current.
     */
    private WaveformView visualizerView;
    /**
     * At most one Visualizer is held: startVisualizer releases the previous one before creating
     * another, and closing the audio dialog releases it and sets this back to null.
     */
    private Visualizer visualizer;
    /**
     * Seek bar of the open audio dialog, measured in milliseconds of playback. updateProgress,
     * stopPlayback and the completion listener all write to it, so it must be bound before
     * startPlayback runs.
     */
    private SeekBar seekBar;
    private TextView positionText;
    /**
     * Its icon shows play when stopped is true and pause otherwise; every method that changes
     * stopped also swaps this icon.
     */
    private FloatingActionButton playButton;
    private TextView infoText;
    private TextView titleText;
    private AppCompatActivity activity;
    private RequestManager glide;
    /**
     * Used by openSketch to look up the owning note, including when openSketch is called again
     * from reopenPendingSketch.
     */
    private TaskNotesDatabase repository;
    /**
     * Told when rows are removed (onAttachmentsChanged) and handed to each view holder, which also
     * reports an emptied list (onAttachmentsEmpty). It may be null, and every call site checks for
     * that.
     */
    AttachmentCallback callback;
    /**
     * Shared by the audio dialog methods; recreated on each startPlayback and released and set
     * back to null when the audio dialog is dismissed.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * True while the player is not running; the play button resumes when this is true and pauses
     * otherwise. It starts as true, so a tap before startPlayback succeeds is treated as a resume.
     */
    private boolean stopped = true;
    /**
     * Target thumbnail height in pixels for the LINEAR layout's Glide override; the grid options
     * ignore it. The 150 default is replaced by the constructor argument.
     */
    int thumbnailSize = 150;
    /**
     * Null until onAttachedToRecyclerView runs; the delete flow reads its layout manager to reset
     * the grid span count.
     */
    private RecyclerView recyclerView;
    public enum AttachmentLayoutType {
        GRID,
        LINEAR
    }
    /**
     * Selects the row layout in onCreateViewHolder and the Glide options in bindItem; a value that
     * is neither GRID nor LINEAR gets the grid layout.
     */
    AttachmentLayoutType layoutType;

    /**
     * Record whose sketch was requested. It stays set when openSketch returns without launching
     * (missing permission or URI access), so reopenPendingSketch can try again, and it is cleared
     * once the sketch screen starts.
     */
    TaskNotesDatabase.AttachmentRecord pendingItem = null;

    /**
     * Not a row index: the constructor's value is only used by openMapsForAttachment, as the id
     * whose type-5 attachments form the route.
     */
    int position = 0;
    /**
     * The constructor stores the caller's list reference itself, so removals and replacements made
     * by the view holders change that same list.
     */
    private ArrayList<TaskNotesDatabase.AttachmentRecord> items = new ArrayList<>();

    /**
     * Stores every argument as given, with nothing loaded or copied here; recyclerView stays null
     * until the adapter is attached.
     */
    public AttachmentGridRecyclerViewDataAdapter(int position,
                                                 AttachmentLayoutType layoutType,
                                                 int thumbnailSize,
                                                 AppCompatActivity activity,
                                                 ArrayList<TaskNotesDatabase.AttachmentRecord> items,
                                                 TaskNotesDatabase repository,
                                                 RequestManager glide,
                                                 AttachmentCallback callback){
        super();
        this.position = position;
        this.items = items;
        this.glide = glide;
        this.activity = activity;
        this.repository = repository;
        this.callback = callback;
        this.layoutType = layoutType;
        this.thumbnailSize = thumbnailSize;
    }

    /**
     * Treats duration as whole seconds and returns h:mm:ss with hours wrapped at 24. For example,
     * 3725 gives 1:02:05, and 90000 (25 hours) gives 1:00:00. startPlayback passes the player
     * length after converting milliseconds to rounded-up seconds.
     */
    public static String formatDuration(long duration) {
        long seconds = duration % 60;
        long minutes = (duration / 60) % 60;
        long hours = (duration / 3600) % 24;
        @SuppressLint("DefaultLocale") String formattedDuration = String.format("%d:%02d:%02d", hours, minutes, seconds);
        return formattedDuration;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the adapter; progressUpdater runs there.
     */
    Handler handler = new Handler();

    /**
     * One tick of the seek-bar loop: updateProgress reposts this same Runnable 1000 ms later while
     * the player is playing. pausePlayback, stopPlayback and the completion listener remove
     * pending posts to end the loop.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                updateProgress();
            } catch(Exception ex){
                Utility.handleException(ex);
            }
        }
    };

    /**
     * Attaches a Visualizer to the current player's audio session, so mediaPlayer must already
     * exist. resumePlayback calls this again on each resume, which is why any earlier instance is
     * released first.
     */
    private void startVisualizer(){
        try {
            if (visualizer != null) {
                visualizer.release();
            }
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // Registers for FFT data only (waveform flag false, FFT flag true) at half the maximum
            // capture rate, so the waveform callback stays empty and the view is fed FFT bytes.
            visualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                          int samplingRate) {
                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            try {
                                visualizerView.setWaveData(bytes);
                            } catch(Exception ex){
                                Utility.handleException(ex);
                            }
                        }
                    }, Visualizer.getMaxCaptureRate() / 2, false, true);
            // Uses the largest capture size the device reports; the range array holds the minimum
            // at index 0 and the maximum at index 1.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setEnabled(true);
        } catch (RuntimeException ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Builds the long-press menu for one row. The record comes from the view tag set in bindItem,
     * and pos is the adapter position read at long-press time; both are passed unchanged to
     * onMenuAction.
     */
    private void showPopupMenu(View view,AttachmentViewHolder viewHolder,int pos) {
        try {
            Context wrapper = new ContextThemeWrapper(activity, R.style.Theme_Popup_Material2);
            final PopupMenu popup = new PopupMenu(wrapper, view, Gravity.TOP);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.attachment_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onMenuAction(item, view, viewHolder, pos);
                }
            });

            TaskNotesDatabase.AttachmentRecord a = (TaskNotesDatabase.AttachmentRecord) view.getTag();
            MenuItem sketch = popup.getMenu().findItem(R.id.menu_attachment_sketch);
            MenuItem addNote = popup.getMenu().findItem(R.id.menu_attachment_add_note);
            MenuItem editNote = popup.getMenu().findItem(R.id.menu_attachment_edit_note);
            MenuItem navigate = popup.getMenu().findItem(R.id.menu_attachment_navigate_to);
            MenuItem setStartPoint = popup.getMenu().findItem(R.id.menu_attachment_set_origin);
            MenuItem setEndPoint = popup.getMenu().findItem(R.id.menu_attachment_set_destination);
            MenuItem showRoutesInMaps = popup.getMenu().findItem(R.id.menu_attachment_open_in_maps);

            // Non-pro users still see the three route items, marked with a lock icon; the upgrade
            // prompt itself is raised in onMenuAction when one of them is picked.
            if(Utility.isProUser() == false) {
                setStartPoint.setIcon(R.drawable.baseline_lock_orange_16dp);
                setEndPoint.setIcon(R.drawable.baseline_lock_orange_16dp);
                showRoutesInMaps.setIcon(R.drawable.baseline_lock_orange_16dp);
            }

            // Navigation and route items need coordinates, so they appear only for type 5 records,
            // the type whose latitude and longitude the rest of the adapter reads.
            if (a.attachmentType == 5) {
                navigate.setVisible(true);
                setStartPoint.setVisible(true);
                setEndPoint.setVisible(true);
                showRoutesInMaps.setVisible(true);
            } else {
                navigate.setVisible(false);
                setStartPoint.setVisible(false);
                setEndPoint.setVisible(false);
                showRoutesInMaps.setVisible(false);
            }
            // Sketch editing is offered only for type 8 records.
            if (a.attachmentType == 8) {
                sketch.setVisible(true);
            } else {
                sketch.setVisible(false);
            }

            // Exactly one of add note and edit note is shown. Remarks that are null, empty or only
            // whitespace count as no note, the same test bindItem uses.
            if (a.remarks != null && a.remarks.trim().length() > 0) {
                addNote.setVisible(false);
                editNote.setVisible(true);
            } else {
                addNote.setVisible(true);
                editNote.setVisible(false);
            }
            Utility.forceShowMenuIcons(popup);
            popup.show();
        } catch(Exception ex) {
        }
    }

    /**
     * Builds a maps directions URL from the attachments in list order. One record gives only an
     * origin, and two give an origin and a destination. Three or more use the first as origin, the
     * last as destination and the middle ones as waypoints, with driving mode; for records A, B,
     * C, D the waypoints part is B|C. A null or empty list, or any exception, yields an empty
     * string.
     */
    private String buildDirectionsUrl(ArrayList<TaskNotesDatabase.AttachmentRecord> attachments){
        try {
            if (attachments != null && attachments.size() > 0) {
                if (attachments.size() == 1) {
                    return String.format("https://www.google.com/maps/dir/?api=1&origin=%s", attachments.get(0).formatCoordinates());
                } else if (attachments.size() == 2) {
                    return String.format("https://www.google.com/maps/dir/?api=1&origin=%s&destination=%s",
                            attachments.get(0).formatCoordinates(),
                            attachments.get(1).formatCoordinates());
                } else {
                    return String.format("https://www.google.com/maps/dir/?api=1&origin=%s&destination=%s&waypoints=%s&travelmode=driving",
                            attachments.get(0).formatCoordinates(),
                            attachments.get(attachments.size() - 1).formatCoordinates(),
                            buildWaypoints(attachments));
                }
            }
        } catch(Exception ex){

        }
        return "";
    }

    /**
     * Shared by the add-note and edit-note menu items; the text box starts with the trimmed
     * existing remarks, or empty when there are none.
     */
    private void showNoteDialog(
            TaskNotesDatabase.AttachmentRecord a,
            AttachmentViewHolder viewHolder,
            int pos
    ){
        try {
            TaskDialog dialog = new TaskDialog(this.activity);
            // Asks for the soft keyboard to show with the dialog, because the text box takes focus
            // before show.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            try {
                dialog.setContentView(R.layout.dialog_add_note_1);
            } catch(Exception ex){
                Utility.handleException(ex);
            }
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch(Exception ex){

            }

            AdBannerHelper.initDialogAd(dialog, activity);

            final EditText editText = dialog.findViewById(R.id.txtRemarks);
            if (a.remarks != null) {
                editText.setText(a.remarks.trim());
            }
            // Places the cursor after the existing text, so typing appends to the note.
            editText.setSelection(editText.getText().length());
            MaterialButton btnSave = dialog.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving blank text stores an empty string, which bindItem and the popup menu
                    // then treat as no note.
                    a.remarks = editText.getText().toString().trim();
                    a.touch();
                    // Writes the edited record back into items at pos and notifies that row, so
                    // bindItem redraws the note text from the updated record.
                    viewHolder.replaceItem(a, pos);
                    dialog.dismiss();
                }
            });

            ImageView btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            editText.requestFocus();
            dialog.show();
        } catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Fills one row from items[position]. It decides whether the file behind the record can be
     * reached, picks Glide options by layout and toggles the name, size, duration, media and note
     * sections by type. It then loads the thumbnail and installs the tap and long-press handlers.
     */
    public void bindItem(AttachmentViewHolder viewHolder, int position){
        try {
            TaskNotesDatabase.AttachmentRecord a = items.get(position);
            // The listeners below read the record from this tag rather than from the bound
            // position, so they act on whatever record the recycled view currently shows.
            viewHolder.thumbnail.setTag(a);
            // Overwritten by the note check further down for every type; type 5 sets it visible
            // again at the end.
            viewHolder.binder.setNoteVisible(true);
            // Fallback drawable for this type, used as Glide's error image and as the image loaded
            // when the file is missing.
            int imgResId = iconForType(a.attachmentType);

            RequestOptions options;
            boolean fileExists = false;
            long lastModified = 0;

            Uri u = null;
            // Only a record with a non-empty URI is probed for existence and modification time;
            // otherwise fileExists stays false and the cache signature is the constant 0.
            if (a.attachmentUriFull != null && !a.attachmentUriFull.isEmpty()) {
                u = Uri.parse(a.attachmentUriFull);
                UploadItem attachment = MediaUploadHelper.readMediaMetadata(activity, u,a.attachmentId,a.attachmentType,a.attachmentUriFull);
                lastModified = attachment.lastModified;
                fileExists = attachment.exists;

                // For an audio record reported missing, a second check through hasUriAccess runs
                // when isOlderThanMinutes for attachedOn with 5 minutes returns false; otherwise
                // the record stays marked missing.
                if (!fileExists && a.attachmentType == 4) {
                    Boolean recent = Utility.isOlderThanMinutes(a.attachedOn,5);
                    if(!recent) {
                        fileExists = Utility.hasUriAccess(activity, u);
                    }
                }
                // List rows keep the original width (Integer.MIN_VALUE is Glide's SIZE_ORIGINAL)
                // and scale to thumbnailSize pixels of height. Keying the cache on lastModified
                // means a file whose modification time changes is decoded again instead of reusing
                // the earlier cached image.
                if(this.layoutType == AttachmentLayoutType.LINEAR) {
                    options = new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .override(Integer.MIN_VALUE,thumbnailSize)
                            .error(imgResId)
                            .priority(Priority.IMMEDIATE)
                            .signature(new ObjectKey(String.valueOf(lastModified)));
                } else { // assume grid view
                    // Grid rows have no size override, so the request is sized by the thumbnail
                    // view itself. Memory caching is skipped here as in every branch, leaving the
                    // disk cache and the signature to decide reuse.
                    options = new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .dontAnimate()
                            .dontTransform()
                            .error(imgResId)
                            .priority(Priority.IMMEDIATE)
                            .signature(new ObjectKey(String.valueOf(lastModified)));
                }
            }
            else {
                // Without a URI every request uses signature 0. These rows only load drawable
                // resources below, so the shared key never stands for a file.
                if(this.layoutType == AttachmentLayoutType.LINEAR) {
                    options = new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .override(Integer.MIN_VALUE,thumbnailSize)
                            .priority(Priority.IMMEDIATE)
                            .error(imgResId)
                            .signature(new ObjectKey(String.valueOf(0)));
                } else {
                    options = new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop()
                            .dontAnimate()
                            .dontTransform()
                            .priority(Priority.IMMEDIATE)
                            .error(imgResId)
                            .signature(new ObjectKey(String.valueOf(0)));
                }
            }

            // file size
            if (a.attachmentType == 3) {
                viewHolder.binder.setNameVisible(true);
                viewHolder.nameText.setText(a.attachmentName);
                viewHolder.binder.setDateVisible(true);
                viewHolder.dateText.setText(Utility.formatFileSize(activity.getApplicationContext(), a.attachmentSize).toUpperCase());
            } else {
                viewHolder.binder.setNameVisible(false);
                viewHolder.binder.setDateVisible(false);
            }

            // duration
            if (a.attachmentType == 4 || a.attachmentType == 6 || a.attachmentType == 7) {
                viewHolder.binder.setDurationVisible(true);
                viewHolder.durationText.setText(Utility.formatDuration2(a.duration));
            } else {
                viewHolder.binder.setDurationVisible(false);
            }

            // media type icons
            if (a.attachmentType == 6 || a.attachmentType == 7) { //photos/videos
                viewHolder.binder.setMediaVisible(true);
            } else {
                viewHolder.binder.setMediaVisible(false);
            }

            // note
            if (a.remarks != null && a.remarks.trim().length() > 0) {
                viewHolder.binder.setNoteVisible(true);
                viewHolder.noteText.setText(a.remarks.trim());
            } else {
                viewHolder.binder.setNoteVisible(false);
            }

            // Types 1 and 2 show the image file itself when it was found, and the fallback
            // drawable otherwise.
            if (a.attachmentType == 1 || a.attachmentType == 2) { // (pictures)

                if (fileExists) {
                    glide.load(u)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                } else {
                    glide.load(imgResId)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                }
            } else if(a.attachmentType == 8){ // (sketch)
                // Type 8 follows the same rule as types 1 and 2: the file when it exists, the
                // fallback otherwise.
                if (fileExists) {
                    glide.load(u)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                } else {
                    glide.load(imgResId)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                }
            } else if (a.attachmentType == 6 || a.attachmentType == 7) { // (photo/video preview)
                // Types 6 and 7 give Glide the URI itself when the file was found; missing files
                // get the video fallback drawable from iconForType.
                if (fileExists){
                    glide.load(u)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                } else {
                    glide.load(imgResId)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                }
            } else if (a.attachmentType == 3) { // (docs)

                // Documents never show their content: a found file gets a fixed document drawable,
                // and a missing one gets the document fallback.
                if (fileExists) {
                    glide.load(R.drawable.drawable_document_thumbnail)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                } else {
                    glide.load(imgResId)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                }
            } else if (a.attachmentType == 4) { // (audio)
                // Both layout branches load the same drawables; audio rows show a fixed large
                // audio drawable when the file is reachable.
                if (fileExists) {
                    if( this.layoutType == AttachmentLayoutType.LINEAR){
                        glide.load(R.drawable.drawable_audio_preview_large)
                                .apply(options)
                                .into(viewHolder.thumbnail);
                    }
                    else {
                        glide.load(R.drawable.drawable_audio_preview_large)
                                .apply(options)
                                .into(viewHolder.thumbnail);
                    }
                } else {
                    if( this.layoutType == AttachmentLayoutType.LINEAR){
                        glide.load(imgResId)
                                .apply(options)
                                .into(viewHolder.thumbnail);
                    }
                    else {
                        glide.load(imgResId)
                                .apply(options)
                                .into(viewHolder.thumbnail);
                    }
                }
            } else if (a.attachmentType == 5) { // (location)
                // Location rows load the same drawable whatever fileExists says, and they always
                // show the note area.
                if( this.layoutType == AttachmentLayoutType.LINEAR){
                    glide.load(R.drawable.drawable_location_preview)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                }
                else {
                    glide.load(R.drawable.drawable_location_preview)
                            .apply(options)
                            .into(viewHolder.thumbnail);
                }
                viewHolder.binder.setNoteVisible(true);
                // With no remarks, the note area shows the raw coordinates joined by a comma, for
                // example 48.137154,11.576124 from Double.toString of each value.
                if (a.remarks != null && a.remarks.trim().length() > 0) {
                    viewHolder.noteText.setText(a.remarks.trim());
                } else {
                    viewHolder.noteText.setText(String.format("%s,%s", a.latitude.toString(), a.longitude.toString()));
                }
            }

            // Picks the tap action by type, reading the record from the view tag. File types 1, 2,
            // 3, 6, 7 and 8 go to FileOpener with the stored URI, type 4 opens the audio dialog,
            // and type 5 shows the point in the maps app. Any exception from these is caught here
            // without a message.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        TaskNotesDatabase.AttachmentRecord a = (TaskNotesDatabase.AttachmentRecord) v.getTag();

                        if (a.attachmentType == 1 || a.attachmentType == 2 || a.attachmentType == 6 || a.attachmentType == 7 || a.attachmentType == 8) {
                            FileOpener.openFile(a.attachmentUriFull, activity);
                        } else if (a.attachmentType == 3) {
                            FileOpener.openFile(a.attachmentUriFull, activity);
                        } else if (a.attachmentType == 4) { // audio
                            TaskNotesDatabase.AttachmentRecord item = (TaskNotesDatabase.AttachmentRecord) v.getTag();
                            String path = item.attachmentUriFull;
                            showAudioPlayerDialog(path, item.attachmentName);
                        } else if (a.attachmentType == 5) { // location
                            TaskNotesDatabase.AttachmentRecord item = (TaskNotesDatabase.AttachmentRecord) v.getTag();
                            // Locale.ENGLISH keeps a dot as the decimal separator, so q=lat,lon is
                            // not broken by locales that write decimals with a comma; geo:0,0?q=
                            // asks the app to search for that point.
                            Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s", item.latitude, item.longitude));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Restricted to the Google Maps app; when it is not installed,
                            // resolveActivity returns null and the tap does nothing.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                                startActivityWithLog(activity, mapIntent);
                            }
                        }
                    } catch(Exception ex){

                    }
                }
            });

            final AttachmentViewHolder finalViewHolder = viewHolder;
            viewHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position is read when the long press happens, not when the row was
                    // bound, so removals made since binding are accounted for. The note and delete
                    // actions use it as the index into items.
                    int pos = finalViewHolder.getBindingAdapterPosition();
                    showPopupMenu(view, finalViewHolder, pos);
                    return true;
                }
            });
        } catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Maps a type to its fallback drawable; types without a branch, such as 5, get the image
     * preview. The Integer is unboxed for each comparison, so a null type throws
     * NullPointerException, which reaches bindItem's catch.
     */
    private int iconForType(Integer attachmentType){
        int imgResId = R.drawable.drawable_image_preview;
        if (attachmentType == 1 || attachmentType == 2 || attachmentType == 8) {
            imgResId = R.drawable.drawable_image_preview;
        } else if (attachmentType == 6 || attachmentType == 7) {
            imgResId = R.drawable.drawable_video_preview;
        } else if (attachmentType == 3) {
            imgResId = R.drawable.drawable_document_preview;
        } else if (attachmentType == 4) { // audio
            imgResId = R.drawable.drawable_audio_preview;
        }
        return imgResId;
    }

    /**
     * Runs the chosen popup action against the record in the view tag; position is the long-press
     * position, used for note replacement and row removal. It always returns true, so the click
     * counts as handled even when an action fails inside its own catch.
     */
    public boolean onMenuAction(MenuItem item, View view, AttachmentViewHolder viewHolder, int position){
        try {
            TaskNotesDatabase.AttachmentRecord a = (TaskNotesDatabase.AttachmentRecord) view.getTag();
            switch (item.getItemId()) {
                case R.id.menu_attachment_add_note: {
                    showNoteDialog(a, viewHolder,position);
                } break;
                case R.id.menu_attachment_navigate_to: {
                    try {
                        // google.navigation:q= starts turn-by-turn navigation to the record's
                        // point; Locale.ENGLISH keeps dot decimals, as in the tap handler.
                        Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "google.navigation:q=%s,%s", a.latitude, a.longitude));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");

                        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                            startActivityWithLog(activity, mapIntent);
                        }
                    } catch(Exception ex){

                    }
                } break;
                case R.id.menu_attachment_edit_note: {
                    showNoteDialog(a, viewHolder,position);
                } break;
                // Origin and destination are picked on two separate records, in either order, and
                // kept in Utility's static fields. This case sets the origin (lastLocation), and
                // when a destination (currentLocation) is already held, the route opens at once.
                // The values persist after the route is shown.
                case R.id.menu_attachment_set_origin: {
                    try {
                        // The break here leaves the whole switch, so non-pro users only get the
                        // upgrade prompt and nothing is stored.
                        if (Utility.isProUser() == false) {
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.gps_navigation);
                            break;
                        }
                        Location location = new Location("tasknotes");
                        location.setLatitude(a.latitude);
                        location.setLongitude(a.longitude);
                        Utility.lastLocation = location;
                        if (Utility.currentLocation != null) {
                            openDirections();
                        }

                    } catch(Exception ex){

                    }
                } break;
                // Mirror of the origin case: stores the destination in currentLocation and opens
                // the route once an origin exists.
                case R.id.menu_attachment_set_destination: {
                    try {
                        if (Utility.isProUser() == false) {
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.gps_navigation);
                            break;
                        }

                        Location location = new Location("tasknotes");
                        location.setLatitude(a.latitude);
                        location.setLongitude(a.longitude);
                        Utility.currentLocation = location;
                        if (Utility.lastLocation != null) {
                            openDirections();
                        }
                    } catch(Exception ex){

                    }
                } break;
                // Builds a multi-stop route from all type-5 attachments of the id held in
                // this.position, not from the tapped record alone.
                case R.id.menu_attachment_open_in_maps: {
                    try {
                        if (Utility.isProUser() == false) {
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.gps_navigation);
                            break;
                        }
                        try {
                            openMapsForAttachment(this.position);
                        } catch(Exception ex){

                        }
                    } catch(Exception ex){

                    }
                } break;
                // pendingItem is set before the attempt, so a launch blocked by permission or URI
                // access can be repeated through reopenPendingSketch.
                case R.id.menu_attachment_sketch: {
                    try {
                        pendingItem = a;
                        openSketch(repository,a);
                    } catch(Exception ex){

                    }
                } break;
                // Opens the details screen with the attachment id under request code 36; any
                // result goes back to the hosting activity, not to this adapter.
                case R.id.menu_attachment_details: {
                    try {
                        Intent compose = new Intent(activity, com.norvezo.tasknotes.attachmentDetailsActivity.class);
                        compose.putExtra("attachment_id",a.attachmentId);
                        startActivityForResultWithLog(activity, compose, 36);
                    } catch(Exception ex){

                    }
                } break;

                // Asks for confirmation before deleting. The option to also delete the file is
                // offered only when the record has a URI and its metadata says the file exists.
                case R.id.menu_attachment_remove: {
                    MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(activity);
                    View checkboxLayout = LayoutInflater.from(activity).inflate(R.layout.alert_dialog_checkbox, null);
                    // A null URI skips the metadata probe, leaving attachment null and the
                    // checkbox out of the dialog.
                    UploadItem attachment = a.attachmentUriFull == null ? null : MediaUploadHelper.readMediaMetadata(activity, Uri.parse(a.attachmentUriFull), a.attachmentId, a.attachmentType, a.attachmentUriFull);
                    final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.checkbox);
                    if(attachment != null && attachment.exists) {
                        alertBuilder.setView(checkboxLayout);
                    }
                    alertBuilder.setTitle(String.format("%s?",activity.getString(R.string.prompt_delete_attachment)))
                            .setPositiveButton(activity.getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The record is deleted by id first. The file is only
                                        // touched when at least one row was deleted, the file was
                                        // found and the box is checked, and a successful file
                                        // delete is followed by a media scan of the path.
                                        int deletedId = a.deleteById(a.attachmentId);
                                        if (deletedId > 0) {
                                            if (attachment != null && attachment.exists && checkBox.isChecked()) {
                                                if (Utility.deleteUri(activity, Uri.parse(a.attachmentUriFull))) {
                                                    Utility.scanMediaFile(a.attachmentUriFull, activity);
                                                    Toast.makeText(activity, activity.getString(R.string.single_attachment_deleted), Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(activity, activity.getString(R.string.prompt_attachment_delete_failed), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }

                                        // The row leaves the list whatever deleteById returned. In
                                        // the grid, a span count other than 4 is reset to 4, the
                                        // layout manager is set again and the record is removed by
                                        // value with a full refresh. At 4 spans it is removed by
                                        // index with item animations.
                                        if (layoutType == AttachmentLayoutType.GRID) {
                                            // The grid branch needs recyclerView attached and its
                                            // layout manager to be a MyGridLayoutManager;
                                            // otherwise the exception lands in the catch below and
                                            // the error toast is shown.
                                            MyGridLayoutManager layoutManager1 = (MyGridLayoutManager) recyclerView.getLayoutManager();

                                            if (layoutManager1.getSpanCount() != 4) {
                                                MyGridLayoutManager layoutManager = (MyGridLayoutManager) recyclerView.getLayoutManager();
                                                layoutManager.setSpanCount(4);
                                                recyclerView.setLayoutManager(layoutManager);
                                                viewHolder.removeItem(a);

                                            } else {
                                                viewHolder.removeItemAt(position);
                                            }
                                        } else if (layoutType == AttachmentLayoutType.LINEAR) {
                                            viewHolder.removeItemAt(position);
                                        }
                                        // Reported after every removal, in addition to the
                                        // empty-list callbacks the view holder sends.
                                        if (callback != null) {
                                            callback.onAttachmentsChanged();
                                        }
                                        Toast.makeText(activity, activity.getString(R.string.single_attachment_deleted), Toast.LENGTH_LONG).show();
                                    } catch (Exception ex) {
                                        Toast.makeText(activity, activity.getString(R.string.error_image_delete), Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } break;
            }
        } catch(Exception ex){

        }

        return true;
    }

    /**
     * Opens a two-point route from Utility.lastLocation (origin) to Utility.currentLocation
     * (destination). Both callers check that the other point is set, since a null here ends in the
     * catch.
     */
    private void openDirections(){
        try {
            // Identical coordinates, for example the same record picked as both origin and
            // destination, give a toast instead of a route.
            if (Utility.currentLocation.getLatitude() == Utility.lastLocation.getLatitude() &&
                    Utility.currentLocation.getLongitude() == Utility.lastLocation.getLongitude()
            ) {
                Toast.makeText(activity, activity.getString(R.string.prompt_no_location_for_route), Toast.LENGTH_LONG).show();
                return;
            }
            @SuppressLint("DefaultLocale") Uri geoLocation = Uri.parse(String.format(
                    Locale.ENGLISH,
                    "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                    Utility.lastLocation.getLatitude(),
                    Utility.lastLocation.getLongitude(),
                    Utility.currentLocation.getLatitude(),
                    Utility.currentLocation.getLongitude()
            ));
            Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
            intent.setPackage("com.google.android.apps.maps");

            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                startActivityWithLog(activity, intent);
            }
        } catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Loads the type-5 attachments for noteId through a fresh AttachmentRecord on the database
     * singleton, then opens the directions URL built from them in the maps app.
     */
    private void openMapsForAttachment(int noteId){
        Uri gmmIntentUri = null;
        try {
            TaskNotesDatabase database = TaskNotesDatabase.getInstance();
            TaskNotesDatabase.AttachmentRecord sharedAttachmentRecord = database.new AttachmentRecord();
            String mapsURL = buildDirectionsUrl(sharedAttachmentRecord.listByNoteType5(noteId));
            gmmIntentUri = Uri.parse(mapsURL);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // Only an exception from the restricted attempt triggers the unrestricted retry; a
            // null resolveActivity result simply opens nothing.
            try {
                if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivityWithLog(activity, mapIntent);
                }
            } catch(Exception ex){
                // retry without restricting to the maps app
                try {
                    // Without a package, the https URL can be handled by any app that views it; if
                    // none exists, the ActivityNotFoundException is ignored.
                    Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivityWithLog(activity, unrestrictedIntent);
                } catch (ActivityNotFoundException innerEx) {

                }
            }
        } catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Joins the coordinates of every record except the first and last with |, with no separator
     * after the final one. Five records A to E give B|C|D, and three give just B. Two or fewer
     * leave the loop unrun and return an empty string.
     */
    private String buildWaypoints(ArrayList<TaskNotesDatabase.AttachmentRecord> attachments){
        StringBuilder builder = new StringBuilder();
        try {
            for(int i=1;i<=attachments.size()-2;i++){
                TaskNotesDatabase.AttachmentRecord a = attachments.get(i);
                builder.append(a.formatCoordinates());
                if(i != (attachments.size()-2)){
                    builder.append("|");
                }
            }
        } catch(Exception ex){
            Utility.handleException(ex);
        }
        return builder.toString();
    }

    /**
     * Launches the sketch screen for the record under request code 57. This happens only when
     * PermissionHelper reports code 67 granted and the app still has access to the record's URI.
     * Any early return leaves pendingItem as it was.
     */
    private void openSketch(
            TaskNotesDatabase repository,
            TaskNotesDatabase.AttachmentRecord a
    ) {
        try {
            if(PermissionHelper.hasPermission(activity, 67)) {
                try {
                    Uri uri = Uri.parse(a.attachmentUriFull);
                    if (!Utility.hasUriAccess(activity, uri)) {
                        // The toast names the attachment, so the user sees which file lost its URI
                        // permission.
                        Toast.makeText(activity, String.format("%s %s", a.attachmentName, activity.getString(R.string.error_uri_permission_not_granted)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The sketch screen gets the owning note id, that note's groupUid, the file
                    // URI and the attachment id. The note is fetched through the repository here,
                    // so a missing note ends in the catch without launching.
                    Bundle sketchData = new Bundle();
                    sketchData.putInt("id", a.noteId);
                    TaskNotesDatabase.Note modelNote = repository.new Note().getById(a.noteId);
                    sketchData.putString("note_uid", modelNote.groupUid);
                    sketchData.putString("uri", a.attachmentUriFull);
                    sketchData.putInt("attachment_id", a.attachmentId);

                    Intent intent = new Intent(activity.getApplicationContext(), SketchActivity.class);
                    intent.putExtras(sketchData);

                    int RETURN_FROM_SKETCH = 57;
                    startActivityForResultWithLog(activity, intent, RETURN_FROM_SKETCH);
                    activity.overridePendingTransition(R.anim.slide_from_bottom_in, R.anim.slide_from_bottom_out);
                    // Cleared only after the launch call has returned, so a failure before this
                    // point keeps the record for reopenPendingSketch.
                    pendingItem = null;

                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }

        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Builds a new player dialog for one audio file, rebinds the shared view fields to it, then
     * starts playback at once. Playback state lives in the adapter fields, so opening the dialog
     * again replaces what they referred to.
     */
    private void showAudioPlayerDialog(String path, String title){
        try {
            TaskDialog dialog = new TaskDialog(activity);
            dialog.setContentView(R.layout.dialog_audio_player_3);
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch(Exception ex){

            }

            LinearLayout layout = dialog.findViewById(R.id.layoutVisualizer);
            TextView requestPermissionText = dialog.findViewById(R.id.requestPermissionText);
            requestPermissionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests permission code 74 and closes the dialog; the dismiss listener
                    // below then releases the player.
                    PermissionHelper.requestPermission(activity, 74);
                    dialog.cancel();
                }
            });

            visualizerView = new WaveformView(activity);
            // Fixed height of 100 dp converted to pixels, for example 275 px at density 2.75.
            visualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * activity.getResources().getDisplayMetrics().density)));

            // The visualizer area is shown only when the setting equals 1. In that case the
            // permission prompt appears while RECORD_AUDIO is not granted, because the Visualizer
            // needs it.
            if (Utility.currentSettings.showSpectrumVisualizers == 1) {
                layout.setVisibility(View.VISIBLE);
                layout.addView(visualizerView);
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionText.setVisibility(View.VISIBLE);
                } else {
                    requestPermissionText.setVisibility(View.GONE);
                }
            } else {
                layout.setVisibility(View.GONE);
                requestPermissionText.setVisibility(View.GONE);
            }

            // Bound before the listeners and before startPlayback, which all reach these views
            // through the adapter fields.
            seekBar = dialog.findViewById(R.id.seekBar);
            positionText = dialog.findViewById(R.id.positionText);
            playButton = dialog.findViewById(R.id.playButton);
            infoText = dialog.findViewById(R.id.infoText);
            titleText = dialog.findViewById(R.id.audioTitle);
            titleText.setText(title);
            // Runs on every dismissal path, including back and cancel, and releases the Visualizer
            // and the player so neither is held after the dialog closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    stopPlayback();
                    if(visualizer != null) {
                        visualizer.release();
                        visualizer = null;
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            });

            AdBannerHelper.initDialogAd(dialog,activity);
            ImageView btnClose = dialog.findViewById(R.id.btnClose);
            // The close button releases the Visualizer itself and then dismisses, which runs the
            // dismiss listener to release the player.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        stopPlayback();
                        if (visualizer != null) {
                            visualizer.release();
                            visualizer = null;
                        }
                        dialog.dismiss();
                    } catch(Exception ex){

                    }
                }
            });


            // Toggles on the stopped flag rather than on the player's own state.
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (stopped) resumePlayback();
                    else pausePlayback();
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Fires both for user drags and for updateProgress ticks. Progress is in
                // milliseconds and is shown rounded up to whole seconds, so 61500 shows 1:02.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    positionText.setVisibility(View.VISIBLE);
                    final int seconds = (int) Math.ceil((progress / 1000f));
                    positionText.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    positionText.setVisibility(View.VISIBLE);
                }

                // The player only seeks when the drag ends, so moving the thumb updates the label
                // without moving the audio until release.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(seekBar.getProgress());
                    }
                }
            });

            // Shown before startPlayback, so the dialog appears even when preparing the file
            // fails; that failure is reported inside startPlayback and leaves the dialog open with
            // no audio.
            dialog.show();
            startPlayback(path, seekBar);

        } catch(Exception ex){

        }
    }

    /**
     * Pauses without resetting the position, ends the progress loop by removing pending ticks, and
     * shows the play icon. An exception, for example from a player that never prepared, is
     * swallowed.
     */
    private void pausePlayback(){
        try {
            mediaPlayer.pause();
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play));
            handler.removeCallbacks(progressUpdater);
            stopped = true;
        } catch(Exception ex){

        }
    }
    /**
     * Starts from the current position and restarts the progress loop with an immediate tick. When
     * the setting is on, it also attaches a new Visualizer to the session.
     */
    private void resumePlayback(){
        try {
            mediaPlayer.start();
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_pause));
            stopped = false;
            updateProgress();
            if (Utility.currentSettings.showSpectrumVisualizers == 1) {
                startVisualizer();
            }
        } catch(Exception ex){

        }
    }

    /**
     * Creates and prepares a fresh player for path synchronously, so the calling thread waits
     * until the source is ready. It then shows the length, sizes the seek bar and starts playing.
     */
    private void startPlayback(String path, SeekBar seekBar){
        try {
            mediaPlayer = new MediaPlayer();
            // On completion the visualizer is only disabled, not released. The loop stops and the
            // player seeks back to 0, so the next play press starts from the beginning.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (visualizer != null) {
                        visualizer.setEnabled(false);
                    }
                    handler.removeCallbacks(progressUpdater);
                    stopped = true;
                    playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play));
                    seekBar.setProgress(0);
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            });

            mediaPlayer.setDataSource(activity, Uri.parse(path));
            mediaPlayer.prepare();
            // Length in milliseconds, rounded up to whole seconds for the label: 125400 ms gives
            // 126, shown as 0:02:06.
            final int audioDuration = (int) Math.ceil((mediaPlayer.getDuration() / 1000f));

            String d = formatDuration(audioDuration);
            infoText.setText(String.format("%s - %s", activity.getString(R.string.label_audio_recording), d));

            // The seek bar range is in milliseconds, the same unit getCurrentPosition returns in
            // updateProgress.
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start(); // Play audio

            playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_pause));
            stopped = false;
            updateProgress();
            if (Utility.currentSettings.showSpectrumVisualizers == 1) {
                startVisualizer();
            }
        } catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    /**
     * Only a playing player is stopped; a paused one is left for the dismiss listener to release.
     * Either way the loop ends, stopped is set and the seek bar returns to 0.
     */
    private void stopPlayback(){
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            handler.removeCallbacks(progressUpdater);
            stopped = true;
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play));
            seekBar.setProgress(0);
        } catch(Exception ex){

        }
    }

    /**
     * Non-static inner class, so its removal and replacement methods edit the adapter's items list
     * and call the adapter's notify methods directly.
     */
    public class AttachmentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public LinearLayout mediaLayout;
        public AppCompatImageView thumbnail;
        public LinearLayout noteLayout;
        public TextView nameText;
        public TextView dateText;
        public ImageView typeIcon;
        public TextView durationText;
        public TextView noteText;
        public ImageView iconView;
        public AttachmentCallback callback;
        /**
         * Wraps the row's sections, so bindItem can switch the name, date, duration, media and
         * note areas on and off through one object.
         */
        Binding.ViewHolderBinder binder;

        public AttachmentViewHolder(View view, AttachmentCallback callback) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            contentLayout = view.findViewById(R.id.contentLayout);
            mediaLayout = view.findViewById(R.id.mediaLayout);
            iconView = view.findViewById(R.id.iconView);
            nameText = view.findViewById(R.id.nameText);
            dateText = view.findViewById(R.id.dateText);
            noteLayout = view.findViewById(R.id.noteLayout);
            typeIcon = view.findViewById(R.id.typeIcon);
            durationText = view.findViewById(R.id.durationText);
            noteText = view.findViewById(R.id.noteText);
            this.callback = callback;

            binder = new Binding.ViewHolderBinder(contentLayout,mediaLayout,noteLayout,iconView,nameText,dateText,typeIcon,durationText,noteText);
        }

        /**
         * Removes the first element equal to a and redraws every row; the delete flow uses it
         * after resetting the grid span count. It reports onAttachmentsEmpty when the list becomes
         * empty.
         */
        public void removeItem(TaskNotesDatabase.AttachmentRecord a){
            items.remove(a);
            notifyDataSetChanged();
            if(items.size() == 0 && this.callback != null){
                this.callback.onAttachmentsEmpty();
            }
        }

        /**
         * Removes by index, then notifies the removal and the rows from position on, so later rows
         * rebind with their new positions. An out-of-range index throws IndexOutOfBoundsException
         * to the caller's catch.
         */
        public void removeItemAt(int position){
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position,items.size());

            // On an emptied list both callbacks fire, changed before empty.
            if(items.size() == 0 && this.callback != null){
                this.callback.onAttachmentsChanged();
                this.callback.onAttachmentsEmpty();
            }
        }

        /**
         * Swaps in the record at position and rebinds only that row.
         */
        public void replaceItem(TaskNotesDatabase.AttachmentRecord a, int position){
            items.set(position,a);
            notifyItemChanged(position);
        }
    }

    /**
     * Copies the current playback position into the seek bar, which also refreshes the position
     * label through its listener. The next tick is scheduled 1000 ms later only while playing. At
     * 4200 ms the bar shows 4200 and the label rounds up to 0:05.
     */
    public void updateProgress() {
        try {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // schedule the next SeekBar update
                handler.postDelayed(progressUpdater,1000);
            }
        } catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Repeats openSketch for the record left in pendingItem; when the last launch succeeded,
     * pendingItem is null and nothing happens.
     */
    public void reopenPendingSketch() {
        try {
            if(pendingItem != null) {
                openSketch(repository, pendingItem);
            }
        } catch(Exception ex){
            Utility.handleException(ex);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the delete flow, which needs the layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only returns AttachmentViewHolder, so this cast holds.
        AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;
        bindItem(viewHolder,position);
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is ignored. GRID, and any value other than LINEAR, inflate the grid element,
        // and every holder receives the adapter's callback.
        if(this.layoutType == AttachmentLayoutType.GRID) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note_detail_grid_element, parent, false);
            return new AttachmentViewHolder(view,this.callback);
        } else if(this.layoutType == AttachmentLayoutType.LINEAR) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note_detail_list_element, parent, false);
            return new AttachmentViewHolder(view,this.callback);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note_detail_grid_element, parent, false);
            return new AttachmentViewHolder(view,this.callback);
        }
    }

    /**
     * Writes a fixed debug line through Logger, then starts the activity for a result under
     * requestCode; a null intent is logged but not started.
     */
    public static void startActivityForResultWithLog(ComponentActivity componentActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        componentActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same pattern for startActivity on any Context; the map and route actions pass the activity
     * here.
     */
    public static void startActivityWithLog(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
