/*
 * Turns each FileItem in the list into a row. The title shows the item's name and its short-form
 * size, and the detail line shows the modification time both relatively and as an absolute
 * date-time. Tapping the row's menu icon passes the icon and the row position to menuHandler.
 * Tapping the title opens Utility's rename dialog, which receives the list and this adapter. Every
 * call to getView inflates a new row.
 */
package com.norvezo.tasknotes;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

// Adapter listing file items with their size and modification time
public class NoteListAdapter3 extends ArrayAdapter {

    public ArrayList items = null;
    ItemMenuListener menuHandler = null;
    CompletionCallback callbacks = null;

    private final AppCompatActivity activity;
    /**
     * These are reassigned on each getView call, so afterwards they point at the most recently
     * built row.
     */
    TextView titleView = null, detailView = null;

    public NoteListAdapter3(AppCompatActivity activity, ArrayList items, CompletionCallback callbacks, ItemMenuListener menuHandler) {
        super(activity, R.layout.notelistview_item, items);
        this.activity = activity;
        this.items = items;
        this.callbacks = callbacks;
        this.menuHandler = menuHandler;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        FileItem item = (FileItem) items.get(position);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The recycled view argument is not used, so a new row is inflated each time it is shown.
        View rowView = layoutInflater.inflate(R.layout.notelistview_item, null, true);
        // The row's tag holds its list position.
        rowView.setTag(position);

        titleView = (TextView) rowView.findViewById(R.id.nameView);
        detailView = rowView.findViewById(R.id.detailsView);

        ImageView menuViewBtn = (ImageView) rowView.findViewById(R.id.menuViewBtn);
        menuViewBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View menuBtn) {
                try{
                    // Any exception thrown by the menu handler is caught and ignored.
                    menuHandler.onItemClick(menuViewBtn, position);
                }
                catch (Exception ex){

                }
            }
        });

        // Formats the byte count as a short size string scaled to a unit such as KB or MB, using
        // the activity's locale.
        String fileSize = android.text.format.Formatter.formatShortFileSize(activity ,item.size);
        titleView.setText(String.format("%s - %s", item.name, fileSize));

        Date date = new Date(item.lastModified);
        String formattedDate = DateFormat.getDateTimeInstance().format(date);
        String relativeTime = Utility.formatRelativeTime(date, activity);
        // Produces "relative [absolute]", with the relative form coming from
        // Utility.formatRelativeTime.
        detailView.setText(String.format("%s [%s]", relativeTime, formattedDate));

        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View menuBtn) {
                try{
                    // Reads the item again when the title is clicked, so the dialog gets whatever
                    // currently sits at that position.
                    FileItem item = (FileItem) items.get(position);
                    // The parent is cast to ListView. If the cast fails, or the dialog throws, the
                    // exception is caught here and nothing happens.
                    Utility.showRenameDialog(activity, item, position, (ListView) parent, items, NoteListAdapter3.this);
                }
                catch (Exception ex){

                }
            }
        });
        

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list that item ids stay the same when the data changes.
        return true;
    }
}
