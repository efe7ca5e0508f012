/*
 * Keeps note widgets tied to their stored records. When a widget's options change, its linked note
 * is looked up and redrawn. When widgets are deleted, their widget records are removed. On each
 * update, UpdateWidgetService is started for every instance of this provider, and notes are then
 * reloaded in the background.
 */
package com.norvezo.tasknotes;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.tasknotes.rx.TaskRunner;

/**
 * Implementation of AppWidgetProvider to update all note widgets via the UpdateWidgetService Task
 */
public class WidgetTextNote extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        try{
            TaskNotesDatabase db = TaskNotesDatabase.getInstance();
            if(db != null) {
                // Looks up the stored widget-to-note link. A widget with no record, or a record
                // whose note no longer exists, is left unchanged.
                TaskNotesDatabase.WidgetRecord rem = db.new WidgetRecord().getByWidgetId(appWidgetId);
                if(rem != null){
                    TaskNotesDatabase.Note note = db.new Note().getById(rem.noteId);
                    if(note != null){
                        // Uses the application-wide context rather than the callback's context.
                        TaskRunner.applyNoteUpdateAsync(TaskNotesApplication.appContext, rem, note, false);
                    }
                }
            }
        }
        catch (Exception ex){
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            TaskNotesDatabase.WidgetRecord rem = null;
            TaskNotesDatabase db = TaskNotesDatabase.getInstance();

            for (int appWidgetId : appWidgetIds) {
                // Makes one database lookup per deleted widget, and skips ids that have no record.
                rem = db.new WidgetRecord().getByWidgetId(appWidgetId);

                if(rem != null){
                    rem.delete4(rem.id);
                }
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        try{
            // Start the Service to update the widgets

            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetTextNote.class));

            Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.startService(intent);

        }
        catch (Exception ex){
            Utility.handleException(ex);
        }

        // Kept in its own try block so the reload runs even if starting the service failed.
        try {
            TaskRunner.reloadNotesAsync(context);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

}
