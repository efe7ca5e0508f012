/*
 * Builds a home-screen widget with four buttons, each opening TaskNotesActivity to start a
 * different kind of note: text, voice text, checked list or voice checked list. Each button's
 * intent carries a boolean extra, and an action of the same name, that marks which mode to start.
 * For each widget id, the four click bindings are placed on one RemoteViews, which is then pushed
 * to that widget.
 */
package com.norvezo.tasknotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetAllInOneActivity extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try{
            // Iterate through each appWidgetId
            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];


                // Create a pending intent for the widget view for NewTextNote
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_all_in_one_activity);
                // All four PendingIntents use request code 0, and PendingIntent matching compares
                // the action but ignores extras. The distinct actions keep the four apart. Without
                // them, FLAG_UPDATE_CURRENT would merge them into one PendingIntent carrying the
                // last intent's extras.
                Intent textNoteIntent = new Intent(context, TaskNotesActivity.class);
                textNoteIntent.putExtra("StartNewTextNote", true);
                textNoteIntent.setAction("StartNewTextNote");
                // FLAG_IMMUTABLE stops the receiving side from changing the wrapped intent.
                // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent that already
                // matches.
                PendingIntent newTextNoteIntent = PendingIntent.getActivity(context, 0, textNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.new_text_note, newTextNoteIntent);

                // Create a pending intent for the widget view for NewVoiceTextNote
                Intent voiceTextNoteIntent = new Intent(context, TaskNotesActivity.class);
                voiceTextNoteIntent.putExtra("StartNewVoiceTextNote", true);
                voiceTextNoteIntent.setAction("StartNewVoiceTextNote");
                PendingIntent newVoiceTextNoteIntent = PendingIntent.getActivity(context, 0, voiceTextNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The voice text note button gets the same wiring, with its own action and extra.
                remoteViews.setOnClickPendingIntent(R.id.new_voice_text_note, newVoiceTextNoteIntent);

                // Create a pending intent for the widget view
                Intent checkedListIntent = new Intent(context, TaskNotesActivity.class);
                checkedListIntent.putExtra("StartNewCheckedList", true);
                checkedListIntent.setAction("StartNewCheckedList");
                PendingIntent newCheckedListIntent = PendingIntent.getActivity(context, 0, checkedListIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The checked-list button is bound the same way.
                remoteViews.setOnClickPendingIntent(R.id.new_checked_list, newCheckedListIntent);

                // Create a pending intent for the widget view
                Intent voiceCheckedListIntent = new Intent(context, TaskNotesActivity.class);
                voiceCheckedListIntent.putExtra("StartNewVoiceCheckedList", true);
                voiceCheckedListIntent.setAction("StartNewVoiceCheckedList");
                PendingIntent newVoiceCheckedListIntent = PendingIntent.getActivity(context, 0, voiceCheckedListIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The voice checked-list button is the last of the four bindings.
                remoteViews.setOnClickPendingIntent(R.id.new_voice_checked_list, newVoiceCheckedListIntent);

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        } catch (Exception ex){
        }
    }
}
