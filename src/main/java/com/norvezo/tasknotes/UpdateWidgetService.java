/*
 * Refreshes home screen widgets for the ids passed in EXTRA_APPWIDGET_IDS. For each id it finds
 * the widget's record and its note, hands both to TaskRunner.applyNoteUpdateAsync, then calls
 * Utility.updateWidget. The service stops itself after the loop.
 */
package com.norvezo.tasknotes;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;

import app.tasknotes.rx.TaskRunner;

public class UpdateWidgetService extends Service
{
    public void onStart(Intent intent, int startId)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so clients cannot bind to this service.
        return null;
    }

    public int onStartCommand (Intent intent, int flags, int startId)
    {
        try
        {
            // A null intent or a missing extra gives an empty loop, so the service just stops.
            int[] ids = intent != null ? intent.getIntArrayExtra (AppWidgetManager.EXTRA_APPWIDGET_IDS) : null;
            for (int x : ids != null ? ids : new int[0])
            {
                // Separate try blocks keep a failed lookup from skipping this widget's refresh,
                // and keep one widget's failure from stopping the others.
                try
                {

                    TaskNotesDatabase databaseStore = TaskNotesDatabase.getInstance();
                    TaskNotesDatabase.WidgetRecord widgetRecord = databaseStore.new WidgetRecord().getByWidgetId(x);

                    if(widgetRecord != null)
                    {
                        TaskNotesDatabase.Note note = databaseStore.new Note().getById(widgetRecord.noteId);

                        if(note!=null)
                        {
                            TaskRunner.applyNoteUpdateAsync(this.getApplicationContext(), widgetRecord, note, false);
                        }
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    Utility.updateWidget(this.getApplicationContext(), x);
                }
                catch (Exception e)
                {
                }
            }

            stopSelf();
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
