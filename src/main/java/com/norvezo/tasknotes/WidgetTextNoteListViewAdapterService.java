/*
 * Supplies the factory that fills a widget's collection view, passing it the application context
 * and the binding intent. Returns null if building the factory throws.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTextNoteListViewAdapterService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        try{
            return new NoteWidgetRemoteViewsFactory(this.getApplicationContext(), intent);
        }
        catch (Exception ex){
            Utility.handleException(ex);
        }

        return null;
    }
}
