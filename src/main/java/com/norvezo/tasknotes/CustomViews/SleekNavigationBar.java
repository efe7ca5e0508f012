/*
 * Builds a four-item bar from an inflated layout, where each index from 0 to 3 maps to a
 * container, an icon and a label through three switch methods. setupItems wires each container's
 * click, stores each label's starting text for badge counts and applies the initial selection from
 * XML. setSelectedItem tints the chosen item with activeColor and the others with inactiveColor,
 * and every tap also plays a short scale pulse and calls the listener. Most failures are passed to
 * Utility.handleException instead of being thrown.
 */
package com.norvezo.tasknotes.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;

import java.util.HashMap;
import java.util.Map;

public class SleekNavigationBar extends LinearLayout {
    /**
     * Read from XML; the default of -1 leaves every item unselected until a tap or a call to
     * setSelectedItem.
     */
    private int initialIndex;
    /**
     * Starts at -1, so the first tap on any item always runs setSelectedItem.
     */
    private int selectedIndex = -1;
    private int activeColor;
    private int inactiveColor;
    /**
     * Maps each Integer index to the label text captured in setupItems, so setBadgeCount can
     * rebuild a label without stacking counts.
     */
    private Map itemLabels = new HashMap();
    private NavigationItemListener itemListener;

    public interface NavigationItemListener {
        void onItemSelected(int index);
    }

    public SleekNavigationBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Inflates before reading the attributes so that setupItems can find the children; recycle
     * runs in finally even if a read fails.
     */
    private void init(Context context, AttributeSet attrs) {
        try {
            LayoutInflater.from(context).inflate(2131558721, this, true);
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SleekNavigationBar, 0, 0);
            try {
                initialIndex = a.getInt(0, -1);
                activeColor = a.getColor(1, ContextCompat.getColor(context, 2131099999));
                inactiveColor = a.getColor(2, ContextCompat.getColor(context, 2131100072));
            } finally {
                a.recycle();
            }
            setupItems();
        }
        catch (Exception exception){
            Utility.handleException(exception);
        }
    }

    /**
     * These three mappings must agree with the containerIds order in setupItems and
     * setSelectedItem; any index outside 0 to 3 throws.
     */
    private int itemIdFor(int index) {
        switch (index) {
            case 0:
                return R.id.home_notification_lay;
            case 1:
                return R.id.home_calendar_lay;
            case 2:
                return R.id.home_label_lay;
            case 3:
                return R.id.home_settings_lay;
            default:
                throw new IllegalArgumentException("Invalid index");
        }
    }

    private int iconIdFor(int index) {
        switch (index) {
            case 0:
                return R.id.home_notification;
            case 1:
                return R.id.home_calendar;
            case 2:
                return R.id.home_label;
            case 3:
                return R.id.home_settings;
            default:
                throw new IllegalArgumentException("Invalid index");
        }
    }

    private int labelIdFor(int index) {
        switch (index) {
            case 0:
                return R.id.home_notification_text;
            case 1:
                return R.id.home_calendar_text;
            case 2:
                return R.id.home_label_text;
            case 3:
                return R.id.home_settings_text;
            default:
                throw new IllegalArgumentException("Invalid index");
        }
    }

    private void setupItems() {
        try {
            int[] containerIds = {
                    R.id.home_notification_lay,
                    R.id.home_calendar_lay,
                    R.id.home_label_lay,
                    R.id.home_settings_lay
            };


            for (int i = 0; i < containerIds.length; i++) {
                final int index = i;
                View container = findViewById(containerIds[i]);

                // Get the icon
                ImageView icon = container.findViewById(iconIdFor(i));
                // The last item's icon depends on Utility.isProUser(). When that is false,
                // setSelectedItem never tints it, so it keeps its drawable's own colors.
                if (index == 3) {
                    try{
                        if(Utility.isProUser()){
                            icon.setImageResource(2131231670);
                        }else{
                            icon.setImageResource(2131231160);
                        }
                    }
                    catch (Exception e){
                        Utility.handleException(e);
                    }

                }

                // Get the text
                TextView text = container.findViewById(labelIdFor(i));
                // Saved before any badge is applied, so the stored text is the plain label.
                itemLabels.put(i, text.getText().toString());

                container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        // A tap on the item that is already selected skips the repaint, but it
                        // still animates and notifies the listener.
                        if (selectedIndex != index) {
                            setSelectedItem(index);
                        }
                        animatePress(p1);
                        if (itemListener != null) {
                            itemListener.onItemSelected(index);
                        }
                    }
                });
            }

            // Runs only after every container is wired and every label is stored.
            if (initialIndex != -1) {
                setSelectedItem(initialIndex);
            }
        }
        catch (Exception exception){
            Utility.handleException(exception);
        }

    }

    /**
     * Grows the tapped item to 1.1 times its size in 100 ms, then the end action shrinks it back
     * in another 100 ms.
     */
    private void animatePress(View v) {
        try{
            v.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setDuration(100)
                    .withEndAction(() -> resetPressScale(v))
                    .start();
        }
       catch (Exception exception){
           Utility.handleException(exception);
       }

    }

    private static void resetPressScale(View v) {
        v.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(100)
                .start();
    }

    /**
     * Repaints all four items on every call. An index outside 0 to 3, such as 7, matches no item,
     * so all four turn inactive and selectedIndex still becomes 7.
     */
    public void setSelectedItem(int index) {
        try {
            int[] containerIds = {
                    R.id.home_notification_lay,
                    R.id.home_calendar_lay,
                    R.id.home_label_lay,
                    R.id.home_settings_lay
            };

            for (int i = 0; i < containerIds.length; i++) {
                View container = findViewById(containerIds[i]);
                ImageView icon = container.findViewById(iconIdFor(i));
                TextView text = container.findViewById(labelIdFor(i));

                if (i == index) {
                    // For a user who is not pro, the last item's icon keeps its drawable colors in
                    // both states, while its label is tinted as usual.
                    if(Utility.isProUser()) {
                        icon.setColorFilter(activeColor);  // Only tint icon
                    }
                    else{
                        if(i!=3){
                            icon.setColorFilter(activeColor);  // Only tint icon
                        }

                    }
                    text.setTextColor(activeColor);    // Tint text
                } else {
                    if(Utility.isProUser()) {
                        icon.setColorFilter(inactiveColor);
                    }
                    else{
                        if(i!=3){
                            icon.setColorFilter(inactiveColor);
                        }
                    }
                    text.setTextColor(inactiveColor);
                }
            }

            // Set only after the loop completes, so if a lookup throws, the old index stays.
            selectedIndex = index;
        }
        catch (Exception exception){
            Utility.handleException(exception);
        }

    }

    /**
     * itemLabels.size() is 4 once setupItems has run, so only indexes 0 to 3 are accepted. With a
     * stored label L, a count of 3 shows "L (3)" and a count of 0 or less restores L, because each
     * call formats from the stored text.
     */
    public void setBadgeCount(int index, int count) {
        try{
            if (index >= 0 && index < itemLabels.size()) {
                TextView textView = findViewById(itemIdFor(index))
                        .findViewById(labelIdFor(index));

                String baseLabel = (String) itemLabels.get(index);
                if (baseLabel != null) {
                    if (count > 0) {
                        textView.setText(String.format("%s (%d)", baseLabel, count));
                    } else {
                        textView.setText(baseLabel);
                    }
                }
            }
        }
        catch (Exception exception){
            Utility.handleException(exception);
        }

    }

    /**
     * Called on every tap, including taps on the item that is already selected.
     */
    public void setOnNavigationItemSelectedListener(NavigationItemListener listener) {
        itemListener = listener;
    }
}
