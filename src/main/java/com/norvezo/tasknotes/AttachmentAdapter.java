/*
 * Shows a list of attachment records in a RecyclerView and reacts to taps on each thumbnail.
 * bindAttachment picks a Glide image and a label by attachment type and stores the record as the
 * thumbnail's tag. The click, long-click and popup-menu handlers read the record back from that
 * tag. Tapping a type 4 record opens a player dialog whose MediaPlayer, Visualizer, seek bar and
 * labels live in adapter fields, so each new dialog repoints them and one player is kept at a
 * time. startPlayback must create the player before togglePlayback can act, and a Handler reposts
 * updateProgress every second while playing.
 */
package com.norvezo.tasknotes;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.analytics.AdBannerHelper;
import app.analytics.FileOpener;
import dialog.TaskDialog;
import upload.media.MediaUploadHelper;
import upload.media.UploadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AttachmentAdapter extends RecyclerView.Adapter {

    private AppCompatActivity activity;
    /**
     * The initial empty list is replaced in the constructor by the caller's list, held by
     * reference, so removals made by the delete handler also change the caller's list.
     */
    private ArrayList attachments = new ArrayList<TaskNotesDatabase.AttachmentRecord>();
    MediaPlayer mediaPlayer=null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, and
     * progressTask runs there, writing to the seek bar.
     */
    Handler handler = new Handler();
    /**
     * Posted by updateProgress and removed on dialog dismiss; because it calls updateProgress
     * again, it forms the one-second refresh loop.
     */
    Runnable progressTask;
    private RequestManager glide;
    private TaskNotesDatabase repository;
    /**
     * Recreated by startVisualizer on each start or resume; it feeds FFT bytes into
     * visualizerView, which is only added to the dialog when the spectrum setting is 1.
     */
    private Visualizer visualizer;
    private WaveformView visualizerView;
    /**
     * These views belong to the latest player dialog; showPlayerDialog assigns them and
     * stopPlayback and updateProgress write to them, so they only hold views after a dialog has
     * been built.
     */
    private SeekBar seekBar;
    private TextView titleLabel;
    private TextView durationLabel;
    private TextView elapsedLabel;
    private FloatingActionButton playButton;
    private LinearLayout visualizerContainer;

    public AttachmentAdapter(AppCompatActivity activity, ArrayList noteList, TaskNotesDatabase repository, RequestManager glide)
    {
        // Any exception escaping updateProgress during a scheduled tick is logged here rather than
        // thrown on the looper.
        progressTask = new Runnable() {
            public void run() {
            try {
                updateProgress();
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
        }
        };

        this.attachments = noteList;
        this.glide = glide;
        this.activity = activity;
        this.repository = repository;

    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so RecyclerView adds the row itself, while passing the parent
        // keeps the layout params from item_attachment.
        View itemView = inflater.inflate(R.layout.item_attachment, parent, false);
        return new AttachmentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The adapter extends the raw RecyclerView.Adapter, so the holder arrives as the base type
        // and is cast back to the one onCreateViewHolder built.
        AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;
        bindAttachment(viewHolder, position);
    }

    public void bindAttachment(AttachmentViewHolder holder, int position) {

        try {
            UploadItem attachment;
            TaskNotesDatabase.AttachmentRecord filteredAttachment;

            // The list is raw, so each element is cast; an element of another type throws and is
            // handled by the outer catch.
            filteredAttachment = (TaskNotesDatabase.AttachmentRecord) attachments.get(position);
            long lastModified = 0;
            Uri uriFull = null;
            boolean exists = false;
            RequestOptions crossFadeOptions;

            // Without a full URI no metadata is read and the record counts as missing, with exists
            // false and no load model.
            if (filteredAttachment.attachmentUriFull != null) {
                uriFull = Uri.parse(filteredAttachment.attachmentUriFull);

                // Metadata is read on every bind; its lastModified becomes the cache signature and
                // its exists flag chooses the enabled or disabled icon for types 3 and 4.
                attachment = MediaUploadHelper.readMediaMetadata(activity,
                        uriFull, filteredAttachment.attachmentId, filteredAttachment.attachmentType, filteredAttachment.attachmentUriFull);
                lastModified = attachment.lastModified;
                exists = attachment.exists;

                // The memory cache is skipped while the disk cache keeps the decoded resource
                // under the signature, so a lastModified changing from 1000 to 2000 gives a new
                // key and a fresh load instead of the old thumbnail.
                crossFadeOptions = new RequestOptions().
                        skipMemoryCache(true).
                        diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                        centerCrop().
                        dontAnimate().
                        dontTransform().
                        priority(Priority.IMMEDIATE).
                        error(R.drawable.ic_baseline_loading_100).
                        signature(new ObjectKey(String.valueOf(lastModified)));

            } else {

                // With no URI the signature is the fixed value 0 and never changes between binds.
                crossFadeOptions = new RequestOptions().
                        skipMemoryCache(true).
                        diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                        centerCrop().
                        dontAnimate().
                        dontTransform().
                        priority(Priority.IMMEDIATE).
                        error(R.drawable.ic_baseline_loading_100).
                        signature(new ObjectKey(String.valueOf(0)));
                exists = false;
            }

            // Types 1, 2, 6, 7 and 8 load the file URI itself as the thumbnail and show the stored
            // name.
            if (filteredAttachment.attachmentType == 1 ||
                filteredAttachment.attachmentType == 2 ||
                filteredAttachment.attachmentType == 6 ||
                    filteredAttachment.attachmentType == 7 ||
                    filteredAttachment.attachmentType == 8
            ) {
                glide.load(uriFull).apply(crossFadeOptions).into(holder.thumbnail);
                holder.nameLabel.setText(filteredAttachment.attachmentName);
            }
            else if (filteredAttachment.attachmentType == 3) {
                if (exists) {
                    glide.load(R.drawable.ic_baseline_document_80).apply(crossFadeOptions).into(holder.thumbnail);
                    holder.nameLabel.setText(filteredAttachment.attachmentName);
                }
                else {
                    glide.load(R.drawable.ic_baseline_document_disabled_80).apply(crossFadeOptions).into(holder.thumbnail);
                    holder.nameLabel.setText(filteredAttachment.attachmentName);
                }
            }
            else if (filteredAttachment.attachmentType == 4) {
                if (exists) {
                    glide.load(R.drawable.ic_baseline_recording_80).apply(crossFadeOptions).into(holder.thumbnail);
                    holder.nameLabel.setText(Utility.formatDuration2(filteredAttachment.duration));
                }
                else {
                    glide.load(R.drawable.ic_baseline_recording_disabled_80).apply(crossFadeOptions).into(holder.thumbnail);
                    holder.nameLabel.setText(Utility.formatDuration2(filteredAttachment.duration));
                }
            }
            else if (filteredAttachment.attachmentType == 5) {
                glide.load(R.drawable.ic_baseline_location_80).apply(crossFadeOptions).into(holder.thumbnail);
                holder.nameLabel.setText(String.format("%s,%s", filteredAttachment.latitude.toString(), filteredAttachment.longitude.toString()));
            }

            // The click handlers read the attachment back from the view's tag
            holder.thumbnail.setTag(filteredAttachment);

            // The record is read from the tag at click time rather than captured from this bind,
            // so a recycled holder acts on the record it was last bound to.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        TaskNotesDatabase.AttachmentRecord attachment = (TaskNotesDatabase.AttachmentRecord) v.getTag();

                        // Types 1, 2, 6, 7, 8 and 3 go to FileOpener by their stored path, type 4
                        // opens the player dialog, and type 5 sends a geo: URI to ACTION_VIEW.
                        if (attachment.attachmentType == 1 ||
                                attachment.attachmentType == 2 ||
                                attachment.attachmentType == 6 ||
                                attachment.attachmentType == 7 ||
                                attachment.attachmentType == 8 ) {

                            File file = new File(attachment.attachmentUriFull);
                            FileOpener.openFile(attachment.attachmentUriFull, activity);


                        }
                        else if (attachment.attachmentType == 3) {
                            TaskNotesDatabase.AttachmentRecord attach = (TaskNotesDatabase.AttachmentRecord) v.getTag();

                            FileOpener.openFile(attachment.attachmentUriFull, activity);
                        }
                        else if (attachment.attachmentType == 4) {
                            // The stored path becomes the player's data source string.
                            String uri = ((TaskNotesDatabase.AttachmentRecord) v.getTag()).attachmentUriFull;

                            showPlayerDialog(uri);
                        }
                        else if (attachment.attachmentType == 5) {
                            TaskNotesDatabase.AttachmentRecord loc = (TaskNotesDatabase.AttachmentRecord) v.getTag();
                            // Latitude comes first, then longitude, e.g. 48.2 and 16.37 yield
                            // geo:48.2,16.37.
                            String geoUri = String.format(Locale.ENGLISH, "geo:%s,%s",  loc.latitude, loc.longitude);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                            // If no installed app handles the geo URI, startActivity throws
                            // ActivityNotFoundException and the catch below ends the click.
                            activity.startActivity(intent);
                        }

                    }
                    catch (Exception e) {
                    }
                }
            });

            // Returning true consumes the long press, so the click listener does not also fire;
            // the popup reads the record from the same tag.
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    showPopupMenu(v);
                    return true;
                }
            });

        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void showPopupMenu(View view) {
        try {
            // The wrapper applies PopupMenuStyle to this popup without changing the activity's
            // theme.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.PopupMenuStyle);
            PopupMenu popupMenu = new PopupMenu(wrapper, view, Gravity.TOP);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.attachment_popup_menu, popupMenu.getMenu());

            // The anchor view is passed through so the handler can read the record from its tag.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Handle the menu item selection
                    return onMenuItemSelected(item, view);
                }
            });

            // Called before show so the icon setting is in place when the menu appears.
            Utility.forceShowMenuIcons(popupMenu);

            // Show the popup menu
            popupMenu.show();

        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads the record from the anchor's tag and returns true on every path, failures included, so
     * the popup treats each item as handled.
     */
    public boolean onMenuItemSelected(MenuItem item, View v) {
        try {

            final TaskNotesDatabase.AttachmentRecord attachment = (TaskNotesDatabase.AttachmentRecord) v.getTag();

            int a = item.getItemId();

            if (a == R.id.delete_attachment) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

                builder.setTitle(String.format("%s?", activity.getString(R.string.delete)))
                        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The database row is deleted first, then the same record object
                                // is removed from the shared list and the whole list is rebound;
                                // the list removal is what makes the row disappear.
                                repository.new AttachmentRecord().deleteById(attachment.attachmentId);
                                attachments.remove(attachment);
                                notifyDataSetChanged();

                                Toast.makeText(activity, activity.getString(R.string.attachment_deleted), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else if (a == R.id.attachment_properties) {
                try {
                    // The record id goes in the attachment_id extra, and the result comes back to
                    // the activity's onActivityResult under request code 36.
                    Intent newIntent = new Intent(activity, attachmentDetailsActivity.class);

                    newIntent.putExtra("attachment_id", attachment.attachmentId);
                    activity.startActivityForResult(newIntent, 36);
                } catch (Exception ex) {


                }
            }

            return true;
        } catch (Exception ex) {
            return true;
        }

    }

    @Override
    public int getItemCount() {
        // Reads the shared list, so it reflects removals made by the delete handler.
        return attachments.size();
    }

    /**
     * Builds the player dialog, wires its listeners, shows it and then starts playback of uri;
     * every player view is stored in an adapter field for the playback methods.
     */
    private void showPlayerDialog(String uri) {

        try {
            TaskDialog dialog = new TaskDialog(activity);
            dialog.setContentView(R.layout.player_dialog_new);

            try {
                // A transparent window background lets the layout's own shape show, and this is
                // guarded separately so a failure here does not stop the dialog.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            catch (Exception ex) {
            }

            visualizerContainer = dialog.findViewById(R.id.visualizerContainer);
            visualizerView = new WaveformView(activity);
            // The height is 100 dp converted to pixels with the screen density, e.g. density 2.75
            // gives 275 px.
            visualizerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (100 * activity.getResources().getDisplayMetrics().density))); // 100dp height

            // The waveform view is attached only when the setting is 1; otherwise the container is
            // hidden, and every startVisualizer call site checks the same setting.
            if (Utility.currentSettings.showSpectrumVisualizers == 1) {
                visualizerContainer.setVisibility(View.VISIBLE);
                visualizerContainer.addView(visualizerView);
            }
            else {
                visualizerContainer.setVisibility(View.GONE);
            }

            seekBar = dialog.findViewById(R.id.seekBar);
            elapsedLabel = dialog.findViewById(R.id.tvElapsed);
            playButton = dialog.findViewById(R.id.btnPlayPause);
            durationLabel = dialog.findViewById(R.id.tvDuration);
            titleLabel = dialog.findViewById(R.id.tvTitle);

            // The title shows the raw uri string.
            titleLabel.setText(uri);

            // Any dismissal, including back or an outside tap, stops playback and releases the
            // player and the Visualizer. The close button does the same before dismissing, and the null checks
            // make the second release a no-op.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopPlayback();
                    // Removing the pending tick stops the one-second loop before the player below
                    // is released.
                    handler.removeCallbacks(progressTask);
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    if (visualizer != null) {
                        visualizer.release();
                        visualizer = null;
                    }
                }
            });

            AdBannerHelper.initDialogAd(dialog, activity);

            ImageView closePlayer = dialog.findViewById(R.id.closePlayer);
            closePlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        stopPlayback();
                        if (visualizer != null) {
                            visualizer.release();
                            visualizer = null;
                        }

                        dialog.dismiss();
                    }
                    catch (Exception ex) {
                    }
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pause and resume act on the player created by startPlayback, using this
                    // dialog's seek bar.
                    togglePlayback(uri, seekBar);
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {

                    elapsedLabel.setVisibility(View.VISIBLE);
                    // Progress is in milliseconds and seconds are rounded up: 9000 gives 0:09,
                    // 9001 gives 0:10, and 65400 gives 66 s, shown as 1:06.
                    int sec = (int) Math.ceil(progress / 1000f);

                    if (sec < 10)
                        elapsedLabel.setText(String.format("0:0%d", sec));
                    else
                        elapsedLabel.setText(String.format("%d:%02d", sec / 60, sec % 60));

                    // The label follows the thumb: with width 500, thumb offset 20 and label width
                    // 40, percent 0 puts it at the bar's x plus 20, 0.5 at x plus 230 and 1.0 at x
                    // plus 440, so its right edge ends at the thumb's last position.
                    double percent = progress / (double) seekBar.getMax();
                    int offset = seekBar.getThumbOffset();
                    int seekWidth = seekBar.getWidth();
                    int val = (int) Math.round((seekWidth - 2 * offset) * percent);

                    int labelWidth = elapsedLabel.getWidth();
                    elapsedLabel.setX(offset + seekBar.getX() + val - Math.round(percent * offset) - Math.round(percent * labelWidth / 2));

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    elapsedLabel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Seeking applies only while the player is playing; on a paused player the
                    // drag moves the bar but not the playback position.
                    if ( mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(seekBar.getProgress());
                        mediaPlayer.start();

                        // After the seek the Visualizer is rebuilt when the setting is 1.
                        if (Utility.currentSettings.showSpectrumVisualizers == 1) {
                            try {
                                startVisualizer();
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                        }
                    }
                }
            });

            // Playback starts only after every listener is wired and the dialog is on screen.
            dialog.show();

            startPlayback(uri, seekBar);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Each call stops and releases the current player and creates a new one. togglePlayback
     * resumes the existing player instead of calling this method.
     */
    private void startPlayback(String uri, SeekBar SeekBar) {
        try {
            // Stopping first resets the button and bar, then the old player is released before the
            // field is overwritten.
            stopPlayback();
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer=new MediaPlayer();
            // On completion the Visualizer is disabled rather than released, the button returns to
            // play, and the bar and player go back to 0, so a later resume plays from the start.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    if (visualizer != null)
                        visualizer.setEnabled(false);

                    playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play));
                    SeekBar.setProgress(0);
                    mediaPlayer.seekTo(SeekBar.getProgress());
                }
            });
            mediaPlayer.setDataSource(uri);
            // prepare() is synchronous, so this blocks the calling thread until the source is
            // ready. A bad URI throws, and the catch below logs it and ends startup.
            mediaPlayer.prepare();

            // getDuration is in milliseconds; the label rounds up to whole seconds, e.g. 61200
            // gives 62 and shows 0:01:02, while the bar's max stays in milliseconds to match
            // updateProgress.
            int duration = (int) Math.ceil(mediaPlayer.getDuration() / 1000f);
            durationLabel.setText(String.format("%s - %s", activity.getString(R.string.duration), formatDuration(duration)));
            SeekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();

            if (Utility.currentSettings.showSpectrumVisualizers == 1)
                startVisualizer();

            playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_pause));
            // This first call starts the one-second refresh loop.
            updateProgress();
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startVisualizer() {
        // Nothing is caught here. Each caller catches failures itself.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        // The Visualizer attaches to the player's audio session, so mediaPlayer must already
        // exist; any earlier Visualizer is released first so only one is attached.
        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());

        // Only FFT capture is requested (waveform false, fft true) at half the maximum capture
        // rate; the waveform callback stays empty and each FFT byte array goes straight to
        // visualizerView.
        visualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }

                    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                        visualizerView.setWaveData(bytes);
                    }
                },
                Visualizer.getMaxCaptureRate() / 2, false, true
        );

        // The capture size is the top of the allowed range, and it is set before setEnabled(true)
        // because Visualizer rejects size changes while enabled.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setEnabled(true);

    }
    /**
     * Does nothing until startPlayback has created a player; pausing keeps the Visualizer, while
     * resuming builds a new one and restarts the progress loop that the pause ended.
     */
    private void togglePlayback(String url, SeekBar SeekBar) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play));
                } else {
                    mediaPlayer.start();
                    if (Utility.currentSettings.showSpectrumVisualizers == 1)
                        startVisualizer();
                    updateProgress();
                    playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_pause));
                }
            }
        }
        catch (Exception ex) {
        }
    }

    private void stopPlayback() {
        try {
            // stop is called only on a playing player, and the button and bar reset either way.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            playButton.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play));
            seekBar.setProgress(0);
        }
        catch (Exception e) {

        }
    }

    /**
     * Takes whole seconds and returns h:mm:ss, e.g. 3725 gives 1:02:05; hours wrap at 24, so 90000
     * gives 1:00:00.
     */
    public static String formatDuration(long duration) {
        long sec = (duration % 60);
        long min = (duration / 60) % 60;
        long hour = (duration / (60*60)) % 24;
        return String.format("%d:%02d:%02d", hour, min, sec);
    }

    /**
     * Caches the row's thumbnail and name views so bindAttachment does not look them up on each
     * bind.
     */
    public class AttachmentViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView nameLabel;

        public AttachmentViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iMainItem);
            nameLabel = itemView.findViewById(R.id.tvAttachmentName);
        }
    }
    /**
     * Pausing or completion ends the repost loop. The next startPlayback or resume starts it again.
     */
    public void updateProgress() {
        try {
            // Progress is set in milliseconds, the same unit as the max set in startPlayback.
            seekBar.setProgress(mediaPlayer.getCurrentPosition());

            if ( mediaPlayer!=null && mediaPlayer.isPlaying()){
                // Repeat every 1000 milliseconds (1 second)
                handler.postDelayed(progressTask, 1000);
            }
        }
        catch (Exception ex) {
            Utility.handleException(ex);
        }

    }


}
