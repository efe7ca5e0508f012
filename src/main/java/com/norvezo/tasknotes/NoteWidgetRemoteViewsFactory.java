/*
 * Supplies a collection widget with one row that shows a single note, configured from extras on
 * the Intent that created the factory. getViewAt loads the note by id from the shared
 * TaskNotesDatabase and tries to show it as a bitmap. It falls back to styled text when the bitmap
 * is still too large after a reduced reload, then overlays a status image for notes that are
 * permanently deleted, deleted or locked. The lifecycle callbacks do nothing, so the row is
 * rebuilt from the stored extras and the current database contents on every getViewAt call.
 */
package com.norvezo.tasknotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.request.target.AppWidgetTarget;

public class NoteWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;
    private int appWidgetId;
    private long refreshTime;
    private long bitmapSize;
    private boolean noteDeleted;
    private int fontColor;
    private int noteColor;
    private float fontSize;
    private int deleted;
    private int locked;
    private int checkedList;
    private int shoppingList;
    private int widthPixel;
    private int heightPixel;
    private int noteId;
    /**
     * Maximum length of the note text placed in the widget; longer styled text is cut by
     * Utility.truncateSpannable.
     */
    private int textLimit = 100000;
    private boolean transparent = false;
    private Float transparency = 0f;
    private TaskNotesDatabase noteDatabase = null;

    /**
     * Copies each display setting from the intent, falling back to defaults such as black text on
     * white at size 14 when an extra is missing. Any exception is logged through
     * Utility.handleException, and the remaining fields keep their initial values.
     */
    public NoteWidgetRemoteViewsFactory(Context context, Intent intent) {
        try {
            this.context = context;
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            this.refreshTime = intent.getLongExtra("refresh_time", 0);
            this.bitmapSize = intent.getLongExtra("extra_bitmap_size", 0);
            this.noteDeleted = intent.getBooleanExtra("Note_deleted_permanently", false);
            this.fontColor = intent.getIntExtra("tblNotesClicked_font_color", Color.BLACK);
            this.noteColor = intent.getIntExtra("tblNotesClicked_note_color", Color.WHITE);
            // The size arrives as an int extra and is widened to float for setTextViewTextSize,
            // which reads it in sp units.
            this.fontSize = intent.getIntExtra("tblNotesClicked_font_size", 14);
            this.deleted = intent.getIntExtra("tblNotesClicked_deleted", 0);
            this.locked = intent.getIntExtra("tblNotesClicked_locked", 0);
            this.checkedList = intent.getIntExtra("tblNotesClicked_checked_list", 0);
            this.shoppingList = intent.getIntExtra("tblNotesClicked_shopping_list", 0);
            this.widthPixel = intent.getIntExtra("widthPixel", 0);
            this.heightPixel = intent.getIntExtra("heightPixel", 0);
            this.transparent = intent.getBooleanExtra("transparent", false);
            this.transparency = intent.getFloatExtra("transparency", 0f);
            this.noteId = intent.getIntExtra("tblNotesClicked_id", 0);

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }


    public void onCreate() {
    }

    public void onDataSetChanged() {
    }

    public void onDestroy() {
    }

    /**
     * The widget shows a single note, so the collection has one item and getViewAt never uses its
     * position.
     */
    public int getCount() {
        int widgetNoteCount = 1;
        return widgetNoteCount;
    }

    /**
     * Logs and returns null when anything throws. Note content is skipped when the note is
     * permanently deleted, the database instance is null or no note has noteId; the layout's
     * default views are then returned, plus any status image.
     */
    public RemoteViews getViewAt(int position) {
        try {

            String packageName = this.context.getPackageName();
            RemoteViews remoteView;
            remoteView = new RemoteViews(packageName, R.layout.note_widget_item);
            if (!noteDeleted) {
                noteDatabase = TaskNotesDatabase.getInstance();
                if (noteDatabase != null) {
                    TaskNotesDatabase.Note noteDB = noteDatabase.new Note();
                    com.norvezo.tasknotes.TaskNotesDatabase.Note notes = noteDB.getById(noteId);
                    if (notes != null) {
                        // The bitmap is shown only when its pixel area is below the screen's area.
                        // On a 1080x1920 screen (2,073,600 px), a 1080x2000 bitmap (2,160,000 px)
                        // triggers the reduced reload, and if that is still too large the text
                        // path is taken.
                        double screenArea = Utility.screenArea(context);

                        Bitmap resourceBitmap = Utility.loadBitmap(context,notes,widthPixel,heightPixel,noteDeleted,false) ;
                        int bWidth = resourceBitmap.getWidth();
                        int bHeight = resourceBitmap.getHeight();
                        double area = bWidth * bHeight;
                        if (area >= screenArea) {
                            // Too large for the widget: load the bitmap again in reduced form
                            resourceBitmap = Utility.loadBitmap(context,notes,widthPixel,heightPixel,noteDeleted,true) ;
                            bWidth = resourceBitmap.getWidth();
                            bHeight = resourceBitmap.getHeight();
                            area = bWidth * bHeight;
                        }
                        if (area < screenArea) {
                            // Image path: the text view is emptied and hidden so that only the
                            // bitmap shows.
                            remoteView.setTextViewText(R.id.widgetNoteTextView, "");
                            remoteView.setViewVisibility(R.id.widgetNoteTextView, View.GONE);
                            new AppWidgetTarget(context, R.id.widgetNoteImage, remoteView, new int[]{appWidgetId});
                            remoteView.setImageViewBitmap(R.id.widgetNoteImage, null);
                            remoteView.setImageViewBitmap(R.id.widgetNoteImage, resourceBitmap);
                            remoteView.setViewVisibility(R.id.widgetNoteImage, View.VISIBLE);
                        } else {
                            remoteView.setImageViewBitmap(R.id.widgetNoteImage, null);
                            remoteView.setViewVisibility(R.id.widgetNoteImage, View.GONE);
                            remoteView.setTextColor(R.id.widgetNoteTextView, fontColor);
                            // A failure to set the text size is logged, and the text view is still
                            // filled.
                            try {
                                remoteView.setTextViewTextSize(R.id.widgetNoteTextView, TypedValue.COMPLEX_UNIT_SP, fontSize);
                            } catch (Exception e) {
                                Utility.handleException(e);
                            }
                            // For notes whose rating is 1, each "~" is replaced with two spaces
                            // before truncation, so the limit counts the expanded text.
                            if (notes.rating == 1) {
                                Spannable spannable = Utility.parseStyledText(notes.content, notes.lastEditor);
                                spannable = Utility.replaceAllInSpannable(spannable, "~", "  ");
                                spannable = Utility.truncateSpannable(spannable, textLimit);
                                remoteView.setTextViewText(R.id.widgetNoteTextView, spannable);
                            } else {

                                Spannable spannable = Utility.parseStyledText(notes.content, notes.lastEditor);
                                spannable = Utility.truncateSpannable(spannable, textLimit);
                                remoteView.setTextViewText(R.id.widgetNoteTextView, spannable);
                            }
                            remoteView.setViewVisibility(R.id.widgetNoteTextView, View.VISIBLE);
                        }
                        // Click fill-in intents are attached only for notes outside folder id 1
                        // whose deleted2 is not 1; other notes render without click handling on
                        // these views.
                        if (notes.folderId != 1 && notes.deleted2 != 1 && !noteDeleted) {
                            Intent fillInIntent = new Intent();
                            remoteView.setOnClickFillInIntent(R.id.widgetNoteImage, fillInIntent);
                            remoteView.setOnClickFillInIntent(R.id.widgetDeleteBar, fillInIntent);
                            remoteView.setOnClickFillInIntent(R.id.widgetNoteTextView, fillInIntent);
                        }
                    }

                }
            }
            // Status overlays replace the image with a drawable and are checked in priority order:
            // permanent deletion, then deleted, then locked, so at most one applies. They use the
            // flags from the intent, not from the database row.
            if (noteDeleted) {
                remoteView.setImageViewBitmap(R.id.widgetNoteImage, null);
                remoteView.setImageViewResource(R.id.widgetNoteImage, R.drawable.note_deleted_permanently);
            } else if (deleted == 1) {
                remoteView.setImageViewBitmap(R.id.widgetNoteImage, null);
                remoteView.setImageViewResource(R.id.widgetNoteImage, R.drawable.gone2);
            } else if (locked == 1) {
                remoteView.setImageViewBitmap(R.id.widgetNoteImage, null);
                remoteView.setImageViewResource(R.id.widgetNoteImage, R.drawable.locker);
            }
            return remoteView;
        } catch (Exception mException) {
            Utility.handleException(mException);
            return null;
        }
    }

    /**
     * Returning null lets the widget host use its default loading view.
     */
    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * With a single item at position 0 and hasStableIds true, the id stays 0 across refreshes.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }


}
