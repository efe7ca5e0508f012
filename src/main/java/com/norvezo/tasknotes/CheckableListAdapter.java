/*
 * Shows CheckableItem rows in three columns whose pixel widths are fixed shares of a given total
 * width, and puts a check mark before the first column of checked items. The constructor stores
 * the width and text styling, then computeColumnWidths derives the three widths once. getView
 * applies the widths and styling only when it inflates a new row; recycled rows reuse the
 * ItemViewHolder kept in the view's tag and only get new text.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CheckableListAdapter extends ArrayAdapter {

    /**
     * The defaults give 50, 25 and 25 out of 100; the constructor replaces them using the given
     * totalWidth.
     */
    int column0Width=50,column1Width=25,column2Width=25, totalWidth=100;
    int [] columnWeights={50,25,25};
    /**
     * Holds the position of the most recently rendered row, not a user's choice; every getView
     * call overwrites it.
     */
    private int selectedPosition = -1;
    private ArrayList items;
    Context context;
    Integer textColor;
    Typeface typeface;
    int textSize;

    public CheckableListAdapter(ArrayList items, Context context, int totalWidth, int textColorValue, Typeface typeFace, int textSize) {
        super(context, R.layout.item_child_multi_text, items);
        this.items = items;
        this.context=context;
        this.textColor=textColorValue;
        this.typeface=typeFace;
        this.textSize=textSize;
        this.totalWidth=totalWidth;

        computeColumnWidths();
    }


    private void computeColumnWidths(){

        // Multiplying before dividing keeps precision, but integer division still truncates. A
        // totalWidth of 1001 gives 500, 250 and 250, which sum to 1000, so a pixel can go unused.
        column0Width = totalWidth * columnWeights[0]/100;
        column1Width = totalWidth * columnWeights[1]/100;
        column2Width = totalWidth * columnWeights[2]/100;
    }

    private static class ItemViewHolder {
        TextView titleView;
        TextView detailView;

        TextView statusView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // items is a raw list, so every element must be a CheckableItem or this cast throws
        // ClassCastException.
        CheckableItem item = (CheckableItem) items.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ItemViewHolder viewHolder; // view lookup cache stored in tag

        // The widths, color, typeface and size are applied only here. A recycled row keeps the
        // styling it got when it was first inflated.
        if (convertView == null) {

            // If there's no view to re-use, inflate a brand new view for row
            viewHolder = new ItemViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_child_multi_text, parent, false);

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.textViewItem);
            viewHolder.detailView = (TextView) convertView.findViewById(R.id.textViewItem1);

            viewHolder.statusView = (TextView) convertView.findViewById(R.id.textViewItem2);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    column0Width,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            viewHolder.titleView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    column1Width,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            viewHolder.detailView.setLayoutParams(layoutParams1);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    column2Width,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );

            viewHolder.statusView.setLayoutParams(layoutParams2);


            viewHolder.titleView.setTextColor(textColor);
            viewHolder.titleView.setTypeface(typeface);
            // The int is widened to float, and TextView treats it as scaled pixels (sp).
            viewHolder.titleView.setTextSize(textSize);


            viewHolder.detailView.setTextColor(textColor);
            viewHolder.detailView.setTypeface(typeface);
            viewHolder.detailView.setTextSize(textSize);


            viewHolder.statusView.setTextColor(textColor);
            viewHolder.statusView.setTypeface(typeface);
            viewHolder.statusView.setTextSize(textSize);


            convertView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ItemViewHolder) convertView.getTag();

        }

        // remember the last position displayed
        selectedPosition = position;


        // Populate the data from the data object via the viewHolder object
        // into the template view.
        if (item.isChecked())
            viewHolder.titleView.setText("✓ "+item.getPrimaryText().toString());
        else
            viewHolder.titleView.setText(item.getPrimaryText().toString());

        // The secondary and tertiary texts go through toString, so a null value throws
        // NullPointerException.
        viewHolder.detailView.setText(item.getSecondaryText().toString());

        viewHolder.statusView.setText(item.getTertiaryText().toString());


        // Return the completed view to render on screen
        return convertView;
    }

}
