/*
 * Shows one stored attachment, loaded by the id in the launching intent, and lets the user edit
 * its remarks, save, delete the record, or open the attachment. onCreate loads the record and then
 * calls setupViews, which fills the preview and fields according to the attachment type number and
 * wires every listener. Save and delete return the id to the caller with RESULT_OK; any other exit
 * leaves RESULT_CANCELED. Audio attachments open in a dialog whose controls are stored in activity
 * fields. startPlayback, stopPlayback and updateSeekBar share those fields to drive one
 * MediaPlayer, with a one-second progress loop.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import app.analytics.FileOpener;

import app.tasknotes.rx.RepoActions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import com.applovin.mediation.ads.MaxAdView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.safedk.android.utils.Logger;

import dialog.TaskDialog;

import upload.media.MediaUploadHelper;
import upload.media.UploadItem;

public class attachmentDetailsActivity extends LocalizationAppCompatActivity {
    /**
     * Audio dialog controls. They stay null until showPreviewDialog binds them from the dialog
     * layout, and the playback methods share them.
     */
    FloatingActionButton playButton;
    SeekBar seekBar;
    TextView timeLabel;
    TextView subtitleView;
    TextView durationView;
    /**
     * The record shown on this screen. It stays null when the intent has no id or id 0; setupViews
     * then fills nothing, and save and delete return at once.
     */
    TaskNotesDatabase.AttachmentRecord attachment = null;
    /**
     * At most one player exists at a time: startPlayback releases the old one first, and
     * stopPlayback nulls the field after release.
     */
    MediaPlayer mediaPlayer = null;

    TaskNotesDatabase attachmentStore;
    /**
     * Created on the thread that constructs the activity, so progressUpdater runs on the main
     * thread, where the seek bar may be touched.
     */
    Handler handler = new Handler();
    /**
     * Set in onCreate before setupViews, because the remarks gesture handlers use it to show the
     * keyboard.
     */
    private InputMethodManager inputMethod;
    private MaxAdView adView;

    /**
     * Looks up all views and wires the copy, preview and focus listeners. When attachment is set
     * it fills the fields from it, then wires save and delete. Any exception goes to
     * Utility.handleException and leaves the rest of the setup undone.
     */
    private void setupViews() {
        try {
            final EditText remarksEdit = findViewById(R.id.edtRemarks);
            final ScrollView scrollView = findViewById(R.id.cnrScroll);
            ImageView preview = findViewById(R.id.imgPreview);
            final TextView attachmentName = findViewById(R.id.txtName);
            final TextView attachmentType = findViewById(R.id.txtType);
            TextView attachedOn = findViewById(R.id.txtDate);
            final TextView attachmentSize1 = findViewById(R.id.txtSize);
            final TextView attachmentPath = findViewById(R.id.txtPath);
            final TextView attachmentSize3 = findViewById(R.id.txtSize3);
            ImageView copyAddress = findViewById(R.id.imgCopyAddress);
            ImageView copyCoordinates = findViewById(R.id.imgCopyCoordinates);
            MaterialButton deleteButton = findViewById(R.id.btnDelete);
            MaterialButton saveButton = findViewById(R.id.btnSave);

            // Copies the text of txtSize, which holds the address for location attachments; only
            // type 5 makes this button visible.
            copyAddress.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(android.content.ClipData.newPlainText(getString(R.string.txtandrclpboard), attachmentSize1.getText().toString()));
                        android.widget.Toast.makeText(attachmentDetailsActivity.this, getString(R.string.txtcpycoordnw), android.widget.Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });
            // Copies the text of txtType, which for type 5 holds the latitude and longitude pair
            // formatted below.
            copyCoordinates.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(android.content.ClipData.newPlainText(getString(R.string.txtandrclpboard), attachmentType.getText().toString()));
                        android.widget.Toast.makeText(attachmentDetailsActivity.this, getString(R.string.txtcpycoordnw), android.widget.Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });

            preview.setAdjustViewBounds(true);
            // Tapping the preview opens the attachment according to its type; any failure is
            // ignored.
            preview.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        openAttachment(v);
                    } catch (Exception e) {
                    }
                }
            });
            // Scrolls the container to the top whenever the remarks field gains focus.
            remarksEdit.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(android.view.View v, boolean hasFocus) {
                    if (hasFocus) {
                        scrollView.fullScroll(android.view.View.FOCUS_UP);
                    }
                }
            });

            // Everything up to the scroll reset depends on a loaded record.
            if (attachment != null) {
                android.net.Uri uri = null;
                boolean attachmentExists = false;

                // A null uri means no metadata lookup, so the existence flag stays false and the
                // Glide signature falls back to 0.
                String uriString = attachment.attachmentUriFull;

                UploadItem attachmentInfo;
                RequestOptions options;
                long modified;

                if (uriString != null) {
                    uri = android.net.Uri.parse(uriString);
                    // The metadata gives the last-modified time and whether the target still
                    // exists.
                    attachmentInfo = MediaUploadHelper.readMediaMetadata(this, uri, attachment.attachmentId, attachment.attachmentType, attachment.attachmentUriFull);

                    modified = attachmentInfo.lastModified;
                    attachmentExists = attachmentInfo.exists;

                    // The signature keys the disk cache by last-modified time, so a file changed
                    // since the last view is fetched again instead of reused. The memory cache is
                    // skipped, and the error drawable shows when loading fails.
                    options = new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().dontAnimate().dontTransform().priority(com.bumptech.glide.Priority.IMMEDIATE).error(R.drawable.msgbox_exclamation_circle_2).signature(new ObjectKey(String.valueOf(modified)));
                } else {
                    options = new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().dontAnimate().dontTransform().priority(com.bumptech.glide.Priority.IMMEDIATE).error(R.drawable.msgbox_exclamation_circle_2).signature(new ObjectKey(String.valueOf(0)));
                }
                // Types 1, 2, 6, 7 and 8 load the uri itself. Types 3 and 4 show a green or red
                // icon depending on whether the file exists, and type 5 shows a fixed icon. Any
                // other type number loads nothing.
                switch (attachment.attachmentType  ) {
                    case 1:
                        Glide.with(attachmentDetailsActivity.this).load(uri).apply(options).into(preview);
                        break;
                    case 2:
                        Glide.with(attachmentDetailsActivity.this).load(uri).apply(options).into(preview);
                        break;
                    case 3:
                        if (attachmentExists) {
                            Glide.with(attachmentDetailsActivity.this).load(R.drawable.recommendation_green).apply(options).into(preview);
                        } else {
                            Glide.with(attachmentDetailsActivity.this).load(R.drawable.recommendation_red).apply(options).into(preview);
                        }
                        break;
                    case 4:
                        if (attachmentExists) {
                            Glide.with(attachmentDetailsActivity.this).load(R.drawable.completed_green).apply(options).into(preview);
                        } else {
                            Glide.with(attachmentDetailsActivity.this).load(R.drawable.completed_red).apply(options).into(preview);
                        }
                        break;
                    case 5:
                        Glide.with(attachmentDetailsActivity.this).load(R.drawable.geofence).apply(options).into(preview);

                        break;
                    case 6:
                        Glide.with(attachmentDetailsActivity.this).load(uri).apply(options).into(preview);
                        break;
                    case 7:
                        Glide.with(attachmentDetailsActivity.this).load(uri).apply(options).into(preview);
                        break;
                    case 8:
                        Glide.with(attachmentDetailsActivity.this).load(uri).apply(options).into(preview);
                        break;
                }

                // Both copy buttons start hidden; only the location case shows them.
                copyAddress.setVisibility(android.view.View.GONE);
                copyCoordinates.setVisibility(android.view.View.GONE);

                switch (attachment.attachmentType){
                    case 1:
                        attachmentType.setText(getString( R.string.txtimage));
                        break;
                    case 2:
                        attachmentType.setText(getString(R.string.txtimage));
                        break;
                    case 3:
                        attachmentType.setText(getString(R.string.txtfile));
                        break;
                    case 4:
                        attachmentType.setText(getString(R.string.txtaudio));
                        preview.setImageResource(R.drawable.completed_green);

                        break;
                    // For a location the generic fields are reused. The sub-info and sub-param
                    // headers are relabelled, then txtSize shows the address, txtName the
                    // accuracy, txtSize3 the speed and txtPath the altitude. Each value is blank
                    // unless its has-flag equals 1.
                    case 5:
                        TextView address = findViewById(R.id.txtSubInfo1);
                        TextView coordinates = findViewById(R.id.txtSubInfo2);
                        TextView accuracy = findViewById(R.id.txtSubparam1);
                        TextView speed = findViewById(R.id.txtSubparam2);
                        TextView altitude = findViewById(R.id.txtSubparam3);

                        address.setText(getString(R.string.txtaddress));
                        coordinates.setText(getString(R.string.txtcoordinates));
                        speed.setText(getString(R.string.txtspeedtitle));
                        accuracy.setText(getString(R.string.txtaccuracytitle));
                        altitude.setText(getString(R.string.txtaltitude));

                        copyAddress.setVisibility(android.view.View.VISIBLE);
                        copyCoordinates.setVisibility(android.view.View.VISIBLE);

                        attachmentSize1.setText(attachment.locationAddress);
                        if (attachment.hasAccuracy == 1) {
                            attachmentName.setText(attachment.accuracy.toString());
                        } else {
                            attachmentName.setText("");
                        }
                        if (attachment.hasSpeed == 1) {
                            attachmentSize3.setText(attachment.speed.toString());
                        } else {
                            attachmentSize3.setText("");
                        }
                        if (attachment.hasAltitude == 1) {
                            attachmentPath.setText(attachment.altitude.toString());
                        } else {
                            attachmentPath.setText("");
                        }
                        // %f prints six decimals with the current locale's separator, e.g. a
                        // latitude of 51.5 prints as 51.500000 where the separator is a point.
                        attachmentType.setText(String.format(Utility.getCurrentLocale(), "%f, %f", attachment.latitude, attachment.longitude));
                        preview.setImageResource(R.drawable.geofence);
                        break;
                    case 6:
                        attachmentType.setText(getString(R.string.txtvideo));
                        break;
                    case 7:
                        attachmentType.setText(getString(R.string.txtvideo));
                        break;
                    case 8:
                        attachmentType.setText(getString(R.string.txthandwriting));
                        break;
                }

                // Skipped for location records so the reused fields keep their location values.
                // For the other types, txtPath shows yes or no for existence and txtSize shows the
                // full uri.
                if (attachment.attachmentType != 5) {
                    attachmentPath.setText(attachmentExists ? getString(R.string.txtyes) : getString(R.string.txtno));
                    attachmentName.setText(attachment.attachmentName);
                    attachmentSize1.setText(attachment.attachmentUriFull);
                    // If formatting fails, only the size is left out; the remaining fields are
                    // still filled.
                    try {
                        attachmentSize3.setText(Utility.formatFileSize(this, attachment.attachmentSize));
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
                // attachedOn is shown in its toString form. A null remarks value shows as an empty
                // field.
                attachedOn.setText(attachment.attachedOn.toString());
                remarksEdit.setText(attachment.remarks);


                // Single tap, double tap and long press each place the caret at the touched
                // character and show the keyboard. Every other callback returns false.
                android.view.GestureDetector detector = new android.view.GestureDetector(this, new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onContextClick(android.view.MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDown(android.view.MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(android.view.MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(android.view.MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(android.view.MotionEvent ev) {
                        try {
                            remarksEdit.setFocusable(true);
                            remarksEdit.setFocusableInTouchMode(true);
                            // getOffsetForPosition maps the touch coordinates, relative to the
                            // field, to a character index for the caret.
                            int touchOffset = remarksEdit.getOffsetForPosition(ev.getX(), ev.getY());
                            remarksEdit.setSelection(touchOffset);
                            remarksEdit.requestFocus();
                            inputMethod.showSoftInput(remarksEdit, 0);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(android.view.MotionEvent ev) {
                        try {
                            remarksEdit.setFocusable(true);
                            remarksEdit.setFocusableInTouchMode(true);
                            int touchOffset = remarksEdit.getOffsetForPosition(ev.getX(), ev.getY());
                            remarksEdit.setSelection(touchOffset);
                            remarksEdit.requestFocus();
                            inputMethod.showSoftInput(remarksEdit, 0);
                        } catch (Exception e) {
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(android.view.MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(android.view.MotionEvent ev) {
                        try {
                            remarksEdit.setFocusable(true);
                            remarksEdit.setFocusableInTouchMode(true);
                            int touchOffset = remarksEdit.getOffsetForPosition(ev.getX(), ev.getY());
                            remarksEdit.setSelection(touchOffset);
                            remarksEdit.requestFocus();
                            inputMethod.showSoftInput(remarksEdit, 0);
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });

                // When the detector returns false, as onDown does for every press, the EditText's
                // own touch handling still runs after this listener.
                remarksEdit.setOnTouchListener(new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                        return detector.onTouchEvent(event);
                    }
                });

                // Runs after the fields are filled: focus moves to the preview and the scroll view
                // returns to the top.
                preview.requestFocus();
                scrollView.smoothScrollTo(0, 0);
            }

            // Save writes the trimmed remarks into the record and calls touch on it. It then
            // returns the id as attachment_id with RESULT_OK and closes the screen.
            saveButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        if (attachment == null) {
                            return;
                        }

                        attachment.remarks = remarksEdit.getText().toString().trim();
                        attachment.touch();

                        android.content.Intent intent = new android.content.Intent();
                        intent.putExtra("attachment_id", attachment.attachmentId);
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });

            deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        if (attachment == null) {
                            return;
                        }

                        // The checkbox layout is inflated even when it is not added to the dialog,
                        // because the positive handler reads its state.
                        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(attachmentDetailsActivity.this);
                        final View promptsView = LayoutInflater.from(attachmentDetailsActivity.this).inflate(R.layout.alert_result, null);
                        // The stored uri's file (in the shared folder, as the editor files it). The
                        // checkbox view is added to the dialog only when that file opens, and it is
                        // unticked otherwise, so the file is never deleted in that case.
                        final boolean exists = MediaUploadHelper.readMetadataFor(attachmentDetailsActivity.this, attachment).exists;
                        final CheckBox view = promptsView.findViewById(R.id.delFileChkBox);

                        if (exists) {
                            builder.setView(promptsView);
                        }

                        // Yes removes the record by id. Only when a row was deleted, the file
                        // exists and the box is ticked is the uri deleted as well, followed by a
                        // media scan of that path. A toast reports whether the file delete
                        // succeeded.
                        builder.setTitle(String.format("%s?", getString(R.string.txtdelfile)))
                                .setPositiveButton(getString(R.string.txtyes), new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                        try {
                                            if (attachment.deleteById(attachment.attachmentId) > 0) {
                                                if (exists && view.isChecked()) {
                                                    if (Utility.deleteUri(attachmentDetailsActivity.this, Uri.parse(attachment.attachmentUriFull))) {
                                                        Utility.scanMediaFile(attachment.attachmentUriFull, attachmentDetailsActivity.this);
                                                        android.widget.Toast.makeText(attachmentDetailsActivity.this, getString(R.string.txtdelfilemsg), android.widget.Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        android.widget.Toast.makeText(attachmentDetailsActivity.this, getString(R.string.txtdelerrormsg), android.widget.Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }

                                            // The result is set and the screen closed even when no
                                            // row was deleted. The flag extra is keyed by the text
                                            // of txtdelfilemsg, so the caller must look it up with
                                            // that same string.
                                            android.content.Intent intent = new android.content.Intent();
                                            intent.putExtra(getString(R.string.txtdelfilemsg), true);
                                            intent.putExtra("attachment_id", attachment.attachmentId);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } catch (Exception e) {
                                            // Any exception in this path, including one from
                                            // deleteById, shows a toast and leaves the screen
                                            // open.
                                            android.widget.Toast.makeText(attachmentDetailsActivity.this, getString(R.string.txtfiledelerr), android.widget.Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.txtno), new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int which) {
                                    }
                                });
                        builder.create().show();
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                }
            });
        } catch (Exception e1) {
            Utility.handleException(e1);
        }
    }

    /**
     * Types 1, 2, 3, 6, 7 and 8 go to FileOpener with the full uri. Type 4 opens the audio dialog
     * and type 5 a map query. Any other number does nothing, and every exception is swallowed.
     */
    private void openAttachment(android.view.View view) {
        Intent intent;

        try {
            if (attachment.attachmentType  == 1) {
                FileOpener.openFile(attachment.attachmentUriFull,this);
            }
            else if (attachment.attachmentType  == 2) {
                FileOpener.openFile(attachment.attachmentUriFull,this);
            }
          else if (attachment.attachmentType  == 6) {
                FileOpener.openFile(attachment.attachmentUriFull,this);
            }
            else if (attachment.attachmentType  == 7) {
                FileOpener.openFile(attachment.attachmentUriFull,this);
            }
            else if (attachment.attachmentType  == 4) {
                showPreviewDialog(attachment.attachmentUriFull, attachment.attachmentName);
            }
            else if (attachment.attachmentType  == 8) {
                FileOpener.openFile(attachment.attachmentUriFull,this);
            }
          else if (attachment.attachmentType  == 3) {
                FileOpener.openFile(attachment.attachmentUriFull,this);
            }
          else if (attachment.attachmentType  == 5) {
                // The location record is the attachment shown on this screen
                TaskNotesDatabase.AttachmentRecord attachment = attachmentDetailsActivity.this.attachment;

                // Builds a geo query such as geo:0,0?q=51.5,-0.12 for latitude 51.5 and longitude
                // -0.12. The 0,0 part is the map centre and q is the point searched for.
                Uri uri = Uri.parse(String.format(java.util.Locale.ENGLISH, "geo:0,0?q=%s,%s", attachment.latitude, attachment.longitude));
                intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
                intent.setPackage("com.google.android.apps.maps");

                // The intent is bound to a single package. When nothing there can handle it,
                // resolveActivity returns null and nothing opens.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityLogged(this, intent);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Binds the dialog views into the activity fields, wires the dismiss, play and seek listeners,
     * shows the dialog and starts playback at once.
     */
    private void showPreviewDialog(final String uri, String name) {
        try {

            final TaskDialog dialog = new TaskDialog(this);
            dialog.setContentView(R.layout.alert_audio_preview);

            try {
                // Color 0 is fully transparent, so the window adds no background of its own around
                // the layout.
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            } catch (Exception e) {
            }

            seekBar = dialog.findViewById(R.id.seekBar);
            timeLabel = dialog.findViewById(R.id.txtMessage);
            playButton = dialog.findViewById(R.id.fabPlayButton);
            durationView = dialog.findViewById(R.id.txtToolbar);
            subtitleView = dialog.findViewById(R.id.txtSubtitle);
            subtitleView.setText(name);

            // Any way of closing the dialog stops and releases the player. The dismiss button also
            // calls stopPlayback directly; a second call does no harm because stopPlayback checks
            // the player for null.
            dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(android.content.DialogInterface arg0) {
                    stopPlayback();
                }
            });

            AdBannerHelper.initDialogAd(dialog, this);

            android.widget.ImageView dismiss = dialog.findViewById(R.id.btnDismiss);

            dismiss.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        dialog.dismiss();
                        stopPlayback();
                    } catch (Exception e) {
                    }
                }
            });

            // Each press rebuilds the player through startPlayback, so playback restarts from the
            // beginning.
            playButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    startPlayback(uri, seekBar);
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    timeLabel.setVisibility(android.view.View.VISIBLE);
                    int timeMs = progress;
                    int secondsTotal = (int) Math.ceil(timeMs / 1000f);

                    timeLabel.setText(String.format("%d:%02d", secondsTotal / 60, secondsTotal % 60));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    timeLabel.setVisibility(android.view.View.VISIBLE);
                }

                // The seek is applied only while playing. A drag made while stopped or after
                // completion moves the bar alone.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mediaPlayer == null) {
                        return;
                    }

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(seekBar.getProgress());
                        mediaPlayer.start();
                    }
                }
            });

            dialog.show();
            // Called after show(), so the dialog views exist when startPlayback updates them.
            startPlayback(uri, seekBar);
        } catch (Exception never) {
        }
    }

    /**
     * Rebuilds the player for the given uri and sets the seek bar maximum to the duration in ms.
     * It then starts playing and begins the progress loop.
     */
    private void startPlayback(String audioUri, final SeekBar seekBar) {
        try {
            // Releases any previous player and cancels the pending progress callback before the
            // field is reassigned.
            stopPlayback();

            mediaPlayer = new MediaPlayer();
            // On completion the icon returns to play, and both the bar and the player rewind to 0.
            // The player is kept, not released.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setImageDrawable(ContextCompat.getDrawable(attachmentDetailsActivity.this, android.R.drawable.ic_media_play));
                    seekBar.setProgress(0);
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            });
            // The string form of setDataSource takes a file path or a URL.
            mediaPlayer.setDataSource(audioUri);
            // prepare() is synchronous and blocks this thread until the source is ready. Any
            // failure here is logged by the catch below and leaves the dialog without playback.
            mediaPlayer.prepare();

            // The duration is rounded up to whole seconds for the label: 125400 ms gives 126,
            // shown as 0:02:06. The seek bar keeps milliseconds so that it matches
            // getCurrentPosition.
            int totalDuration = (int) Math.ceil(mediaPlayer.getDuration() / 1000f);
            durationView.setText(String.format("%s - %s", getString(R.string.txtaudio), formatDuration(totalDuration)));
            seekBar.setMax(mediaPlayer.getDuration());

            mediaPlayer.start();
            playButton.setImageDrawable(ContextCompat.getDrawable(attachmentDetailsActivity.this, android.R.drawable.ic_media_pause));
            // Sets the first position and schedules the next update.
            updateSeekBar();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Stops a playing player and releases any player, then resets the icon and the seek bar to 0. Exceptions are
     * swallowed, including when the dialog views are not bound yet.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Cancels the queued progressUpdater so the loop ends together with the player.
            handler.removeCallbacks(progressUpdater);

            playButton.setImageDrawable(ContextCompat.getDrawable(attachmentDetailsActivity.this, android.R.drawable.ic_media_play));
            seekBar.setProgress(0);
        } catch (Exception never) {
        }
    }

    /**
     * One step of the progress loop; updateSeekBar reposts this same runnable while the player is
     * playing.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                updateSeekBar();
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    };

    /**
     * Takes whole seconds and returns h:mm:ss, with hours wrapping at 24. For example, 3725 gives
     * 1:02:05 and 90000 gives 1:00:00.
     */
    public static String formatDuration(long duration) {
        long seconds = duration % 60;
        long minutes = (duration / 60) % 60;
        long hours = (duration / 3600) % 24;

        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Copies the player position in ms to the bar. While playing, it reposts progressUpdater one
     * second later, so the loop ends on its own once playback finishes or is stopped.
     */
    public void updateSeekBar() {
        try {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.postDelayed(progressUpdater, 1000);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Returns true with no items inflated; the home arrow is still routed through
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED with an empty intent, so after back the caller gets no
        // attachment_id.
        setResult(RESULT_CANCELED, new android.content.Intent());
        finish();

        super.onBackPressed();
        // Slide animation for leaving this screen.
        overridePendingTransition(R.anim.activity_push_right_in, R.anim.activity_push_right_out);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate and before the layout is inflated.
        ThemeHelper.applyTheme(this, true);
        setContentView(R.layout.attachment_details);
        setTitle(getString(R.string.txtpreview));
        Toolbar toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Assumes the toolbar's first child is the title TextView. If it is not, the cast
            // fails and only the text size step is skipped.
            TextView title = (TextView) toolbar.getChildAt(0);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } catch (Exception e) {
            Utility.handleException(e);
        }
        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.back);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDefaultDisplayHomeAsUpEnabled(true);
        Utility.styleToolbar(this, toolbar);
        // Default result, so any exit other than save or delete reports cancellation.
        setResult(RESULT_CANCELED);

        inputMethod = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        attachmentStore = TaskNotesDatabase.getInstance();

        // 0 is the default and means no record; setupViews then leaves the fields empty.
        int attachmentId = getIntent().getIntExtra("attachment_id", 0);

        if (attachmentId != 0) {
            // The inner-class record is created on the database instance and used to look up the
            // row by id.
            attachment = attachmentStore.new AttachmentRecord().findById(attachmentId);
        }
        adView = AdBannerHelper.initBannerAd(this);
        RepoActions.exportOpenAsync();
        // Runs last, after attachment and inputMethod are set, because the views and handlers read
        // both.
        setupViews();
    }

    /**
     * Releases the banner ad created in onCreate and any audio player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the audio dialog was still open, this ends the player and the progress loop.
        stopPlayback();

        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Only the home arrow is handled, and it acts as back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the screen comes to the front.
        AnalyticsLogger.logScreenView("AttachmentDetails", "AttachmentDetails");

    }
    /**
     * Logs a fixed message, then starts the intent from the given context; a null intent is
     * ignored.
     */
    public static void startActivityLogged(android.content.Context context, android.content.Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
if(intent == null){
	return;
}
        context.startActivity(intent);
    }

}
