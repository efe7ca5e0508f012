/*
 * Shows a list of FontOption entries in a spinner, rendering each name in its own typeface both in
 * the closed spinner and in the drop-down, with a check icon driven by the option's bold flag.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FilterSpinnerAdapter extends ArrayAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Each element must be a FontOption, because createItemView casts it.
     */
    private final List items;

    public FilterSpinnerAdapter(Context context, List items) {
        super(context, R.layout.spinner_item, items);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows and the closed spinner share one builder, so both look the same.
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is never reused.
        View view = inflater.inflate(R.layout.spinner_item, parent, false);
        FontOption item = (FontOption) items.get(position);

        TextView textView = view.findViewById(R.id.txv_title);
        ImageView checkView = view.findViewById(R.id.txv_check);

        // The check icon is updated only while Utility.isProUser() is false, and it is shown for
        // items with bold set.
        if (!Utility.isProUser()) {
            if (item.bold) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.GONE);
            }
        }

        
        // The typeface is looked up by the option's font name, so each entry previews its own
        // font.
        textView.setTypeface(Utility.getTypefaceByName(item.fontName));
        textView.setText(item.displayName);

        return view;
    }
}
