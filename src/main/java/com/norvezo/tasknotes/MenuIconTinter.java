package com.norvezo.tasknotes;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class MenuIconTinter {

    //tint menu icons
    public static void tintMenuIcons(AppCompatActivity context, Menu menu, int iconColor) {
        // the color is a direct color int and not a color resource
        try {
            // For theme indexes 41 and 16, the caller's color is replaced by the theme's
            // colorOnPrimarySurface.
            if(ThemeHelper.getThemeIndex(context.getApplicationContext())==41 || ThemeHelper.getThemeIndex(context.getApplicationContext())==16){
                iconColor = Utility.resolveThemeColor(context, R.attr.colorOnPrimarySurface);
            }
            // Each helper catches its own errors, so one failing item does not stop the rest from
            // being tinted.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                tintItemIcon(iconColor, menuItem);
                tintActionViewIcon(iconColor, menuItem);

            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private static void tintItemIcon(int iconColor, MenuItem menuItem) {
        try {
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                // If we don't mutate the drawable, then all drawable's with this id will have a color
                // filter applied to it.
                Drawable wrapped = DrawableCompat.wrap(drawable);
                // Mutating gives this drawable its own state, so the tint does not spread to other
                // users of the same icon resource.
                drawable.mutate();

                DrawableCompat.setTint(wrapped, iconColor);
                menuItem.setIcon(wrapped);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private static void tintActionViewIcon(int iconColor, MenuItem menuItem) {
        try {
            // Covers items with a custom action view, whose icon is not reached through getIcon.
            if (menuItem.getActionView() != null) {

                View actionModeUnwrappedContainer = menuItem.getActionView().findViewById(R.id.action_container);
                if (actionModeUnwrappedContainer != null) {
                    ImageView actionModeUnwrappedIcon = actionModeUnwrappedContainer.findViewById(R.id.action_image);

                    if (actionModeUnwrappedIcon != null) {
                        Drawable drawable = actionModeUnwrappedIcon.getDrawable();
                        // If we don't mutate the drawable, then all drawable's with this id will have a color
                        // filter applied to it.
                        Drawable wrapped = DrawableCompat.wrap(drawable);
                        drawable.mutate();

                        DrawableCompat.setTint(wrapped, iconColor);
                        actionModeUnwrappedIcon.setImageDrawable(wrapped);
                    }
                }
            }

        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    //tint menu icons
    public static void tintMenuIconsExcept(AppCompatActivity context, Menu menu, int iconColor, int excludeItem) {
        // the color is a direct color int and not a color resource
        try {
            if(ThemeHelper.getThemeIndex(context.getApplicationContext())==41 || ThemeHelper.getThemeIndex(context.getApplicationContext())==16){
                iconColor = Utility.resolveThemeColor(context, R.attr.colorOnPrimarySurface);
            }
            for (int i = 0; i < menu.size(); i++) {

                // excludeItem is a position in the menu, not an item id. A value outside 0..size-1
                // excludes nothing.
                if(excludeItem==i)
                    continue;

                MenuItem menuItem = menu.getItem(i);
                tintItemIcon(iconColor, menuItem);
                tintActionViewIcon(iconColor, menuItem);

            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
}
