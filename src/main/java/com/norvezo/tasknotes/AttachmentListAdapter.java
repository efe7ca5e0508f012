/*
 * An ArrayAdapter that shows a list of DriveFileInfo entries. Each row is built from drive_layout
 * and shows the file's label and summary text. Tapping a row's action button passes that button
 * and the row's position to the ItemMenuListener given at construction. getSummary turns the same
 * list into a one-line file count and total size.
 */
package com.norvezo.tasknotes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AttachmentListAdapter extends ArrayAdapter {
    private final AppCompatActivity activity;
    /**
     * This is the raw list passed to the constructor. getView and getSummary both cast its
     * elements to DriveFileInfo.
     */
    public ArrayList items;
    ItemMenuListener listener;
    /**
     * Every getView call overwrites these two fields, so they always refer to the row built most
     * recently.
     */
    TextView nameView;
    TextView detailView;

    public AttachmentListAdapter(AppCompatActivity context, ArrayList values, ItemMenuListener listr) {
        super(context, R.layout.drive_layout, values);
        activity = context;
        items = values;
        listener = listr;
    }

    /**
     * Sums sizeBytes over the list. For example, three files totalling 2048 bytes give "3", the
     * files string and the formatted size. A null or empty list gives the files string followed by
     * the empty resource string.
     */
    public String getSummary() {
        long totalSize = 0;
        if (items != null) {
            for (DriveFileInfo file : (ArrayList<DriveFileInfo>) items) {
                totalSize += file.sizeBytes;
            }
        }
        if (items != null && items.size() > 0)
            return String.format("%s %s, %s", items.size(), activity.getString(R.string.files), Utility.formatFileSize(activity, totalSize));

        return String.format("%s %s", activity.getString(R.string.files), activity.getString(R.string.empty));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final DriveFileInfo file = (DriveFileInfo) items.get(position);
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView= inflater.inflate(R.layout.drive_layout, null, true);

        rowView.setTag(position);
        nameView = rowView.findViewById(R.id.textView3a);
        detailView = rowView.findViewById(R.id.subtitle);
        final ImageView button = rowView.findViewById(R.id.action_button);
        // The listener receives the button view and the position this row was built for.
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    listener.onItemClick(button, position);
                } catch (Exception ex) {
                }
            }
        });

        // If setting the texts fails, the exception goes to Utility.handleException and the row is
        // still returned.
        try {
            nameView.setText(file.label);
            detailView.setText(file.summary);

        } catch (Exception ex) {
            Utility.handleException(ex);
        }

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    DriveFileInfo driveItem = (DriveFileInfo) items.get(position);
                } catch (Exception ex) {
                }
            }
        });

        return rowView;
    }

    @Override public boolean hasStableIds() {
        return true;
    }
}
