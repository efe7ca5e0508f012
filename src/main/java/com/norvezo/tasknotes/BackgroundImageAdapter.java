/*
 * Shows a list of ThumbnailItem bitmaps, giving a selected item a rounded blue background and
 * every other item a white one. getView inflates the row layout only when no recycled view is
 * passed in. It keeps the image and container views in a holder stored as the view's tag, and
 * reads each item from the list given to the constructor.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BackgroundImageAdapter extends ArrayAdapter<ThumbnailItem> { /** Adapter that shows thumbnails and highlights the selected one. */
    private Context context;
    private ArrayList<ThumbnailItem> items = new ArrayList<ThumbnailItem>();
    private int layoutRes;

    public BackgroundImageAdapter(Context context, int layoutRes, ArrayList<ThumbnailItem> items) {
        super(context, layoutRes, items);

        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        IconViewHolder holder;

        if (view == null) {
            // The stored context is cast to Activity to get its inflater, so the adapter must be
            // built with an Activity; any other Context throws ClassCastException on the first new
            // row.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();

            view = inflater.inflate(layoutRes, parent, false);

            holder = new IconViewHolder();

            holder.icon = (ImageView)view.findViewById(R.id.imageView1);
            holder.background = (LinearLayout)view.findViewById(R.id.container);
            view.setTag(holder);
        } else {
            holder = (IconViewHolder)view.getTag();
        }

        ThumbnailItem item = items.get(position);

        holder.icon.setImageBitmap(item.getBitmap());

        try {
            if (item.isSelected()) {
                holder.background.setBackgroundResource(R.drawable.round_button_blue);
            }
            else {
                // White is set explicitly because a recycled row may still carry the blue
                // background of an item that was selected earlier.
                holder.background.setBackgroundColor(Color.WHITE);
            }
        }
        catch (Exception ex) {

        }

        return view;
    }

    static class IconViewHolder {
        ImageView icon;
        LinearLayout background;
    }

}
