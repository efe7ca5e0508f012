package com.norvezo.tasknotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Widget whose whole layout is one tap target that opens TaskNotesActivity to start a new checked
 * list.
 */
public class WidgetNewCheckedListActivity extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try{
            // Iterate through each appWidgetId
            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];

                // Create a pending intent for the widget view
                Intent intent = new Intent(context, TaskNotesActivity.class);
                intent.putExtra("StartNewCheckedList", true);
                // The action keeps this PendingIntent apart from the other widgets' ones, which
                // also use request code 0; otherwise FLAG_UPDATE_CURRENT would overwrite their
                // extras.
                intent.setAction("StartNewCheckedList");

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Create a RemoteViews object for the widget layout
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_new_checked_list);
                remoteViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
        } catch (Exception ex){
        }
    }
}
