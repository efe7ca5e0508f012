/*
 * Provides a drawing screen. It loads an optional existing image into a SketchView and lets the
 * user change paint color, background color, stroke width and transparency, or undo, redo and
 * clear. The result is stored as a PNG in the shared Pictures collection under "TaskNotes
 * Sketches". The launching intent supplies the note id and uid, and optionally an image uri and
 * attachment id. A new sketch gets a timestamped name and a new attachment row, while a sketch
 * opened from a uri is overwritten in place. Saving runs from the store menu item, from Back or
 * the home arrow, and after the storage prompt is granted; the Back and delete paths hand
 * attachment_id back to the caller.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.applovin.mediation.ads.MaxAdView;
import com.norvezo.tasknotes.sketch.SketchView;
import com.norvezo.tasknotes.sketch.StrokeSelectorDialog;
import com.norvezo.tasknotes.sketch.TransparencySelectorDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import upload.media.MediaUploadHelper;
import upload.media.UploadItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SketchActivity extends LocalizationAppCompatActivity {
    /**
     * Null means the sketch has not been stored yet, and saveSketch uses this to choose between
     * creating a new image and overwriting. It is set from the "uri" extra, by saveSketch after a
     * MediaStore insert, or by the scan callback on older Android versions.
     */
    Uri imageUri = null;
    private int noteId = 0;
    private String noteUid = null;
    private MaxAdView adView;
    private TaskNotesDatabase attachmentDatabase;
    TaskNotesDatabase.Settings2 attachmentQuery;
    /**
     * Database id of the stored image's attachment row, or 0 when there is none. It comes from the
     * intent or from recordAttachment after an insert, and is returned to the caller as
     * attachment_id.
     */
    private long attachmentId = 0;
    SketchView sketchView;

    ImageView backgroundColorButton;
    ImageView paintColorButton;
    ImageView strokeWidthButton;
    ImageView transparencyButton;
    ImageView undoButton;
    ImageView redoButton;
    ImageView clearButton;
    /**
     * The four paint settings below mirror what was last pushed to sketchView, so each picker
     * dialog opens at the current value.
     */
    private int backgroundColor;
    private int paintColor;
    private int strokeWidth;
    private int transparency;
    // Back on a new sketch waits for the storage prompt's answer; onRequestPermissionsResult then
    // closes the screen.
    private boolean finishAfterPermission;

    /**
     * Back always tries to save. An existing image is overwritten without any permission check,
     * while a new sketch without storage access waits for the user's answer to the prompt. The
     * result carries attachment_id so the caller can link the stored image.
     */
    @Override
    public void onBackPressed() {
        try {
            Intent intent = new Intent();
            if (imageUri != null) {
                // Overwrites the image at imageUri; no new attachment row is made, so attachmentId
                // keeps the value from the intent.
                saveSketch();
                intent.putExtra("attachment_id", attachmentId);
                setResult(Activity.RESULT_OK, intent);
            } else {
                // When permission is missing, this starts the system prompt and returns false at
                // once. The screen stays until the user answers, and onRequestPermissionsResult
                // closes it.
                if (saveSketchIfPermitted()) {
                    intent.putExtra("attachment_id", attachmentId);
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    finishAfterPermission = true;
                    return;
                }
            }
            finish();
            super.onBackPressed();
            overridePendingTransition(R.anim.hold, R.anim.gone);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        ThemeHelper.applyTheme(this, true);
        setContentView(R.layout.activity_sketch);
        setTitle(getString(R.string.sketch));
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        try {
            // Assumes the toolbar's first child is its title TextView; if the cast fails, the
            // exception is logged and the default text size stays.
            View view = toolbar.getChildAt(0);
            TextView tv = (TextView) view;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        ActionBar actionBar = getSupportActionBar();
        // The home arrow shows a discard icon, but selecting it routes through onBackPressed,
        // which saves.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_discard);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        Utility.styleToolbar(this, toolbar);

        adView = AdBannerHelper.initBannerAd(this);

        attachmentDatabase = TaskNotesDatabase.getInstance();
        // get(0) requires at least one Settings2 row; an empty result throws here, outside any try
        // block.
        attachmentQuery = attachmentDatabase.new Settings2().loadAll().get(0);

        sketchView = findViewById(R.id.sketch_view);
        backgroundColorButton = findViewById(R.id.sketch_background_color_button);
        paintColorButton = findViewById(R.id.sketch_paint_color_button);
        strokeWidthButton = findViewById(R.id.sketch_stroke_width_button);
        transparencyButton = findViewById(R.id.sketch_transparency_button);
        undoButton = findViewById(R.id.sketch_undo_button);
        redoButton = findViewById(R.id.sketch_redo_button);
        clearButton = findViewById(R.id.sketch_clear_button);

        backgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorPicker();
            }
        });
        paintColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaintColorPicker();
            }
        });
        strokeWidthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStrokeWidthDialog();
            }
        });
        transparencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTransparencyDialog();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sketchView.undo();
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sketchView.redo();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(SketchActivity.this)
                            .setTitle(String.format("%s?", getString(R.string.clear)))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Runs only after the user confirms. Setting the bitmap to
                                    // null drops a loaded base image, and clear then removes the
                                    // drawn strokes.
                                    sketchView.setBitmap(null);
                                    sketchView.clear();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null);

                    dialogBuilder.show();
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        });

        Bitmap bmp = null;

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Bundle.getInt returns 0 when "id" is absent, so noteId stays 0 for a sketch not tied
            // to a note.
            noteId = b.getInt("id");
            if (b.containsKey("note_uid"))
                noteUid = b.getString("note_uid");
            if (b.containsKey("uri")) {
                // A "uri" extra means an existing image is being edited. Its decoded bitmap
                // becomes the canvas content, and the non-null imageUri makes every later save an
                // overwrite.
                imageUri = Uri.parse(b.getString("uri"));
                bmp = Utility.decodeBitmapFromUri(this, imageUri);
            }
            if (b.containsKey("attachment_id"))
                attachmentId = b.getInt("attachment_id");
        }

        // Every open starts from white background, black paint, width 10 and full opacity; the
        // previous session's settings are not restored.
        applyPaintDefaults();

        if (bmp != null)
            sketchView.setBitmap(bmp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sketch, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the banner created in onCreate; any exception here is swallowed without
            // logging.
            if (adView != null)
                adView.destroy();
        } catch (Exception ex) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings_store:
                // Saves but keeps the screen open. Without permission, only the prompt starts, and
                // the save happens in onRequestPermissionsResult; finishAfterPermission stays
                // false there, so nothing closes.
                saveSketchIfPermitted();
                break;
            case R.id.action_settings_delete:
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(SketchActivity.this)
                        .setTitle(String.format("%s?", getString(R.string.delete)))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Looks up the row by the id narrowed to int and deletes it.
                                    // The image file itself is not touched here.
                                    attachmentDatabase.new AttachmentRecord().findById((int) attachmentId).deleteById((int) attachmentId);

                                    imageUri = null;
                                    // Both are reset before building the result, so the caller
                                    // receives deleted=true with attachment_id 0.
                                    attachmentId = 0;
                                    Intent intent = new Intent();
                                    intent.putExtra("deleted", true);
                                    intent.putExtra("attachment_id", attachmentId);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    overridePendingTransition(R.anim.hold, R.anim.gone);
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null);

                dialogBuilder.show();
                break;
            case android.R.id.home:
                // The discard-icon home button behaves exactly like Back, including the save.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsLogger.logScreenView("Sketch", "Sketch");
    }

    /**
     * Returns true on API 33 and later without any check. Otherwise it returns whether
     * WRITE_EXTERNAL_STORAGE is granted; when it is not, it starts the system prompt and returns
     * false at once, without waiting for the answer.
     */
    public static boolean hasStoragePermission(Activity activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Starting from Android 13, WRITE_EXTERNAL_STORAGE is not needed for MediaStore
                return true;
            }

            int permission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean hasPermission = permission == PackageManager.PERMISSION_GRANTED;

            if (!hasPermission) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            }

            return hasPermission;
        } catch (Exception ex) {
            Utility.handleException(ex);
            return false;
        }
    }

    /**
     * Stores the current canvas: a new PNG when imageUri is null, otherwise an overwrite of
     * imageUri. Errors are logged, not thrown.
     */
    private void saveSketch() {
        try {
            if (imageUri == null) {
                // The name is built from the local time with pattern yyyyMMdd_HHmmss, giving a
                // fifteen-character stamp plus ".png". Two saves within the same second produce
                // the same name.
                String gmtTime = (new SimpleDateFormat("yyyyMMdd_HHmmss", Utility.getCurrentLocale())).format(new Date());
                String newImageName = gmtTime + ".png";
                imageUri = saveBitmapToStorage(this, sketchView.getBitmap(), newImageName);
                // Below Android Q, saveBitmapToStorage returns null and records the attachment
                // from its scan callback. This branch therefore runs only for the MediaStore path.
                if (imageUri != null) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                    recordAttachment(imageUri, newImageName);
                }
            } else
                writeBitmapToUri(this, sketchView.getBitmap(), imageUri);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Fills a new AttachmentRecord for the current note and inserts it. The new row id is kept in
     * attachmentId so the Back result can report it.
     */
    private void recordAttachment(Uri imageUri, String fileName) {
        try {
            String mimeType = this.getContentResolver().getType(imageUri);
            TaskNotesDatabase.AttachmentRecord attachment = attachmentDatabase.new AttachmentRecord();
            attachment.noteId = noteId;
            attachment.noteUid = noteUid;
            attachment.attachedOn = new Date();
            attachment.attachmentSize = Utility.getFileSize(this, imageUri);
            attachment.remarks = "";
            attachment.mimetype = mimeType;
            attachment.attachmentName = fileName;
            attachment.attachmentUriFull = imageUri.toString();
            attachment.attachmentType = 8;
            attachment.attachmentAvailable = 1;

                // Metadata is read from the stored file; only a positive lastModified is copied,
                // so a missing or zero timestamp leaves fileLastUpdatedUtc unset.
                UploadItem info = MediaUploadHelper.readMetadataFor(getApplicationContext(), attachment);
                if (info != null) {
                    if (info.lastModified > 0) {
                        attachment.fileLastUpdatedUtc = Utility.toDate(info.lastModified);
                    }
                }

            attachment.fileUriGenerated = 1;
            // insertNew returns the new row id as a long; the record keeps it narrowed to int,
            // while the field keeps the full value.
            long newAttachmentId = attachment.insertNew();
            attachment.attachmentId = (int) newAttachmentId;
            attachmentId = newAttachmentId;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Returns true only when permission was already available and saveSketch ran. It returns false
     * when the prompt was started or the check threw, and no save happens in either case.
     */
    private boolean saveSketchIfPermitted() {
        try {
            if (hasStoragePermission(this)) {
                saveSketch();
                return true;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        return false;
    }

    /**
     * Below Android Q, it writes a File directly under public Pictures/TaskNotes Sketches and
     * returns null. The media scan callback then sets imageUri and records the attachment
     * asynchronously. From Q on, it inserts a MediaStore row with RELATIVE_PATH, writes the PNG
     * through the resolver and returns the content uri; any failure yields null.
     */
    private Uri saveBitmapToStorage(Context context, Bitmap imageBitmap, String fileName) {
        try {
            // Save image to the Pictures directory
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                try {
                    String pathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/TaskNotes Sketches/";
                    File taskNotesDir = new File(pathName);
                    // mkdirs creates the sketches folder and any missing parents on first use.
                    if (!taskNotesDir.exists())
                        taskNotesDir.mkdirs();
                    File photo = new File(pathName, fileName);
                    FileOutputStream photoFof = new FileOutputStream(photo);
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    if (imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, photoFof)) {
                        photoFof.close();
                        try {
                            MediaScannerConnection.scanFile(context, new String[]{photo.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    try {
                                        // This assigns the activity field from the scan result;
                                        // the caller already got null and skipped recording, so
                                        // this callback is the only place the record is made on
                                        // this path.
                                        imageUri = uri;
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, SketchActivity.this.imageUri));
                                        recordAttachment(SketchActivity.this.imageUri, fileName);
                                    } catch (Exception ex) {
                                        Utility.handleException(ex);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Utility.handleException(ex);
                        }
                        return null;
                    } else {
                        throw new IOException("Failed to save sketch.");
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                    return null;
                }
            } else {
                OutputStream out = null;
                // This local shadows the field, so the activity's imageUri changes only when
                // saveSketch assigns the returned value.
                Uri imageUri = null;
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, fileName);
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TaskNotes Sketches");

                    ContentResolver resolver = context.getContentResolver();

                    imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    if (imageUri == null)
                        throw new IOException("Failed to create new MediaStore record.");
                    out = resolver.openOutputStream(imageUri);
                    if (out == null)
                        throw new IOException("Failed to get output stream.");
                    if (imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out) == false)
                        throw new IOException("Failed to save bitmap.");
                    return imageUri;
                } catch (IOException e) {
                    // A row inserted before the failure is removed, so a failed write does not
                    // leave an empty image entry in the collection.
                    if (imageUri != null) {
                        // Don't leave an orphan entry in the MediaStore
                        context.getContentResolver().delete(imageUri, null, null);
                    }
                    // The rethrow reaches the outer catch, which logs it and returns null.
                    throw e;
                } finally {
                    // The stream is closed here on both success and failure, after the return
                    // value is computed.
                    if (out != null)
                        out.close();
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return null;
    }

    /**
     * Handles only request code 112, the one sent by hasStoragePermission. A grant saves
     * immediately; a denial or a cancelled request (empty arrays) shows a message. When Back
     * waited for the answer, the screen then closes, with RESULT_OK only after a save.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // imageUri is still null for a new sketch, so this creates the file and,
                        // on Q and later, its attachment row.
                        saveSketch();
                        if (finishAfterPermission) setResult(RESULT_OK, new Intent().putExtra("attachment_id", attachmentId));
                    } else {
                        Toast.makeText(this, getString(R.string.no_storage_permission), Toast.LENGTH_LONG).show();
                    }
                    if (finishAfterPermission) {
                        finish();
                        overridePendingTransition(R.anim.hold, R.anim.gone);
                    }
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            }
        }
    }

    /**
     * Sets the starting values and pushes each one to sketchView, so the fields and the view agree
     * from the start.
     */
    private void applyPaintDefaults() {
        try {
            backgroundColor = ContextCompat.getColor(this, android.R.color.white);
            paintColor = ContextCompat.getColor(this, android.R.color.black);
            strokeWidth = 10;
            // 255 is the fully opaque alpha value; showTransparencyDialog presents it inverted.
            transparency = 255;

            sketchView.setBackgroundColor(backgroundColor);
            sketchView.setPaintColor(paintColor);
            sketchView.setPaintStrokeWidth(strokeWidth);
            sketchView.setPaintTransparency(transparency);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Opens the shared color picker at the current paint color. Starting a selection resets the
     * paint to black, and a chosen color replaces it. onItemMoved takes its first argument as the
     * color value. Each change is pushed to sketchView at once.
     */
    private void showPaintColorPicker() {
        try {
            Utility.showColorPicker(this, paintColor, new NoteActionListener() {
                @Override
                public void onSelectionStarted() {
                    paintColor = ContextCompat.getColor(SketchActivity.this, android.R.color.black);
                    sketchView.setPaintColor(paintColor);
                }

                @Override
                public void onItemSelected(int selectedColor) {
                    paintColor = selectedColor;
                    sketchView.setPaintColor(paintColor);
                }

                @Override
                public void onSelectionEnded() {

                }

                @Override
                public void onItemMoved(int draggedFromPosition, int draggedToPosition) {
                    paintColor = draggedFromPosition;
                    sketchView.setPaintColor(paintColor);
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Same flow as the paint picker, but for the canvas background, and the reset on start goes to
     * white.
     */
    private void showBackgroundColorPicker() {
        try {
            Utility.showColorPicker(this, backgroundColor, new NoteActionListener() {
                @Override
                public void onSelectionStarted() {
                    backgroundColor = ContextCompat.getColor(SketchActivity.this, android.R.color.white);
                    sketchView.setBackgroundColor(backgroundColor);
                }

                @Override
                public void onItemSelected(int selectedColor) {
                    backgroundColor = selectedColor;
                    sketchView.setBackgroundColor(backgroundColor);
                }

                @Override
                public void onSelectionEnded() {

                }

                @Override
                public void onItemMoved(int draggedFromPosition, int draggedToPosition) {
                    backgroundColor = draggedFromPosition;
                    sketchView.setBackgroundColor(backgroundColor);
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void showStrokeWidthDialog() {
        try {
            // The dialog opens at the current width, with 75 as the upper bound; the chosen size
            // is applied to the field and the view together.
            StrokeSelectorDialog frag = StrokeSelectorDialog.newInstance(strokeWidth, 75);
            frag.setStrokeSizeListener(new StrokeSelectorDialog.StrokeSizeListener() {
                @Override
                public void onSizeSelected(int size) {
                    strokeWidth = size;
                    sketchView.setPaintStrokeWidth(strokeWidth);
                }
            });
            frag.show(getSupportFragmentManager(), "StrokeSelectorDialog");
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void showTransparencyDialog() {
        try {
            // The field stores alpha, where 255 is opaque, while the dialog works on the inverted
            // scale. For example, alpha 255 opens as 0, and choosing 100 sets alpha to 255 - 100 =
            // 155.
            TransparencySelectorDialog frag = TransparencySelectorDialog.newInstance(255 - transparency, 255);
            frag.setTransparencyListener(new TransparencySelectorDialog.TransparencyListener() {
                @Override
                public void onTransparencySelected(int selectedTransparency) {
                    transparency = 255 - selectedTransparency;
                    sketchView.setPaintTransparency(transparency);
                }
            });
            frag.show(getSupportFragmentManager(), "TransparencySelectorDialog");
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Overwrites an existing image uri with the canvas as PNG, then triggers a media rescan and
     * updates the date-modified value. It returns true once the write succeeds and false when the
     * write or the final close throws. Write failures are logged twice, once in the inner catch
     * and once in the outer one.
     */
    private boolean writeBitmapToUri(Context context, Bitmap imageBitmap, Uri uri) {
        OutputStream out = null;
        try {
            try {
                try {
                    ContentResolver resolver = context.getContentResolver();

                    // A null uri is treated like any other write failure.
                    if (uri == null)
                        throw new IOException("Failed to create new MediaStore record.");
                    out = resolver.openOutputStream(uri);
                    if (out == null)
                        throw new IOException("Failed to get output stream.");
                    if (imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out) == false)
                        throw new IOException("Failed to save bitmap.");
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    // Runs only after compress succeeded, so a failed write leaves the stored date
                    // unchanged.
                    Utility.updateMediaDateModified(context, uri);
                } catch (IOException ex) {
                    Utility.handleException(ex);
                    throw ex;
                }
                try {
                    // The scan is built from the uri's path; its failure is only logged and does
                    // not change the true result.
                    MediaScannerConnection.scanFile(context, new String[]{new File(uri.getPath()).getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            try {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                            } catch (Exception ex) {
                                Utility.handleException(ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Utility.handleException(ex);
                }
            } finally {
                // The stream is closed whether the write succeeded or failed; a failing close
                // falls to the outer catch and returns false.
                if (out != null)
                    out.close();
            }
            return true;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        return false;
    }
}
