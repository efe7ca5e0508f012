/*
 * Builds the general settings page and keeps one settings row, settingsRecord, in step with its
 * switches, spinners, color pickers, pin-color swatches and icon options. The row is read as the
 * first entry of Settings2.loadAll() in the constructor and again in onAttach. onCreateView
 * inflates the layout and hands it to setupControls, which binds the views, seeds each control
 * from the row and attaches listeners. Most listeners change one field, call saveUpdated and
 * publish the same object through Utility.currentSettings, and the widget ones also call
 * Utility.refreshWidgets. Pro-only changes are reverted inside the listener while isSilentUpdate
 * mutes the nested callback, and onResume copies stored values into the existing object.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;

import de.hdodenhof.circleimageview.CircleImageView;

import app.analytics.AnalyticsLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Views and the settings row are kept in fields rather than locals because the listeners built in
 * setupControls and setupAppearanceControls read and write them long after those methods have
 * returned.
 */
public class SettingsGeneralFragment extends Fragment  {

    /**
     * Obtained from TaskNotesDatabase.getInstance() in the constructor and again in onAttach;
     * onResume uses it to read the stored row back.
     */
    TaskNotesDatabase settingsRepository;
    /**
     * The single in-memory settings row that every control on this page writes into. It is taken
     * as element 0 of loadAll(), so an empty result makes get(0) throw; that exception goes to
     * Utility.handleException and the field keeps whatever value it had before, which is null when
     * the constructor fails.
     */
    TaskNotesDatabase.Settings2 settingsRecord;

    /**
     * Read only by highlightSwatch. It is true just for the selectColorIndex call made while the
     * view is built, so that the saved swatch is scrolled into view; the swatch click handler sets
     * it false, so a tapped swatch is highlighted without the scroller moving.
     */
    boolean scrollOnSelect = false;
    /**
     * This holds the pin color index from 0 to 26 and mirrors pushpinType after each
     * selection.
     */
    private int selectedColorIndex = 0;
    // Set while switches are changed from code so their listeners skip the pro checks
    private boolean isSilentUpdate = false;

    /**
     * Set in onAttach only when the context is an AppCompatActivity; otherwise it stays null and
     * is passed as null to the pickers, dialogs, adapters and widget refreshes below.
     */
    AppCompatActivity activity;

    /**
     * Bound in setupAppearanceControls. The reset handler built in setupControls also uses the
     * icon picker, both color previews and both spinners, so it depends on setupAppearanceControls
     * having bound them before any click arrives.
     */
    ImageView iconPickerView;
    ImageView noteColorPreview;
    ImageView fontColorPreview;
    Spinner fontSpinner;
    Spinner fontSizeSpinner;

    /**
     * titleText shows the editable display name; titleText and subtitleText both take the text
     * color of the confirm-delete switch when the view is built.
     */
    TextView titleText;
    TextView subtitleText;
    /**
     * Toggles the ruled lines both in the stored row and on the notePreview demo editor.
     */
    SwitchMaterial showLinesSwitch;
    /**
     * Holds the pin-color swatches; highlightSwatch scrolls it so the saved swatch is visible when
     * the page opens.
     */
    HorizontalScrollView colorScroller;

    /**
     * The 24 row icons that updateIconResources resizes and gives new drawables; the numbering
     * runs 1 to 20 and then 31 to 34.
     */
    ImageView rowIcon1;
    ImageView rowIcon2;
    ImageView rowIcon3;
    ImageView rowIcon4;
    ImageView rowIcon5;
    ImageView rowIcon6;
    ImageView rowIcon7;
    ImageView rowIcon8;
    ImageView rowIcon9;
    ImageView rowIcon10;
    ImageView rowIcon11;
    ImageView rowIcon12;
    ImageView rowIcon13;
    ImageView rowIcon14;
    ImageView rowIcon15;
    ImageView rowIcon16;
    ImageView rowIcon17;
    ImageView rowIcon18;
    ImageView rowIcon19;
    ImageView rowIcon20;
    ImageView rowIcon31;
    ImageView rowIcon32;
    ImageView rowIcon33;
    ImageView rowIcon34;
    /**
     * Resized with the row icons, but only its height changes; its width is set to WRAP_CONTENT.
     */
    TextView toolbarLabel;

    /**
     * The 27 pin-color swatches. Swatch n stands for pushpinType n, for n from 0 to 26, in
     * colorClickListener, selectColorIndex and resetBorderWidths alike.
     */
    CircleImageView colorSwatch0;
    CircleImageView colorSwatch1;
    CircleImageView colorSwatch2;
    CircleImageView colorSwatch3;
    CircleImageView colorSwatch4;
    CircleImageView colorSwatch5;
    CircleImageView colorSwatch6;
    CircleImageView colorSwatch7;
    CircleImageView colorSwatch8;
    CircleImageView colorSwatch9;
    CircleImageView colorSwatch10;
    CircleImageView colorSwatch11;
    CircleImageView colorSwatch12;
    CircleImageView colorSwatch13;
    CircleImageView colorSwatch14;
    CircleImageView colorSwatch15;
    CircleImageView colorSwatch16;
    CircleImageView colorSwatch17;
    CircleImageView colorSwatch18;
    CircleImageView colorSwatch19;
    CircleImageView colorSwatch20;
    CircleImageView colorSwatch21;
    CircleImageView colorSwatch22;
    CircleImageView colorSwatch23;
    CircleImageView colorSwatch24;
    CircleImageView colorSwatch25;
    CircleImageView colorSwatch26;

    /**
     * Each switch below maps to one field of settingsRecord; most store 1 for on and 0 for off,
     * while autoSaveSwitch and compactViewSwitch store the inverse.
     */
    SwitchMaterial autoLinkSwitch;
    SwitchMaterial spellCheckSwitch;
    SwitchMaterial autoCapitalizeSwitch;
    SwitchMaterial richTextSwitch;
    SwitchMaterial wordCountSwitch;
    SwitchMaterial colorWidgetsSwitch;
    SwitchMaterial confirmDeleteSwitch;
    SwitchMaterial visualizersSwitch;
    SwitchMaterial widgetTitleSwitch;
    SwitchMaterial widgetDateSwitch;
    SwitchMaterial widgetButtonsSwitch;
    SwitchMaterial widgetTimeSwitch;
    SwitchMaterial widgetCountSwitch;
    SwitchMaterial widgetBorderSwitch;
    SwitchMaterial widgetTransparentSwitch;
    SwitchMaterial notificationsSwitch;
    SwitchMaterial autoSaveSwitch;
    SwitchMaterial backupReminderSwitch;
    SwitchMaterial sortPinnedFirstSwitch;
    SwitchMaterial showDateSwitch;
    SwitchMaterial showTimeSwitch;
    SwitchMaterial showPreviewSwitch;
    SwitchMaterial showCategorySwitch;
    SwitchMaterial compactViewSwitch;
    SwitchMaterial swipeActionsSwitch;
    SwitchMaterial vibrateSwitch;
    SwitchMaterial soundSwitch;
    SwitchMaterial lockScreenSwitch;

    /**
     * These two use the named listener fields largeIconsListener and customizeListener, so the
     * same objects can be attached and also handed to Utility.setCheckedSilently when the page is
     * seeded.
     */
    SwitchMaterial largeIconsSwitch;
    SwitchMaterial customizeWidgetsSwitch;

    /**
     * Lock badges next to the pro-gated options; setupControls shows or hides all of them together
     * from Utility.isProUser() when the view is built.
     */
    ImageView visualizersLockIcon;
    ImageView widgetTitleLockIcon;
    ImageView pinColorsLockIcon;
    ImageView widgetDateLockIcon;
    ImageView widgetLockIcon;
    ImageView widgetButtonsLockIcon;
    ImageView widgetTimeLockIcon;
    ImageView widgetCountLockIcon;
    ImageView widgetBorderLockIcon;
    ImageView widgetTransparentLockIcon;

    /**
     * Demo editor that previews the saved note color, ruled lines, typeface and text size as they
     * change.
     */
    EditTextWithLinesDemo notePreview;

    /**
     * The row is loaded here so it exists from construction; onAttach loads it again and replaces
     * this object before any view is built.
     */
    public SettingsGeneralFragment() {

        // Retrieve current database settings
        try
        {
            settingsRepository = TaskNotesDatabase.getInstance();
            settingsRecord = (TaskNotesDatabase.Settings2)settingsRepository.new Settings2().loadAll().get(0);
        }
        catch (Exception ex)
        {
            Utility.handleException(ex);
        }

    }
    /**
     * Chooses two dimension resources from showBigIcons, using the first as the height and the
     * second as the width of every row icon, then swaps each icon to the matching drawable. Any
     * exception, such as a null showBigIcons or an icon not yet bound, lands in the empty catch at
     * the end and skips whatever updates remained.
     */
    private void updateIconResources()
    {
        try {
            int height;
            float dimension;
            // Only the value 1 selects the large set; 0 and any other value fall through to the
            // small set.
            if (settingsRecord.showBigIcons.intValue() == 1) {
                height = (int) getResources().getDimension(2131166215);
                dimension = getResources().getDimension(2131166217);
            } else {
                height = (int) getResources().getDimension(2131166214);
                dimension = getResources().getDimension(2131166216);
            }
            // The cast truncates toward zero, so a dimension of 24.75 pixels becomes a width of
            // 24.
            int width = (int) dimension;
            // setViewSize catches its own exceptions, so a null or unparented icon here is skipped
            // without stopping the loop of calls.
            setViewSize(rowIcon1, height, width);
            setViewSize(rowIcon2, height, width);
            setViewSize(rowIcon3, height, width);
            setViewSize(rowIcon4, height, width);
            setViewSize(rowIcon5, height, width);
            setViewSize(rowIcon6, height, width);
            setViewSize(rowIcon7, height, width);
            setViewSize(rowIcon8, height, width);
            setViewSize(rowIcon9, height, width);
            setViewSize(rowIcon10, height, width);
            setViewSize(rowIcon11, height, width);
            setViewSize(rowIcon12, height, width);
            setViewSize(rowIcon13, height, width);
            setViewSize(rowIcon14, height, width);
            setViewSize(rowIcon15, height, width);
            setViewSize(rowIcon16, height, width);
            setViewSize(rowIcon17, height, width);
            setViewSize(rowIcon18, height, width);
            setViewSize(rowIcon19, height, width);
            setViewSize(rowIcon20, height, width);
            setViewSize(rowIcon31, height, width);
            setViewSize(rowIcon32, height, width);
            setViewSize(rowIcon33, height, width);
            setViewSize(rowIcon34, height, width);
            setViewSize(toolbarLabel, height, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The flag is read a second time to choose the drawables; it has not changed since the
            // size branch above.
            if (settingsRecord.showBigIcons.intValue() == 1) {
                // Unlike setViewSize, these calls are not guarded one by one, so a null icon here
                // stops all later drawable updates through the outer catch.
                rowIcon1.setImageResource(2131231047);
                rowIcon2.setImageResource(2131231040);
                rowIcon3.setImageResource(2131231224);
                rowIcon4.setImageResource(2131231048);
                rowIcon6.setImageResource(2131231025);
                rowIcon5.setImageResource(2131231706);
                rowIcon7.setImageResource(2131231661);
                // rowIcon8 gets the same drawable in both branches, so for it only the size
                // differs between the two modes.
                rowIcon8.setImageResource(2131231629);
                rowIcon9.setImageResource(2131231017);
                rowIcon10.setImageResource(2131231186);
                rowIcon11.setImageResource(2131231112);
                rowIcon12.setImageResource(2131231045);
                rowIcon13.setImageResource(2131231576);
                rowIcon14.setImageResource(2131231577);
                rowIcon15.setImageResource(2131231031);
                rowIcon16.setImageResource(2131231032);
                rowIcon17.setImageResource(2131231033);
                rowIcon18.setImageResource(2131231044);
                rowIcon19.setImageResource(2131231712);
                rowIcon20.setImageResource(2131231710);
                rowIcon31.setImageResource(2131231220);
                rowIcon32.setImageResource(2131231042);
                rowIcon33.setImageResource(2131231082);
                rowIcon34.setImageResource(2131231034);
            } else {
                rowIcon1.setImageResource(2131231340);
                rowIcon2.setImageResource(2131231323);
                rowIcon3.setImageResource(2131231223);
                rowIcon4.setImageResource(2131231344);
                rowIcon5.setImageResource(2131231705);
                rowIcon6.setImageResource(2131231274);
                rowIcon7.setImageResource(2131231663);
                rowIcon8.setImageResource(2131231629);
                rowIcon9.setImageResource(2131231254);
                rowIcon10.setImageResource(2131231185);
                rowIcon11.setImageResource(2131231111);
                rowIcon12.setImageResource(2131231575);
                rowIcon13.setImageResource(2131231564);
                rowIcon14.setImageResource(2131231563);
                rowIcon15.setImageResource(2131231562);
                rowIcon16.setImageResource(2131231565);
                rowIcon17.setImageResource(2131231566);
                rowIcon18.setImageResource(2131231574);
                rowIcon19.setImageResource(2131231711);
                rowIcon20.setImageResource(2131231709);
                rowIcon31.setImageResource(2131231219);
                rowIcon32.setImageResource(2131231242);
                rowIcon33.setImageResource(2131231349);
                rowIcon34.setImageResource(2131231297);
            }
        } catch (Exception ex) {}
    }

    /**
     * Shared by all 27 swatches. For a non-pro user it only shows the upgrade prompt, so nothing
     * is highlighted and pushpinType is not written; for a pro user it maps the clicked view id to
     * an index and hands it to selectColorIndex.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Handle the click event
            if (!Utility.isProUser())
            {
                // Pin colors need the pro version
                Utility.showProUpgrade (
                    activity,
                    Utility.pro_upgrade_type.unlock_pushpins
                );

            }
            else {
                // Cleared so that highlightSwatch does not scroll: the swatch being tapped is
                // already on screen.
                scrollOnSelect = false;
                // The case labels compare the clicked view's id with the swatch ids; a click on
                // colorSwatch7, for example, stores 7 and then saves pushpinType 7.
                switch (view.getId()) {
                    case R.id.colorSwatch0:
                        // The field is assigned before the call because selectColorIndex writes
                        // only pushpinType, never selectedColorIndex; doing both keeps the two
                        // equal.
                        selectedColorIndex = 0;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch1:
                        selectedColorIndex = 1;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch2:
                        selectedColorIndex = 2;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch3:
                        selectedColorIndex = 3;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch4:
                        selectedColorIndex = 4;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch5:
                        selectedColorIndex = 5;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch6:
                        selectedColorIndex = 6;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch7:
                        selectedColorIndex = 7;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch8:
                        selectedColorIndex = 8;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch9:
                        selectedColorIndex = 9;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch10:
                        selectedColorIndex = 10;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch11:
                        selectedColorIndex = 11;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch12:
                        selectedColorIndex = 12;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch13:
                        selectedColorIndex = 13;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch14:
                        selectedColorIndex = 14;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch15:
                        selectedColorIndex = 15;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch16:
                        selectedColorIndex = 16;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch17:
                        selectedColorIndex = 17;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch18:
                        selectedColorIndex = 18;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch19:
                        selectedColorIndex = 19;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch20:
                        selectedColorIndex = 20;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch21:
                        selectedColorIndex = 21;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch22:
                        selectedColorIndex = 22;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch23:
                        selectedColorIndex = 23;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch24:
                        selectedColorIndex = 24;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch25:
                        selectedColorIndex = 25;
                        selectColorIndex(selectedColorIndex);
                        break;
                    case R.id.colorSwatch26:
                        selectedColorIndex = 26;
                        selectColorIndex(selectedColorIndex);
                        break;
                    // Reached only for a view other than the 27 swatches; such a click would
                    // select and save index 0.
                    default:
                        selectedColorIndex = 0;
                        selectColorIndex(selectedColorIndex);
                }
            }
        }
    };

    /**
     * Clears the border of every swatch so that, after selectColorIndex highlights one, at most
     * one swatch shows a border. A null swatch here throws, and selectColorIndex then skips both
     * the highlight and the save.
     */
    private void resetBorderWidths()
    {
        colorSwatch0.setBorderWidth(0);
        colorSwatch1.setBorderWidth(0);
        colorSwatch2.setBorderWidth(0);
        colorSwatch3.setBorderWidth(0);
        colorSwatch4.setBorderWidth(0);
        colorSwatch5.setBorderWidth(0);
        colorSwatch6.setBorderWidth(0);
        colorSwatch7.setBorderWidth(0);
        colorSwatch8.setBorderWidth(0);
        colorSwatch9.setBorderWidth(0);
        colorSwatch10.setBorderWidth(0);
        colorSwatch11.setBorderWidth(0);
        colorSwatch12.setBorderWidth(0);
        colorSwatch13.setBorderWidth(0);
        colorSwatch14.setBorderWidth(0);
        colorSwatch15.setBorderWidth(0);
        colorSwatch16.setBorderWidth(0);
        colorSwatch17.setBorderWidth(0);
        colorSwatch18.setBorderWidth(0);
        colorSwatch19.setBorderWidth(0);
        colorSwatch20.setBorderWidth(0);
        colorSwatch21.setBorderWidth(0);
        colorSwatch22.setBorderWidth(0);
        colorSwatch23.setBorderWidth(0);
        colorSwatch24.setBorderWidth(0);
        colorSwatch25.setBorderWidth(0);
        colorSwatch26.setBorderWidth(0);
    }

    /**
     * This clears every border, highlights the swatch for the index, and saves the index as
     * pushpinType. An index outside 0 to 26 highlights nothing but is still saved. Every call
     * writes the record, including the one made while the screen loads.
     */
    private void selectColorIndex(int index)
    {
        try
        {
            // Run before the switch so that the swatch chosen earlier loses its border before the
            // new one gains it.
            resetBorderWidths();
            // For example, index 12 gives colorSwatch12 a border width of 2 and leaves the other
            // 26 at 0.
            switch (index)
            {
                case 0:
                    highlightSwatch(colorSwatch0);
                    break;
                case 1:
                    highlightSwatch(colorSwatch1);
                    break;
                case 2:
                    highlightSwatch(colorSwatch2);
                    break;
                case 3:
                    highlightSwatch(colorSwatch3);
                    break;
                case 4:
                    highlightSwatch(colorSwatch4);
                    break;
                case 5:
                    highlightSwatch(colorSwatch5);
                    break;
                case 6:
                    highlightSwatch(colorSwatch6);
                    break;
                case 7:
                    highlightSwatch(colorSwatch7);
                    break;
                case 8:
                    highlightSwatch(colorSwatch8);
                    break;
                case 9:
                    highlightSwatch(colorSwatch9);
                    break;
                case 10:
                    highlightSwatch(colorSwatch10);
                    break;
                case 11:
                    highlightSwatch(colorSwatch11);
                    break;
                case 12:
                    highlightSwatch(colorSwatch12);
                    break;
                case 13:
                    highlightSwatch(colorSwatch13);
                    break;
                case 14:
                    highlightSwatch(colorSwatch14);
                    break;
                case 15:
                    highlightSwatch(colorSwatch15);
                    break;
                case 16:
                    highlightSwatch(colorSwatch16);
                    break;
                case 17:
                    highlightSwatch(colorSwatch17);
                    break;

                case 18:
                    highlightSwatch(colorSwatch18);
                    break;
                case 19:
                    highlightSwatch(colorSwatch19);
                    break;

                case 20:
                    highlightSwatch(colorSwatch20);
                    break;
                case 21:
                    highlightSwatch(colorSwatch21);
                    break;
                case 22:
                    highlightSwatch(colorSwatch22);
                    break;
                case 23:
                    highlightSwatch(colorSwatch23);
                    break;
                case 24:
                    highlightSwatch(colorSwatch24);
                    break;
                case 25:
                    highlightSwatch(colorSwatch25);
                    break;
                case 26:
                    highlightSwatch(colorSwatch26);
                    break;
                default:
                    break;
            }
            // The index is written whether or not a swatch matched, so a stored value outside 0 to
            // 26 is saved back unchanged.
            settingsRecord.pushpinType = index;
            settingsRecord.saveUpdated();
            // Publishing the same object means later readers of Utility.currentSettings see
            // pushpinType without reloading the row.
            Utility.currentSettings = settingsRecord;
        }
        catch (Exception ex)
        {
            // A failure anywhere above, including in resetBorderWidths, skips the save and is
            // reported here instead of reaching the click handler.
            Utility.handleException(ex);
        }
    }
    /**
     * Has no pro check and no isSilentUpdate check: each change stores showBigIcons as 1 or 0,
     * saves, and then resizes and re-images the icons.
     */
    CompoundButton.OnCheckedChangeListener largeIconsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            // Save general settings
            if (state)
            {
                // Turn on
                settingsRecord.showBigIcons = 1;
                settingsRecord.saveUpdated();
                Utility.currentSettings = settingsRecord;
            }
            else
            {
                // Turn off
                settingsRecord.showBigIcons = 0;
                settingsRecord.saveUpdated();
                Utility.currentSettings = settingsRecord;
            }
            // Must run after the assignment, because updateIconResources reads showBigIcons to
            // pick sizes and drawables.
            updateIconResources();
        }
    };

    /**
     * The switch is inverted against its field: on stores showWidgetIcon 0 and off stores 1. While
     * isSilentUpdate is set, neither branch saves, but updateIconResources still runs at the end.
     */
    CompoundButton.OnCheckedChangeListener customizeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            // Save general settings
            if (state==false)
            {
                // Turn off
                if (!isSilentUpdate) {
                    settingsRecord.showWidgetIcon = 1;
                    settingsRecord.saveUpdated();
                    Utility.currentSettings = settingsRecord;
                }
            }
            else
            {
                // Turn on if allowed
                if (!isSilentUpdate) {
                    if (!Utility.isProUser()) {
                        // Don't allow, show warning
                        isSilentUpdate = true;
                        customizeWidgetsSwitch.setChecked(false);

                        // Save record back in accordance
                        settingsRecord.showWidgetIcon = 1;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        // Cleared only after setChecked has returned, so the nested call has
                        // already seen it set and later user taps behave normally.
                        isSilentUpdate = false;

                        Utility.showProUpgrade (
                            activity,
                            Utility.pro_upgrade_type.customize_widgets
                        );
                        // The early return skips updateIconResources for a refused change.
                        return;

                    }
                    else {
                        // Allow
                        settingsRecord.showWidgetIcon = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            }
            // Runs on every path except the refused one, silent calls included.
            updateIconResources();
        }
    };

    /**
     * Binds the icon picker, the font spinner and the two color previews, and hooks their pickers
     * to settingsRecord. setupControls calls it last, while isSilentUpdate is still set.
     */
    private void setupAppearanceControls(View rootView) {

        // Int values
        int noteColor;
        int fontColor;
        String fontName;

        settingsRecord.defaultFontSize.intValue();
        // These locals capture the values once, for the initial display; the handlers below read
        // and write settingsRecord directly.
        noteColor = settingsRecord.defaultNoteColor;
        fontColor = settingsRecord.defaultFontColor;
        fontName = settingsRecord.defaultFont;

        iconPickerView = (ImageView) rootView.findViewById(R.id.iconPickerView);
        // IconEntry.getDrawableRes turns the stored icon number into a drawable, both here and
        // when the user picks a new icon.
        iconPickerView.setImageResource(IconEntry.getDrawableRes(settingsRecord.defaultNoteIcon));
        iconPickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog's callback redraws the picker with the chosen icon and saves it as
                // defaultNoteIcon.
                Utility.showIconDialog(
                    activity,
                    new IconPickCallback() {
                        @Override
                        public void onIconPicked(int icon) {
                            iconPickerView.setImageResource(IconEntry.getDrawableRes(icon));
                            settingsRecord.defaultNoteIcon = icon;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    }
                );
            }
        });

        // Set spinner data
        fontSpinner = (Spinner) rootView.findViewById(R.id.fontOptionSpinner);
        // If setting the background resource throws, the spinner gets the gradient background from
        // Utility instead.
        try
        {
            fontSpinner.setBackgroundResource(2131231207);
        }
        catch (Exception ex)
        {
            Utility.applyGradientBackground(fontSpinner);
        }
        // LinkedHashMap keeps insertion order, so spinner positions follow the order in which
        // FontOption.getFonts() added the fonts.
        LinkedHashMap<String, FontOption> model_options = FontOption.getFonts();
        // This spinner is the same view that setupControls already gave an adapter and item
        // listener; setAdapter replaces only the adapter, so that listener stays attached.
        ArrayList<FontOption> list_options = new ArrayList<FontOption>(model_options.values());
        FilterSpinnerAdapter adapter = new FilterSpinnerAdapter(activity, list_options);
        fontSpinner.setAdapter(adapter);
        // Set default selection based on saved font name
        int selectedIndex = -1;
        for (FontOption fontOption : list_options) {
            selectedIndex += 1;
            if (fontOption.fontName.equals(fontName)) {
                fontSpinner.setSelection(selectedIndex);
            }
        }

        // Found by the same id as noteColorView in setupControls; the 30 by 30 bitmap drawn below
        // replaces the 60 by 30 one drawn there, until a note color pick redraws it at 60 by 30.
        noteColorPreview = (ImageView) rootView.findViewById(2131362630);
        fontColorPreview = (ImageView) rootView.findViewById(2131362614);
        noteColorPreview.setImageBitmap(Utility.createColorBitmap(30, 30, noteColor));
        fontColorPreview.setImageBitmap(Utility.createColorBitmap(30, 30, fontColor));
        // Opens the color picker at the current default font color and saves each change it
        // reports.
        fontColorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.showColorPicker(activity, settingsRecord.defaultFontColor, new NoteActionListener() {
                    @Override
                    public void onSelectionStarted() {
                        // When a pick starts, the current color is drawn and saved unchanged.
                        Integer previousColor = settingsRecord.defaultFontColor;
                        fontColorPreview.setImageBitmap(Utility.createColorBitmap(30, 30, previousColor));
                        settingsRecord.defaultFontColor = previousColor;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }

                    @Override
                    public void onItemSelected(int color) {
                        // Each of these handlers redraws the preview from the color it receives
                        // before saving it, so the swatch and the stored value agree.
                        fontColorPreview.setImageBitmap(Utility.createColorBitmap(30, 30, color));
                        settingsRecord.defaultFontColor = color;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }

                    @Override
                    public void onSelectionEnded() {}

                    @Override
                    public void onItemMoved(int color, int alpha) {
                        // Each move event saves the record, so dragging through the picker
                        // produces one saveUpdated per reported move.
                        fontColorPreview.setImageBitmap(Utility.createColorBitmap(30, 30, color));
                        settingsRecord.defaultFontColor = color;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                });
            }
        });

    }

    /**
     * Works in two try blocks. The first binds and seeds the row icons, note color, appearance
     * toggles and font spinners, each seeded before its listener is attached; the second binds the
     * swatches, lock icons and other switches, attaches their listeners first and then seeds them
     * while isSilentUpdate is set.
     */
    private void setupControls(View view) {
        try {
            TaskNotesDatabase settingsDb = TaskNotesDatabase.getInstance();
            // The note appearance, word count, lines, link, spelling, capitalization, rich text,
            // widget color, font and size listeners in this block write through this name for
            // settingsRecord, so every save of this screen writes one record.
            TaskNotesDatabase.Settings2 settings = settingsRecord;
            // The row icon fields are bound here, which is what lets updateIconResources resize
            // them later.
            rowIcon1 = (ImageView) view.findViewById(2131362652);
            rowIcon2 = (ImageView) view.findViewById(2131362639);
            rowIcon3 = (ImageView) view.findViewById(2131362647);
            rowIcon4 = (ImageView) view.findViewById(2131362646);
            rowIcon5 = (ImageView) view.findViewById(2131362628);
            rowIcon6 = (ImageView) view.findViewById(2131362605);
            rowIcon7 = (ImageView) view.findViewById(2131362643);
            rowIcon8 = (ImageView) view.findViewById(2131362644);
            rowIcon9 = (ImageView) view.findViewById(2131362640);
            rowIcon10 = (ImageView) view.findViewById(2131362603);
            rowIcon11 = (ImageView) view.findViewById(2131362595);
            rowIcon12 = (ImageView) view.findViewById(2131362618);
            rowIcon13 = (ImageView) view.findViewById(2131362613);
            rowIcon14 = (ImageView) view.findViewById(2131362615);
            rowIcon15 = (ImageView) view.findViewById(2131362612);
            rowIcon16 = (ImageView) view.findViewById(2131362616);
            rowIcon17 = (ImageView) view.findViewById(2131362621);
            rowIcon18 = (ImageView) view.findViewById(2131362617);
            rowIcon19 = (ImageView) view.findViewById(2131362620);
            rowIcon20 = (ImageView) view.findViewById(2131362619);
            rowIcon31 = (ImageView) view.findViewById(2131362625);
            rowIcon32 = (ImageView) view.findViewById(2131362609);
            rowIcon33 = (ImageView) view.findViewById(2131362604);
            rowIcon34 = (ImageView) view.findViewById(2131362624);
            toolbarLabel = (TextView) view.findViewById(2131363533);
            // Shows the default note color as a 60 by 30 bitmap; a click opens the picker, and
            // every reported color is saved and repainted on notePreview's background.
            ImageView noteColorView = (ImageView) view.findViewById(2131362630);
            noteColorView.setImageBitmap(Utility.createColorBitmap(60, 30, settings.defaultNoteColor));
            noteColorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    Utility.showColorPicker(activity, settings.defaultNoteColor, new NoteActionListener() {
                        @Override
                        public void onSelectionStarted() {
                            // When a pick starts, the current color is written back unchanged and
                            // the preview background is rebuilt from it.
                            Integer previousColor = settings.defaultNoteColor;
                            noteColorView.setImageBitmap(Utility.createColorBitmap(60, 30, previousColor));
                            settings.defaultNoteColor = previousColor;
                            settings.saveUpdated();
                            Utility.currentSettings = settings;
                            // The preview background is rebuilt from the value just stored, so the
                            // demo editor matches the saved default.
                            GradientDrawable updatedBackground = Utility.createGradientDrawable(settings.defaultNoteColor, -1);
                            notePreview.setBackground(updatedBackground);
                        }

                        @Override
                        public void onItemSelected(int color) {
                            // A confirmed pick redraws the swatch, saves the color and repaints
                            // the preview in the same order as the other two handlers.
                            noteColorView.setImageBitmap(Utility.createColorBitmap(60, 30, color));
                            settings.defaultNoteColor = color;
                            settings.saveUpdated();
                            Utility.currentSettings = settings;
                            GradientDrawable updatedBackground = Utility.createGradientDrawable(settings.defaultNoteColor, -1);
                            notePreview.setBackground(updatedBackground);
                        }

                        @Override
                        public void onSelectionEnded() {}

                        @Override
                        public void onItemMoved(int color, int alpha) {
                            // Each drag step is saved and shown on the preview immediately.
                            noteColorView.setImageBitmap(Utility.createColorBitmap(60, 30, color));
                            settings.defaultNoteColor = color;
                            settings.saveUpdated();
                            Utility.currentSettings = settings;
                            GradientDrawable updatedBackground = Utility.createGradientDrawable(settings.defaultNoteColor, -1);
                            notePreview.setBackground(updatedBackground);
                        }
                    });
                }
            });
            showLinesSwitch = (SwitchMaterial) view.findViewById(2131363249);
            autoLinkSwitch = (SwitchMaterial) view.findViewById(2131363248);
            spellCheckSwitch = (SwitchMaterial) view.findViewById(2131363231);
            autoCapitalizeSwitch = (SwitchMaterial) view.findViewById(2131363230);
            richTextSwitch = (SwitchMaterial) view.findViewById(2131363237);
            wordCountSwitch = (SwitchMaterial) view.findViewById(2131363263);
            colorWidgetsSwitch = (SwitchMaterial) view.findViewById(2131363232);
            largeIconsSwitch = (SwitchMaterial) view.findViewById(2131363246);
            customizeWidgetsSwitch = (SwitchMaterial) view.findViewById(2131363233);
            // notePreview must be bound before the toggles below, because the lines toggle and the
            // font and size spinners apply their values to it.
            notePreview = (EditTextWithLinesDemo) view.findViewById(2131362380);
            Integer noteColor = settings.defaultNoteColor;
            // Raised before each comparison in the font loop below, so it matches the list
            // position.
            int fontIndex = -1;
            // The preview starts with the saved note color before any toggle is seeded.
            GradientDrawable background = Utility.createGradientDrawable(noteColor, -1);
            notePreview.setBackground(background);
            // Seeded before its listener is attached below, so this setChecked cannot save; the
            // other toggles in this block follow the same order.
            if (settings.showWordCount.intValue() == 1) {
                wordCountSwitch.setChecked(true);
            } else {
                wordCountSwitch.setChecked(false);
            }
            // Stores showWordCount as 1 or 0; no pro check or isSilentUpdate check applies.
            wordCountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        settings.showWordCount = 1;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    } else {
                        settings.showWordCount = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                }
            });
            // The lines setting drives both the switch and the demo editor, so the preview matches
            // the stored value from the start.
            if (settings.showLinesOnNotepad.intValue() == 1) {
                showLinesSwitch.setChecked(true);
                notePreview.setShowLines(true);
            } else {
                showLinesSwitch.setChecked(false);
                notePreview.setShowLines(false);
            }
            // Besides saving, each change turns the ruled lines of the preview on or off.
            showLinesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        settings.showLinesOnNotepad = 1;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                        notePreview.setShowLines(true);
                    } else {
                        settings.showLinesOnNotepad = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                        notePreview.setShowLines(false);
                    }
                }
            });
            if (settings.autoLink.intValue() == 1) {
                autoLinkSwitch.setChecked(true);
            } else {
                autoLinkSwitch.setChecked(false);
            }
            // Stores autoLink as 1 or 0 and saves on every change.
            autoLinkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        settings.autoLink = 1;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    } else {
                        settings.autoLink = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                }
            });
            if (settings.spellCheck.intValue() == 1) {
                spellCheckSwitch.setChecked(true);
            } else {
                spellCheckSwitch.setChecked(false);
            }
            // Stores spellCheck as 1 or 0 and saves on every change.
            spellCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        settings.spellCheck = 1;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    } else {
                        settings.spellCheck = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                }
            });
            if (settings.autoCapitalize.intValue() == 1) {
                autoCapitalizeSwitch.setChecked(true);
            } else {
                autoCapitalizeSwitch.setChecked(false);
            }
            // Stores autoCapitalize as 1 or 0 and saves on every change.
            autoCapitalizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        settings.autoCapitalize = 1;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    } else {
                        settings.autoCapitalize = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                }
            });
            if (settings.richText.intValue() == 1) {
                richTextSwitch.setChecked(true);
            } else {
                richTextSwitch.setChecked(false);
            }
            // Stores richText as 1 or 0 and saves on every change.
            richTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        settings.richText = 1;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    } else {
                        settings.richText = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                    }
                }
            });
            if (settings.colorWidgets.intValue() == 1) {
                colorWidgetsSwitch.setChecked(true);
            } else {
                colorWidgetsSwitch.setChecked(false);
            }
            // Saves colorWidgets, refreshes the widgets through the activity, and then repaints
            // the preview background from defaultNoteColor.
            colorWidgetsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        settings.colorWidgets = 1;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                        Utility.refreshWidgets(activity);
                    } else {
                        settings.colorWidgets = 0;
                        settings.saveUpdated();
                        Utility.currentSettings = settings;
                        Utility.refreshWidgets(activity);
                    }
                    GradientDrawable updatedBackground = Utility.createGradientDrawable(settings.defaultNoteColor, -1);
                    notePreview.setBackground(updatedBackground);
                }
            });
            // The same spinner that setupAppearanceControls binds as fontSpinner; the item
            // listener attached here keeps handling its picks after that method replaces the
            // adapter.
            Spinner spinner = (Spinner) view.findViewById(R.id.fontOptionSpinner);
            try {
                spinner.setBackgroundResource(2131231207);
            } catch (Exception ex) {
                Utility.applyGradientBackground(spinner);
            }
            // Raw types are used here; the loop and the listener cast each element back to
            // FontOption.
            Collection collection = FontOption.getFonts().values();
            List fontList = new ArrayList<>(collection);
            spinner.setAdapter(new FilterSpinnerAdapter(activity, fontList));
            // The typeface is applied only when a font name matches defaultFont; with no match the
            // preview keeps its current typeface.
            for (FontOption fontOption : (List<FontOption>) fontList) {
                fontIndex++;
                if (fontOption.fontName.equals(settings.defaultFont)) {
                    spinner.setSelection(fontIndex);
                    applyTypeface(Utility.getTypefaceByName(settings.defaultFont));
                }
            }
            // The first selection callback comes from setting up the spinner, not from the user
            int[] selectionCount = {0};
            // Picks are handled only from the second callback on, and bold fonts are refused for
            // non-pro users by moving back to the last accepted position.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                int lastPosition;

                {
                    // The initializer runs when the listener is created, after the setSelection
                    // above, so lastPosition starts at the saved font's position; a saved font at
                    // position 3 gives 3.
                    lastPosition = spinner.getSelectedItemPosition();
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    // The counter lives in a one-element array so the anonymous class can change
                    // it. The callback from setup raises it to 1 and is ignored; the user's first
                    // pick raises it to 2 and is processed.
                    if (++selectionCount[0] > 1) {
                        FontOption fontOption = (FontOption) fontList.get(position);
                        // Moving back to lastPosition makes the spinner report that position
                        // again, and the report passes through this method like any other pick.
                        if (!Utility.isProUser() && fontOption.bold) {
                            spinner.setSelection(lastPosition, true);
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.font);
                        } else {
                            String fontName = fontOption.fontName;
                            // lastPosition advances only when a pick is accepted, so a refused
                            // pick returns to the last accepted font.
                            lastPosition = position;
                            Typeface typeface = Utility.getTypefaceByName(fontName);
                            applyTypeface(typeface);
                            settings.defaultFont = fontName;
                            settings.saveUpdated();
                            Utility.currentSettings = settings;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // The local and the field name the same spinner; the field is what the reset handler
            // uses to restore the size.
            Spinner sizeSpinner = fontSizeSpinner = (Spinner) view.findViewById(2131363176);
            try {
                sizeSpinner.setBackgroundResource(2131231207);
            } catch (Exception ex) {
                Utility.applyGradientBackground(fontSizeSpinner);
            }
            // The size list must begin at 10 and rise by 1, because positions are computed as size
            // minus 10.
            List fontSizes = FontOption.getFontSizes();
            ArrayAdapter sizeAdapter = new ArrayAdapter<>(activity, 2131558725, fontSizes);
            try {
                sizeAdapter.setDropDownViewResource(2131558724);
            } catch (Exception ex) {}
            fontSizeSpinner.setAdapter(sizeAdapter);
            // For a saved size of 18 this selects position 8; the preview gets the same size on
            // the next line.
            fontSizeSpinner.setSelection(settings.defaultFontSize.intValue() - 10);
            applyFontSize(settings.defaultFontSize);
            // There is no first-call counter here, so the callback caused by setup also saves the
            // current size back.
            fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    try {
                        // This listener already runs on the main thread, where runOnUiThread runs
                        // the Runnable at once.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The selected item is read rather than position; the cast
                                    // requires the size list to hold Integers.
                                    Integer selectedSize = (Integer) fontSizeSpinner.getSelectedItem();
                                    applyFontSize(selectedSize);
                                    // The size is applied to the preview before it is saved, so a
                                    // failing save still leaves the preview updated and reports
                                    // through handleException.
                                    settings.defaultFontSize = selectedSize;
                                    settings.saveUpdated();
                                    Utility.currentSettings = settings;
                                } catch (Exception ex) {
                                    Utility.handleException(ex);
                                }
                            }
                        });
                    } catch (Exception ex) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // Attached here, before the second block seeds these switches through
            // Utility.setCheckedSilently with the same listener objects.
            largeIconsSwitch.setOnCheckedChangeListener(largeIconsListener);
            customizeWidgetsSwitch.setOnCheckedChangeListener(customizeListener);
        } catch (Exception ex) {}
        try {
            // Second block: the remaining switches and the swatches are bound here, then their
            // listeners are attached, then their states are seeded while isSilentUpdate is set.
            titleText = (TextView) view.findViewById(2131363529);
            subtitleText = (TextView) view.findViewById(2131363328);
            confirmDeleteSwitch = (SwitchMaterial) view.findViewById(2131363217);
            // Both labels copy the default text color of the confirm-delete switch, so they match
            // the switch labels.
            subtitleText.setTextColor(confirmDeleteSwitch.getTextColors().getDefaultColor());
            titleText.setTextColor(confirmDeleteSwitch.getTextColors().getDefaultColor());
            visualizersSwitch = (SwitchMaterial) view.findViewById(2131363252);
            visualizersLockIcon = (ImageView) view.findViewById(2131362507);
            widgetTitleSwitch = (SwitchMaterial) view.findViewById(2131363255);
            widgetTitleLockIcon = (ImageView) view.findViewById(2131362549);
            colorScroller = (HorizontalScrollView) view.findViewById(2131362492);
            colorSwatch0 = (CircleImageView) view.findViewById(R.id.colorSwatch0);
            colorSwatch1 = (CircleImageView) view.findViewById(R.id.colorSwatch1);
            colorSwatch2 = (CircleImageView) view.findViewById(R.id.colorSwatch2);
            colorSwatch3 = (CircleImageView) view.findViewById(R.id.colorSwatch3);
            colorSwatch4 = (CircleImageView) view.findViewById(R.id.colorSwatch4);
            colorSwatch5 = (CircleImageView) view.findViewById(R.id.colorSwatch5);
            colorSwatch6 = (CircleImageView) view.findViewById(R.id.colorSwatch6);
            colorSwatch7 = (CircleImageView) view.findViewById(R.id.colorSwatch7);
            colorSwatch8 = (CircleImageView) view.findViewById(R.id.colorSwatch8);
            colorSwatch9 = (CircleImageView) view.findViewById(R.id.colorSwatch9);
            colorSwatch10 = (CircleImageView) view.findViewById(R.id.colorSwatch10);
            colorSwatch11 = (CircleImageView) view.findViewById(R.id.colorSwatch11);
            colorSwatch12 = (CircleImageView) view.findViewById(R.id.colorSwatch12);
            colorSwatch13 = (CircleImageView) view.findViewById(R.id.colorSwatch13);
            colorSwatch14 = (CircleImageView) view.findViewById(R.id.colorSwatch14);
            colorSwatch15 = (CircleImageView) view.findViewById(R.id.colorSwatch15);
            colorSwatch16 = (CircleImageView) view.findViewById(R.id.colorSwatch16);
            colorSwatch17 = (CircleImageView) view.findViewById(R.id.colorSwatch17);
            colorSwatch18 = (CircleImageView) view.findViewById(R.id.colorSwatch18);
            colorSwatch19 = (CircleImageView) view.findViewById(R.id.colorSwatch19);
            colorSwatch20 = (CircleImageView) view.findViewById(R.id.colorSwatch20);
            colorSwatch21 = (CircleImageView) view.findViewById(R.id.colorSwatch21);
            colorSwatch22 = (CircleImageView) view.findViewById(R.id.colorSwatch22);
            colorSwatch23 = (CircleImageView) view.findViewById(R.id.colorSwatch23);
            colorSwatch24 = (CircleImageView) view.findViewById(R.id.colorSwatch24);
            colorSwatch25 = (CircleImageView) view.findViewById(R.id.colorSwatch25);
            colorSwatch26 = (CircleImageView) view.findViewById(R.id.colorSwatch26);
            // All 27 swatches share one listener, which tells them apart by view id.
            colorSwatch0.setOnClickListener(colorClickListener);
            colorSwatch1.setOnClickListener(colorClickListener);
            colorSwatch2.setOnClickListener(colorClickListener);
            colorSwatch3.setOnClickListener(colorClickListener);
            colorSwatch4.setOnClickListener(colorClickListener);
            colorSwatch5.setOnClickListener(colorClickListener);
            colorSwatch6.setOnClickListener(colorClickListener);
            colorSwatch7.setOnClickListener(colorClickListener);
            colorSwatch8.setOnClickListener(colorClickListener);
            colorSwatch9.setOnClickListener(colorClickListener);
            colorSwatch10.setOnClickListener(colorClickListener);
            colorSwatch11.setOnClickListener(colorClickListener);
            colorSwatch12.setOnClickListener(colorClickListener);
            colorSwatch13.setOnClickListener(colorClickListener);
            colorSwatch14.setOnClickListener(colorClickListener);
            colorSwatch15.setOnClickListener(colorClickListener);
            colorSwatch16.setOnClickListener(colorClickListener);
            colorSwatch17.setOnClickListener(colorClickListener);
            colorSwatch18.setOnClickListener(colorClickListener);
            colorSwatch19.setOnClickListener(colorClickListener);
            colorSwatch20.setOnClickListener(colorClickListener);
            colorSwatch21.setOnClickListener(colorClickListener);
            colorSwatch22.setOnClickListener(colorClickListener);
            colorSwatch23.setOnClickListener(colorClickListener);
            colorSwatch24.setOnClickListener(colorClickListener);
            colorSwatch25.setOnClickListener(colorClickListener);
            colorSwatch26.setOnClickListener(colorClickListener);
            // The field is set to the saved index as well, since selectColorIndex does not assign
            // it.
            int savedColorIndex = selectedColorIndex = settingsRecord.pushpinType;
            // Scroll the saved color into view only for this initial selection
            scrollOnSelect = true;
            // selectColorIndex saves the record even here, so opening the screen writes
            // pushpinType back unchanged.
            selectColorIndex(savedColorIndex);
            // Reset at once, so only this startup call scrolls the swatch row.
            scrollOnSelect = false;
            pinColorsLockIcon = (ImageView) view.findViewById(2131362564);
            widgetDateSwitch = (SwitchMaterial) view.findViewById(2131363258);
            widgetDateLockIcon = (ImageView) view.findViewById(2131362566);
            widgetLockIcon = (ImageView) view.findViewById(2131362562);
            widgetButtonsSwitch = (SwitchMaterial) view.findViewById(2131363256);
            widgetButtonsLockIcon = (ImageView) view.findViewById(2131362565);
            widgetTimeSwitch = (SwitchMaterial) view.findViewById(2131363259);
            widgetTimeLockIcon = (ImageView) view.findViewById(2131362567);
            widgetCountSwitch = (SwitchMaterial) view.findViewById(2131363253);
            widgetCountLockIcon = (ImageView) view.findViewById(2131362559);
            widgetBorderSwitch = (SwitchMaterial) view.findViewById(2131363257);
            widgetBorderLockIcon = (ImageView) view.findViewById(2131362561);
            widgetTransparentSwitch = (SwitchMaterial) view.findViewById(2131363254);
            widgetTransparentLockIcon = (ImageView) view.findViewById(2131362563);
            ((MaterialButton) view.findViewById(2131362092)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    try {
                        Utility.refreshWidgets(activity);
                    } catch (Exception ex) {}
                    Toast.makeText(getActivity(), activity.getString(2131952024), Toast.LENGTH_LONG).show();
                }
            });
            // The lock badges reflect pro status only at the moment the view is built; nothing
            // here updates them later.
            if (Utility.isProUser()) {
                widgetTitleLockIcon.setVisibility(View.GONE);
                visualizersLockIcon.setVisibility(View.GONE);
                pinColorsLockIcon.setVisibility(View.GONE);
                widgetDateLockIcon.setVisibility(View.GONE);
                widgetButtonsLockIcon.setVisibility(View.GONE);
                widgetTimeLockIcon.setVisibility(View.GONE);
                widgetCountLockIcon.setVisibility(View.GONE);
                widgetBorderLockIcon.setVisibility(View.GONE);
                widgetTransparentLockIcon.setVisibility(View.GONE);
                widgetLockIcon.setVisibility(View.GONE);
            } else {
                widgetTitleLockIcon.setVisibility(View.VISIBLE);
                visualizersLockIcon.setVisibility(View.VISIBLE);
                pinColorsLockIcon.setVisibility(View.VISIBLE);
                widgetDateLockIcon.setVisibility(View.VISIBLE);
                widgetButtonsLockIcon.setVisibility(View.VISIBLE);
                widgetTimeLockIcon.setVisibility(View.VISIBLE);
                widgetCountLockIcon.setVisibility(View.VISIBLE);
                widgetBorderLockIcon.setVisibility(View.VISIBLE);
                widgetTransparentLockIcon.setVisibility(View.VISIBLE);
                widgetLockIcon.setVisibility(View.VISIBLE);
            }
            notificationsSwitch = (SwitchMaterial) view.findViewById(2131363219);
            autoSaveSwitch = (SwitchMaterial) view.findViewById(2131363220);
            backupReminderSwitch = (SwitchMaterial) view.findViewById(2131363225);
            sortPinnedFirstSwitch = (SwitchMaterial) view.findViewById(2131363267);
            showDateSwitch = (SwitchMaterial) view.findViewById(2131363271);
            showTimeSwitch = (SwitchMaterial) view.findViewById(2131363269);
            showPreviewSwitch = (SwitchMaterial) view.findViewById(2131363268);
            showCategorySwitch = (SwitchMaterial) view.findViewById(2131363270);
            compactViewSwitch = (SwitchMaterial) view.findViewById(2131363250);
            swipeActionsSwitch = (SwitchMaterial) view.findViewById(2131363247);
            vibrateSwitch = (SwitchMaterial) view.findViewById(2131363223);
            soundSwitch = (SwitchMaterial) view.findViewById(2131363224);
            lockScreenSwitch = (SwitchMaterial) view.findViewById(2131363222);
            // Stores confirmDelete. Turning on is skipped while isSilentUpdate is set, but turning
            // off saves 0 with no such check.
            confirmDeleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.confirmDelete = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.confirmDelete = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Turning on saves showSpectrumVisualizers 1; turning off needs pro. For a non-pro
            // user the switch is set back on under isSilentUpdate, 1 is saved, and the upgrade
            // prompt is shown.
            visualizersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showSpectrumVisualizers = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else if (!isSilentUpdate) {
                        // Turning this off needs the pro version
                        if (!Utility.isProUser()) {
                            // The flag makes the nested on-callback from the setChecked below skip
                            // its own save.
                            isSilentUpdate = true;
                            visualizersSwitch.setChecked(true);
                            settingsRecord.showSpectrumVisualizers = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.adjust_visualizers);
                            return;
                        }
                        // Reached only by a pro user turning the switch off.
                        settingsRecord.showSpectrumVisualizers = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores showWidgetTitle and refreshes the widgets. Turning off needs pro; a refused
            // change sets the switch back on, saves 1 and refreshes before showing the prompt.
            widgetTitleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showWidgetTitle = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                        }
                    } else if (!isSilentUpdate) {
                        if (!Utility.isProUser()) {
                            isSilentUpdate = true;
                            widgetTitleSwitch.setChecked(true);
                            settingsRecord.showWidgetTitle = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.customize_widgets);
                            return;
                        }
                        settingsRecord.showWidgetTitle = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        Utility.refreshWidgets(activity);
                    }
                }
            });
            // Same gate as the widget title switch, applied to widgetShowDate: turning off needs
            // pro and a refused change saves 1 again.
            widgetDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.widgetShowDate = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                        }
                    } else if (!isSilentUpdate) {
                        if (!Utility.isProUser()) {
                            isSilentUpdate = true;
                            widgetDateSwitch.setChecked(true);
                            settingsRecord.widgetShowDate = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.customize_widgets);
                            return;
                        }
                        settingsRecord.widgetShowDate = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        Utility.refreshWidgets(activity);
                    }
                }
            });
            // Same gate, applied to widgetShowButtons, with a widget refresh after each save.
            widgetButtonsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.widgetShowButtons = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                        }
                    } else if (!isSilentUpdate) {
                        if (!Utility.isProUser()) {
                            isSilentUpdate = true;
                            widgetButtonsSwitch.setChecked(true);
                            settingsRecord.widgetShowButtons = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.customize_widgets);
                            return;
                        }
                        settingsRecord.widgetShowButtons = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        Utility.refreshWidgets(activity);
                    }
                }
            });
            // Same gate, applied to showWidgetUpdateTime, with a widget refresh after each save.
            widgetTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showWidgetUpdateTime = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                        }
                    } else if (!isSilentUpdate) {
                        if (!Utility.isProUser()) {
                            isSilentUpdate = true;
                            widgetTimeSwitch.setChecked(true);
                            settingsRecord.showWidgetUpdateTime = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.customize_widgets);
                            return;
                        }
                        settingsRecord.showWidgetUpdateTime = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        Utility.refreshWidgets(activity);
                    }
                }
            });
            // Same gate, applied to widgetShowCount, with a widget refresh after each save.
            widgetCountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.widgetShowCount = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                        }
                    } else if (!isSilentUpdate) {
                        if (!Utility.isProUser()) {
                            isSilentUpdate = true;
                            widgetCountSwitch.setChecked(true);
                            settingsRecord.widgetShowCount = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.customize_widgets);
                            return;
                        }
                        settingsRecord.widgetShowCount = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        Utility.refreshWidgets(activity);
                    }
                }
            });
            // Same gate, applied to showWidgetBorder, with a widget refresh after each save.
            widgetBorderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showWidgetBorder = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                        }
                    } else if (!isSilentUpdate) {
                        if (!Utility.isProUser()) {
                            isSilentUpdate = true;
                            widgetBorderSwitch.setChecked(true);
                            settingsRecord.showWidgetBorder = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.customize_widgets);
                            return;
                        }
                        settingsRecord.showWidgetBorder = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        Utility.refreshWidgets(activity);
                    }
                }
            });
            // The gate runs the other way here: turning off saves widgetTransparent 0 freely,
            // while turning on needs pro, and a refused change sets the switch back off, saves 0
            // and refreshes.
            widgetTransparentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (!state) {
                        if (!isSilentUpdate) {
                            settingsRecord.widgetTransparent = 0;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                        }
                    } else if (!isSilentUpdate) {
                        // Turning this on needs the pro version
                        if (!Utility.isProUser()) {
                            isSilentUpdate = true;
                            widgetTransparentSwitch.setChecked(false);
                            settingsRecord.widgetTransparent = 0;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                            Utility.refreshWidgets(activity);
                            isSilentUpdate = false;
                            Utility.showProUpgrade(activity, Utility.pro_upgrade_type.customize_widgets);
                            return;
                        }
                        // Reached only by a pro user turning the switch on.
                        settingsRecord.widgetTransparent = 1;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                        Utility.refreshWidgets(activity);
                    }
                }
            });
            // Turning on stores notifyEnabled 1 and notifyMuted 0 whether or not permission is
            // held; without permission it also asks for it, passing the record just published.
            // Turning off stores 0 and 1 with no isSilentUpdate check.
            notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            if (Utility.hasNotificationPermission(activity)) {
                                settingsRecord.notifyEnabled = 1;
                                settingsRecord.notifyMuted = 0;
                                settingsRecord.saveUpdated();
                                Utility.currentSettings = settingsRecord;
                            } else {
                                settingsRecord.notifyEnabled = 1;
                                settingsRecord.notifyMuted = 0;
                                settingsRecord.saveUpdated();
                                Utility.currentSettings = settingsRecord;
                                // Utility.currentSettings was assigned on the line before, so the
                                // request receives the same object that was just saved.
                                Utility.requestNotificationPermission(activity, Utility.currentSettings);
                            }
                        }
                    } else {
                        settingsRecord.notifyEnabled = 0;
                        settingsRecord.notifyMuted = 1;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores backupReminder; only the on branch is skipped while isSilentUpdate is set.
            backupReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.backupReminder = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.backupReminder = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Inverted: the switch on means automatic saving, stored as manualSave 0, and off
            // stores manualSave 1.
            autoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.manualSave = 0;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.manualSave = 1;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores sortPinnedFirst as 1 or 0; only the on branch checks isSilentUpdate.
            sortPinnedFirstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.sortPinnedFirst = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.sortPinnedFirst = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores showDate as 1 or 0; only the on branch checks isSilentUpdate.
            showDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showDate = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.showDate = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores showTime as 1 or 0; only the on branch checks isSilentUpdate.
            showTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showTime = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.showTime = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores showPreview as 1 or 0; only the on branch checks isSilentUpdate.
            showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showPreview = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.showPreview = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores showCategory as 1 or 0; only the on branch checks isSilentUpdate.
            showCategorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showCategory = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.showCategory = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Inverted: compact on stores expandedView 0 and off stores 1. Both branches are
            // skipped while isSilentUpdate is set.
            compactViewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.expandedView = 0;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else if (!isSilentUpdate) {
                        settingsRecord.expandedView = 1;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores swipeActions as 1 or 0; both branches are skipped while isSilentUpdate is
            // set.
            swipeActionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.swipeActions = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else if (!isSilentUpdate) {
                        settingsRecord.swipeActions = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores notificationVibrate as 1 or 0; only the on branch checks isSilentUpdate.
            vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.notificationVibrate = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.notificationVibrate = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores sound as 1 or 0; only the on branch checks isSilentUpdate.
            soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.sound = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.sound = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Stores showOnLockScreen as 1 or 0; only the on branch checks isSilentUpdate.
            lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        if (!isSilentUpdate) {
                            settingsRecord.showOnLockScreen = 1;
                            settingsRecord.saveUpdated();
                            Utility.currentSettings = settingsRecord;
                        }
                    } else {
                        settingsRecord.showOnLockScreen = 0;
                        settingsRecord.saveUpdated();
                        Utility.currentSettings = settingsRecord;
                    }
                }
            });
            // Opens a dialog for renaming the display name, with a centered field limited to 15
            // characters and filled with the current title.
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    EditText input = new EditText(activity);
                    input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    // LengthFilter caps input at 15 characters, and the prefilled title is cut to
                    // that length as well.
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                    input.setText(titleText.getText().toString());
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(activity.getString(2131951879)).setView(input)
                            .setPositiveButton(activity.getString(2131952045),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is trimmed before the check, so "  Work  " is saved as
                            // "Work" and input made only of spaces is ignored with the old name
                            // kept.
                            String name = input.getText().toString().trim();
                            if (name != null && name.trim().length() > 0) {
                                titleText.setText(name);
                                settingsRecord.displayName = name;
                                settingsRecord.saveUpdated();
                                Utility.currentSettings = settingsRecord;
                            }
                        }
                    }).setNegativeButton(activity.getString(2131952016),
                            new DialogInterface.OnClickListener() {
                        // Cancel only hides the soft keyboard; nothing is saved.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }).create().show();
                }
            });
            ((TextView) view.findViewById(2131362693)).setOnClickListener(new View.OnClickListener() {
                // Restores the default font, font color, size, note color and icon in one save,
                // then moves the previews and both spinners to match.
                @Override
                public void onClick(View clickedView) {
                    // Restore the default appearance
                    settingsRecord.defaultFont = "Lato";
                    settingsRecord.defaultFontColor = -16777216;
                    // 18 puts the size spinner at position 8 below, since positions are the size
                    // minus 10.
                    settingsRecord.defaultFontSize = 18;
                    int fontIndex = -1;
                    settingsRecord.defaultNoteColor = -1;
                    settingsRecord.defaultNoteIcon = 0;
                    // A single save covers all five defaults before any view is touched.
                    settingsRecord.saveUpdated();
                    Utility.currentSettings = settingsRecord;
                    iconPickerView.setImageResource(IconEntry.getDrawableRes(settingsRecord.defaultNoteIcon));
                    noteColorPreview.setImageBitmap(Utility.createColorBitmap(30, 30, settingsRecord.defaultNoteColor));
                    fontColorPreview.setImageBitmap(Utility.createColorBitmap(30, 30, settingsRecord.defaultFontColor));
                    LinkedHashMap<String, FontOption> fonts = FontOption.getFonts();
                    // Position counting works as in setupAppearanceControls: the counter starts at
                    // -1 and the last matching name wins.
                    for (FontOption fontOption : new ArrayList<>(fonts.values())) {
                        fontIndex++;
                        if (fontOption.fontName.equals(settingsRecord.defaultFont)) {
                            // This selection change reaches the font listener set up earlier,
                            // which applies and saves the font as it would for a user pick.
                            fontSpinner.setSelection(fontIndex);
                        }
                    }
                    // Moving the size spinner calls its listener, which applies the size to the
                    // preview and saves it again.
                    fontSizeSpinner.setSelection(settingsRecord.defaultFontSize.intValue() - 10);
                    Toast.makeText(getActivity(), activity.getString(2131952024), Toast.LENGTH_SHORT).show();
                }
            });
            // Set before seeding so that gated listeners skip their pro checks and most on
            // branches skip their saves while the stored state is loaded into the switches.
            isSilentUpdate = true;
            titleText.setText(settingsRecord.displayName);
            if (settingsRecord.backupReminder.intValue() == 0) {
                backupReminderSwitch.setChecked(false);
            } else {
                backupReminderSwitch.setChecked(true);
            }
            // Inverted, like its listener: manualSave 0 shows auto-save on.
            if (settingsRecord.manualSave.intValue() == 0) {
                autoSaveSwitch.setChecked(true);
            } else {
                autoSaveSwitch.setChecked(false);
            }
            if (settingsRecord.sortPinnedFirst.intValue() == 0) {
                sortPinnedFirstSwitch.setChecked(false);
            } else {
                sortPinnedFirstSwitch.setChecked(true);
            }
            if (settingsRecord.showDate.intValue() == 0) {
                showDateSwitch.setChecked(false);
            } else {
                showDateSwitch.setChecked(true);
            }
            if (settingsRecord.showTime.intValue() == 0) {
                showTimeSwitch.setChecked(false);
            } else {
                showTimeSwitch.setChecked(true);
            }
            if (settingsRecord.showPreview.intValue() == 0) {
                showPreviewSwitch.setChecked(false);
            } else {
                showPreviewSwitch.setChecked(true);
            }
            if (settingsRecord.showCategory.intValue() == 0) {
                showCategorySwitch.setChecked(false);
            } else {
                showCategorySwitch.setChecked(true);
            }
            // Inverted, like its listener: expandedView 0 shows compact view on.
            if (settingsRecord.expandedView.intValue() == 0) {
                compactViewSwitch.setChecked(true);
            } else {
                compactViewSwitch.setChecked(false);
            }
            if (settingsRecord.swipeActions.intValue() == 1) {
                swipeActionsSwitch.setChecked(true);
            } else {
                swipeActionsSwitch.setChecked(false);
            }
            if (settingsRecord.notificationVibrate.intValue() == 1) {
                vibrateSwitch.setChecked(true);
            } else {
                vibrateSwitch.setChecked(false);
            }
            if (settingsRecord.sound.intValue() == 1) {
                soundSwitch.setChecked(true);
            } else {
                soundSwitch.setChecked(false);
            }
            if (settingsRecord.confirmDelete.intValue() == 1) {
                confirmDeleteSwitch.setChecked(true);
            } else {
                confirmDeleteSwitch.setChecked(false);
            }
            if (settingsRecord.showSpectrumVisualizers.intValue() == 1) {
                visualizersSwitch.setChecked(true);
            } else {
                visualizersSwitch.setChecked(false);
            }
            if (settingsRecord.showWidgetTitle.intValue() == 1) {
                widgetTitleSwitch.setChecked(true);
            } else {
                widgetTitleSwitch.setChecked(false);
            }
            if (settingsRecord.widgetShowDate.intValue() == 1) {
                widgetDateSwitch.setChecked(true);
            } else {
                widgetDateSwitch.setChecked(false);
            }
            if (settingsRecord.widgetShowButtons.intValue() == 1) {
                widgetButtonsSwitch.setChecked(true);
            } else {
                widgetButtonsSwitch.setChecked(false);
            }
            if (settingsRecord.showWidgetUpdateTime.intValue() == 1) {
                widgetTimeSwitch.setChecked(true);
            } else {
                widgetTimeSwitch.setChecked(false);
            }
            if (settingsRecord.widgetShowCount.intValue() == 1) {
                widgetCountSwitch.setChecked(true);
            } else {
                widgetCountSwitch.setChecked(false);
            }
            if (settingsRecord.showWidgetBorder.intValue() == 1) {
                widgetBorderSwitch.setChecked(true);
            } else {
                widgetBorderSwitch.setChecked(false);
            }
            if (settingsRecord.widgetTransparent.intValue() == 1) {
                widgetTransparentSwitch.setChecked(true);
            } else {
                widgetTransparentSwitch.setChecked(false);
            }
            if (settingsRecord.showBigIcons.intValue() == 1) {
                // These two switches are seeded through Utility.setCheckedSilently, which is given
                // the same listener object attached earlier.
                Utility.setCheckedSilently(largeIconsSwitch, true, largeIconsListener);
            } else {
                Utility.setCheckedSilently(largeIconsSwitch, false, largeIconsListener);
            }
            // Inverted: showWidgetIcon 0 shows the customize switch on.
            if (settingsRecord.showWidgetIcon.intValue() == 0) {
                Utility.setCheckedSilently(customizeWidgetsSwitch, true, customizeListener);
            } else {
                Utility.setCheckedSilently(customizeWidgetsSwitch, false, customizeListener);
            }
            // Icons are refreshed once after showBigIcons has been seeded, so their size and
            // drawables match the stored value.
            updateIconResources();
            if (settingsRecord.notifyEnabled.intValue() == 1) {
                notificationsSwitch.setChecked(true);
            } else {
                notificationsSwitch.setChecked(false);
            }
            if (settingsRecord.showOnLockScreen.intValue() == 1) {
                lockScreenSwitch.setChecked(true);
            } else {
                lockScreenSwitch.setChecked(false);
            }
            // Runs while isSilentUpdate is still set, so it is also covered by that flag.
            setupAppearanceControls(view);
            // Cleared on success here and again in the catch, so a failure cannot leave every
            // gated listener muted.
            isSilentUpdate = false;
        } catch (Exception ex) {
            Utility.handleException(ex);
            isSilentUpdate = false;
        }
    }

    /**
     * Gives the swatch a border of width 2. The scroll is posted so that it runs after layout,
     * when the scroller's width and the swatch's position are known.
     */
    private void highlightSwatch(CircleImageView swatch) {
        swatch.setBorderWidth(2);
        if (scrollOnSelect) {
            colorScroller.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With a scroller width of 400 and a swatch at x 520, 520 is past 200, so
                        // the row scrolls to 320; a swatch at x 150 leaves it unmoved.
                        int width = colorScroller.getWidth();
                        int x = (int) swatch.getX();
                        int y = (int) swatch.getY();
                        // Bring a swatch past the middle of the scroller into the center
                        if (x > width / 2) {
                            int scrollX = x - width / 2;
                            colorScroller.scrollTo(scrollX, y);
                        }
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
        }
    }

    /**
     * Passes the size to TextView.setTextSize, which treats it as scaled pixels; a null size
     * throws when unboxed.
     */
    private void applyFontSize(Integer size) {
        notePreview.setTextSize(size.intValue());
    }

    /**
     * Applies the chosen typeface to the demo editor only; storing it is the caller's job.
     */
    private void applyTypeface(Typeface typeface) {
        notePreview.setTypeface(typeface);
    }

    /**
     * Changes the existing LayoutParams in place and sets them back so the view is laid out again;
     * note that height comes before width in the parameters. A null view or missing params is
     * swallowed and leaves the view unchanged.
     */
    private void setViewSize(View view, int height, int width) {
        try {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        } catch (Exception ex) {}
    }

    /**
     * Loads the row again, replacing the object made by the constructor, so the listeners created
     * later all capture this one; activity is also taken from the context here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            settingsRepository = TaskNotesDatabase.getInstance();
            settingsRecord = (TaskNotesDatabase.Settings2) settingsRepository.new Settings2().loadAll().get(0);
            if (context instanceof AppCompatActivity) {
                activity = (AppCompatActivity) context;
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * The layout is inflated without attaching it to the container, and setupControls runs before
     * the view is returned, so every listener is in place when it is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558716, container, false);
        setupControls(view);
        return view;
    }

    /**
     * Adds nothing beyond the superclass; the fields keep their views and row after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copying into the existing object rather than replacing it matters because the first block of
     * setupControls keeps its own local reference to this same object, and that reference would
     * miss a replacement.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page is resumed: take up in place what the other pages saved meanwhile,
        // since every save writes the whole row.
        try {
            TaskNotesDatabase.Settings2 stored = settingsRepository.new Settings2().loadAll().get(0);
            settingsRecord.copyDisplayFields(stored, true);
            settingsRecord.copyOtherFields(stored, true);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
        // Logs a screen view on each resume, not only on the first.
        AnalyticsLogger.logScreenView("General", "Settings");
    }

    /**
     * Adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

    /**
     * Reports every item as handled, without acting on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

}
