/*
 * Binds each ThumbnailItem's bitmap into a single ImageView per row and keeps no selection state.
 * getView inflates the layout only when no view is recycled, keeps the ImageView in a holder set
 * as the view's tag, and rebinds that holder with the bitmap at the requested position.
 */
package com.norvezo.tasknotes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ImageListAdapter extends ArrayAdapter<ThumbnailItem> { /** Adapter that binds a thumbnail image to each row. */

    private AppCompatActivity activity;
    private ArrayList<ThumbnailItem> items = new ArrayList<ThumbnailItem>();
    private int layoutRes;

    public ImageListAdapter(AppCompatActivity a, int layoutRes, ArrayList<ThumbnailItem> items) {

        super(a, layoutRes, items);
        this.layoutRes = layoutRes;
        this.activity = a;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;

        if (convertView == null) {
            // The inflater comes from the AppCompatActivity passed to the constructor, not from a
            // general Context.
            LayoutInflater inflater = activity.getLayoutInflater();

            convertView = inflater.inflate(layoutRes, parent, false);

            holder = new ImageViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);

            convertView.setTag(holder);
        } else {
            holder = (ImageViewHolder)convertView.getTag();
        }

        ThumbnailItem item = items.get(position);

        // Every call sets the bitmap, replacing whatever a recycled row displayed before.
        holder.icon.setImageBitmap(item.getBitmap());

        return convertView;
    }

    static class ImageViewHolder {
        ImageView icon;
    }

}
