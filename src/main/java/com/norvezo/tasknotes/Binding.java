package com.norvezo.tasknotes;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows and hides the parts of an attachment row.
 */
public class Binding {

    public static class ViewHolderBinder {
        final LinearLayout contentLayout;
        final LinearLayout mediaLayout;
        final LinearLayout noteLayout;
        final ImageView iconView;
        final TextView nameText;
        final TextView dateText;
        final ImageView typeIcon;
        final TextView durationText;
        final TextView noteText;

        public ViewHolderBinder(LinearLayout contentLayout, LinearLayout mediaLayout, LinearLayout noteLayout,
                                ImageView iconView, TextView nameText, TextView dateText, ImageView typeIcon,
                                TextView durationText, TextView noteText) {
            this.contentLayout = contentLayout;
            this.mediaLayout = mediaLayout;
            this.noteLayout = noteLayout;
            this.iconView = iconView;
            this.nameText = nameText;
            this.dateText = dateText;
            this.typeIcon = typeIcon;
            this.durationText = durationText;
            this.noteText = noteText;
        }

        private static void show(View view, boolean visible) {
            if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // The content part holds the name and the size line; it shows while either does.
        private void updateContent() {
            show(contentLayout, (nameText != null && nameText.getVisibility() == View.VISIBLE)
                    || (dateText != null && dateText.getVisibility() == View.VISIBLE));
        }

        public void setNameVisible(boolean visible) {
            show(nameText, visible);
            updateContent();
        }

        public void setDateVisible(boolean visible) {
            show(dateText, visible);
            updateContent();
        }

        public void setDurationVisible(boolean visible) {
            show(durationText, visible);
        }

        public void setMediaVisible(boolean visible) {
            show(mediaLayout, visible);
            show(typeIcon, visible);
        }

        public void setNoteVisible(boolean visible) {
            show(noteLayout, visible);
            show(noteText, visible);
        }
    }
}
