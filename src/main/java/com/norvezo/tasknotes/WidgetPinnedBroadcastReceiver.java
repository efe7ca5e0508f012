/*
 * Handles the broadcast sent after a widget is pinned, and acts only when the intent has the
 * CreateWidgetOnHomeScreen extra. If a noteId is present, the widget id is linked to that note
 * through Utility.saveNoteRecord. Otherwise SelectNoteActivity is started with the widget id so a
 * note can be chosen.
 */
package com.norvezo.tasknotes;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.safedk.android.utils.Logger;

public class WidgetPinnedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try{
            if (intent.hasExtra("CreateWidgetOnHomeScreen")) {
                // Defaults to -1 when the widget id extra is missing.
                int appWidgetId =
                        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                if(intent.hasExtra("noteId")){
                    int noteId = intent.getIntExtra("noteId", -1);

                    // Saves the link only when both ids are positive, so a missing value (-1) or
                    // zero is dropped without any message.
                    if(appWidgetId > 0 && noteId > 0)
                        Utility.saveNoteRecord(appWidgetId, noteId);
                }
                else {
                    Intent selectNoteFormIntent = new Intent(context, SelectNoteActivity.class);
                    selectNoteFormIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Add flag to start activity outside of activity context
                    //passing the intent extra to the select note activity
                    selectNoteFormIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    // Passes the widget id on so the chosen note can be linked to it later.
                    startActivityWithLog(context, selectNoteFormIntent);
                }
            }
        }
        catch (Exception ex){
           Utility.handleException(ex);
        }
    }

    // Logs the call before starting the activity; a null intent is ignored
    public static void startActivityWithLog(Context context, Intent intent) {
        // Logs a fixed message before every launch, including when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
