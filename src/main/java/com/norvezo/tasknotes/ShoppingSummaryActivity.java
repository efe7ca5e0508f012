/*
 * Builds a summary of the shopping-list notes that have rating 1 and whose creation or
 * modification time falls in a chosen day range. The summary is either plain text handed back to
 * the calling screen or a CSV file that the user saves through the system document picker.
 * onCreate sets both ends of the range to today and wires up the date pickers, switches and
 * buttons. The pickers write into the shared startYear to endDay fields, and both builders read
 * those fields when they run. CSV export takes three steps: a storage-permission check, the
 * create-document picker under request code 30, and onActivityResult, which rebuilds the CSV and
 * writes it to the chosen URI.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.applovin.mediation.ads.MaxAdView;
import com.norvezo.tasknotes.TaskNotesDatabase.Note;
import com.norvezo.tasknotes.TaskNotesDatabase.Settings2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.safedk.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The builders read the switches and the date parts at the moment they run, so any change made
 * after the screen opens is used.
 */
public class ShoppingSummaryActivity extends LocalizationAppCompatActivity
{
    //region Fields
    TaskNotesDatabase repository;
    /**
     * First row of the Settings2 table, loaded in onCreate. Only its currencySymbol is read here,
     * in the CSV amount header and in the amount lines of the text summary.
     */
    Settings2 summaryConfig;
    /**
     * When checked, a note qualifies if its createdOn lies between fromDate and toDate, both ends
     * included.
     */
    SwitchMaterial startDateSwitch;
    /**
     * When checked, a note qualifies if its modifiedOn lies in that same range. With both switches
     * checked, either match is enough. With neither checked, no note qualifies.
     */
    SwitchMaterial endDateSwitch;
    /**
     * When checked, items without an amount are still listed and notes whose amounts sum to zero
     * or less are kept. When unchecked, both are left out of the output.
     */
    SwitchMaterial includeEmptyItemsSwitch;
    /**
     * Lower bound of the range as Calendar parts, with a zero-based month. It is set to today in
     * onCreate and replaced by FirstDateSetListener.
     */
    int startYear;
    int startMonth;
    int startDay;
    /**
     * Upper bound of the range as Calendar parts, with a zero-based month. It is set to today in
     * onCreate and replaced by SecondDateSetListener.
     */
    int endYear;
    int endMonth;
    int endDay;
    /**
     * Banner created in onCreate and destroyed in onDestroy.
     */
    private MaxAdView adView;
    //endregion

    //region export
    private void exportCsv()
    {
        // This is the first step of export. The CSV is built here only to learn whether anything
        // would be written, so an empty result or a missing permission stops the flow before the
        // picker opens. onActivityResult builds the CSV again for the actual write.
        try
        {
            // Line ends become CRLF. Existing CRLF pairs are first collapsed to LF so that the
            // second replace cannot produce CR CR LF. An empty string means buildCsvText found
            // nothing or failed, and it has already shown a toast.
            String csvContent = this.buildCsvText().replace("\r\n", "\n").replace("\n", "\r\n");

            if (csvContent.equals(""))
                return;

            // Request code 30 links this check to onRequestPermissionsResult, which calls
            // exportCsv again after a grant. A false result ends this attempt.
            if (!PermissionHelper.checkStoragePermission(this, 30))
                return;

            try
            {
                String defaultFileName = getString(R.string.BySummary) + ".csv";

                // ACTION_CREATE_DOCUMENT lets the user pick where the file goes. The title extra
                // pre-fills the name as the BySummary string plus .csv. The chosen URI returns to
                // onActivityResult under the same code 30.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
                ShoppingSummaryActivity.startActivityForResultSafely(this, intent, 30);
            }
            catch (Exception e)
            {
                Utility.handleException(e);
            }
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }

    /**
     * Returns the CSV for the selected notes with "\n" line ends and the grand total block last,
     * or "" when no note matches. An exception reaching the outer catch is reported and returns
     * "".
     */
    private String buildCsvText()
    {
        // Rows are joined with LF here. Both callers convert the whole text to CRLF afterwards.
        String carriageReturn = "\n";
        StringBuilder csvSb = new StringBuilder();

        try
        {
            // The switch states and date parts are read once at the start, so every note in one
            // export is tested against the same filter.
            boolean includeEmptyItems = this.includeEmptyItemsSwitch.isChecked();
            boolean useStartDate = this.startDateSwitch.isChecked();
            boolean useEndDate = this.endDateSwitch.isChecked();
            // Both range tests below compare against this one pair of dates. The start and end
            // switches therefore choose which timestamp of a note is tested, not which bound is
            // used.
            Date fromDate = Utility.createStartOfDay(this.startYear, this.startMonth, this.startDay);
            Date toDate = Utility.createEndOfDay(this.endYear, this.endMonth, this.endDay);

            Note noteEntity = this.repository.new Note();
            // Notes arrive ordered according to the createdOn argument. Only notes with rating 1
            // go on to the next step, and the filtered list keeps that order.
            ArrayList<Note> sourceNotes = noteEntity.getShoppingList("createdOn", false);
            ArrayList<Note> notes = new ArrayList<Note>();

            for (int i = 0; i < sourceNotes.size(); i++)
            {
                Note note = sourceNotes.get(i);
                int noteRating = note.rating;

                if (noteRating != 1)
                    continue;

                // Missing timestamps are filled in and saved as in returnSummaryText.
                try
                {
                    // The timestamps are assigned before updateRow runs. If saving throws, the
                    // note in memory still has the createdOn that the range test reads.
                    if (note.createdOn == null && note.modifiedOn == null)
                    {
                        note.modifiedOn = note.createdOn = new Date();
                        note.updateRow();
                    }
                    else if (note.createdOn == null)
                    {
                        note.createdOn = note.modifiedOn;
                        note.updateRow();
                    }
                }
                catch (Exception e)
                {
                    Utility.handleException(e);
                }

                boolean addToList = false;

                // This is an inclusive test on createdOn: a note created exactly at fromDate or
                // exactly at toDate counts. If both ends are the same day, only notes created
                // within that day's bounds pass.
                if (useStartDate == true)
                {
                    if (note.createdOn.equals(fromDate) || note.createdOn.after(fromDate))
                    {
                        if (note.createdOn.equals(toDate) || note.createdOn.before(toDate))
                            addToList = true;
                    }
                }

                // This runs the same test on modifiedOn. It only ever sets addToList, so a note
                // that matches both tests is still added once.
                if (useEndDate == true)
                {
                    if (note.modifiedOn.equals(fromDate) || note.modifiedOn.after(fromDate))
                    {
                        if (note.modifiedOn.equals(toDate) || note.modifiedOn.before(toDate))
                            addToList = true;
                    }
                }

                if (addToList)
                    notes.add(note);
            }

            // The method ends here with a toast and an empty string when both switches are off or
            // when no note falls in the range.
            if (notes.size() == 0)
            {
                Toast.makeText(this, getString(R.string.NoShoppingListsFound), Toast.LENGTH_LONG).show();
                return "";
            }

            // These are the grand totals across notes. They grow for every filtered note,
            // including notes whose block is later left out by the includeEmptyItems rule.
            int totalItemCount = 0;
            int totalCompletedItemCount = 0;
            int totalIncompleteItemCount = 0;
            double totalAmount = 0;

            for (Object objNote : notes)
            {
                StringBuilder sb = new StringBuilder();
                Note note = (Note)objNote;

                // Each note block starts with its two timestamps. The formatted dates go through
                // escapeCsvField in case they contain commas or quotes.
                sb.append(this.getString(R.string.CreatedOn) + "," + this.escapeCsvField(Utility.formatDate(note.createdOn, this)) + carriageReturn);
                sb.append(this.getString(R.string.ModifiedOn) + "," + this.escapeCsvField(Utility.formatDate(note.modifiedOn, this)) + carriageReturn);

                // The title line is written only when the title has non-blank text.
                if (note.title != null && note.title.trim().length() > 0)
                    sb.append(note.title + carriageReturn);
                // Column header: item, note, amount with the escaped currency symbol in
                // parentheses, then completed.
                sb.append(String.format("%s,%s,%s (%s),%s", this.getString(R.string.Item), this.getString(R.string.Note), this.getString(R.string.Amount), this.escapeCsvField(this.summaryConfig.currencySymbol), this.getString(R.string.Completed)) + carriageReturn);

                double amount = 0;

                try
                {
                    // The content is trimmed and split on LF or CRLF. Each non-blank line is one
                    // item.
                    List<String> items = Arrays.asList(note.content.trim().split("\\r?\\n"));
                    ArrayList<String> alItems = new ArrayList<String>(items);
                    ArrayList<CheckableItem> checkableItems = new ArrayList<CheckableItem>();
                    int completedItemCount = 0;
                    int incompleteItemCount = 0;

                    for (String item : alItems)
                    {
                        String temp = "";
                        String note2 = "";
                        String amount2 = "";

                        if (item.trim().equals(""))
                            continue;

                        // A leading check mark means the item is completed. The mark is dropped
                        // and the rest is split on ~ into name, note and amount. Example: ✓Milk~2
                        // l~3.50 gives Milk, 2 l and 3.50, adds 3.5 to amount, and writes Milk,2
                        // l,3.50 followed by the yes string.
                        if (item.startsWith("\u2713"))
                        {
                            completedItemCount++;
                            temp = item.substring(1);

                            if (temp.contains("~"))
                            {
                                // String.split drops trailing empty pieces, so Milk~~ yields one
                                // piece and leaves the note and amount empty. Any pieces after the
                                // third are ignored.
                                String[] split = temp.split("~");
                                if (split.length > 0)
                                    temp = split[0];
                                if (split.length > 1)
                                    note2 = split[1];
                                if (split.length > 2)
                                {
                                    amount2 = split[2];
                                    try
                                    {
                                        // An amount that does not parse is reported and adds
                                        // nothing to the sum. Its text is still written in the
                                        // row.
                                        amount += Double.parseDouble(amount2);
                                    }
                                    catch (NumberFormatException e1)
                                    {
                                        Utility.handleException(e1);
                                    }
                                }
                            }

                            String temp2 = temp.trim();
                            SpannableStringBuilder itemText = new SpannableStringBuilder(temp2);
                            SpannableStringBuilder noteText = new SpannableStringBuilder(note2);
                            SpannableStringBuilder amountText = new SpannableStringBuilder(amount2);
                            // checkableItems gets one entry for every non-blank line, so the
                            // note's item count includes lines whose rows are not written.
                            checkableItems.add(new CheckableItem(itemText, true, noteText, amountText));

                            // A row is written when the item has amount text. Without amount text,
                            // the row is written only when includeEmptyItems is on, and its amount
                            // column is left empty.
                            if (amount2 != null && amount2.trim().length() > 0)
                                sb.append(escapeCsvField(temp.trim()) + "," + escapeCsvField(note2) + "," + escapeCsvField(amount2) + "," + this.getString(R.string.yes) + carriageReturn);
                            else if (includeEmptyItems)
                                sb.append(escapeCsvField(temp.trim()) + "," + escapeCsvField(note2) + ",," + this.getString(R.string.yes) + carriageReturn);
                        }
                        else
                        {
                            // A line without the mark is an incomplete item. The whole line is
                            // split by the same rules as above, and its row ends with the no
                            // string.
                            incompleteItemCount++;
                            temp = item;

                            if (item.contains("~"))
                            {
                                String[] split = item.split("~");
                                if (split.length > 0)
                                    temp = split[0];
                                if (split.length > 1)
                                    note2 = split[1];
                                if (split.length > 2)
                                {
                                    amount2 = split[2];
                                    try
                                    {
                                        amount += Double.parseDouble(amount2);
                                    }
                                    catch (NumberFormatException e1)
                                    {
                                        Utility.handleException(e1);
                                    }
                                }
                            }

                            String temp2 = temp.trim();
                            SpannableStringBuilder itemText = new SpannableStringBuilder(temp2);
                            SpannableStringBuilder noteText = new SpannableStringBuilder(note2);
                            SpannableStringBuilder amountText = new SpannableStringBuilder(amount2);
                            checkableItems.add(new CheckableItem(itemText, false, noteText, amountText));

                            if (amount2 != null && amount2.trim().length() > 0)
                                sb.append(escapeCsvField(temp.trim()) + "," + escapeCsvField(note2) + "," + escapeCsvField(amount2) + "," + this.getString(R.string.no) + carriageReturn);
                            else if (includeEmptyItems)
                                sb.append(escapeCsvField(temp.trim()) + "," + escapeCsvField(note2) + ",," + this.getString(R.string.no) + carriageReturn);
                        }
                    }

                    // The note's figures are added to the grand totals before the method decides
                    // whether to append or drop the note's block.
                    totalAmount += amount;
                    totalItemCount += checkableItems.size();
                    totalCompletedItemCount += completedItemCount;
                    totalIncompleteItemCount += incompleteItemCount;

                    try
                    {
                        sb.append(carriageReturn);
                        // The note footer is a blank line, then a row with the count and
                        // Utility.typeFile's text for it, Total, and the amount as Double.toString
                        // gives it (for example 3.5 for 3.50). The completed and not-completed
                        // counts follow as a single quoted field, because that text contains a
                        // comma.
                        sb.append(escapeCsvField(String.format("%d %s", checkableItems.size(), Utility.typeFile(checkableItems.size(), this))) + "," + this.getString(R.string.Total) + "," + Double.toString(amount) + carriageReturn + escapeCsvField(String.format("%d %s, %d %s", completedItemCount, this.getString(R.string.Completed), incompleteItemCount, this.getString(R.string.notCompleted))) + carriageReturn);
                        sb.append(carriageReturn + carriageReturn);
                    }
                    catch (Exception e)
                    {
                        Utility.handleException(e);
                    }
                }
                catch (Exception e)
                {
                    e.getMessage();
                }

                // Without includeEmptyItems, a note is written only when its parsed amounts sum to
                // more than zero, so a list with no prices is left out. With it, every filtered
                // note is written.
                if (includeEmptyItems == false)
                {
                    if (amount > 0)
                    {
                        csvSb.append(sb.toString());
                    }
                }
                else
                    csvSb.append(sb.toString());
            }

            try
            {
                // The grand total block goes last: the BySummary heading, then a row with the
                // total item count, Total and the summed amount, then the overall completed and
                // not-completed counts.
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%s" + carriageReturn, this.getString(R.string.BySummary)));
                String csvTotals = escapeCsvField(String.format("%d %s", totalItemCount, Utility.typeFile(totalItemCount, this))) + "," + this.getString(R.string.Total) + "," + Double.toString(totalAmount) + carriageReturn;

                csvTotals = csvTotals + escapeCsvField(String.format("%d %s, %d %s", totalCompletedItemCount, this.getString(R.string.Completed), totalIncompleteItemCount, this.getString(R.string.notCompleted))) + carriageReturn;
                sb.append(csvTotals);
                csvSb.append(sb.toString());
            }
            catch (Exception e)
            {
                Utility.handleException(e);
            }
        }
        catch (Exception e)
        {
            // Any failure not caught closer to its source is reported, shows the FailedToExport
            // toast and returns an empty string, which stops both callers.
            Utility.handleException(e);
            Toast.makeText(this, this.getString(R.string.FailedToExport), Toast.LENGTH_LONG).show();
            return "";
        }

        String result = csvSb.toString();

        return result;
    }

    private String escapeCsvField(String field)
    {
        // Quotes inside a field are doubled, and the field is wrapped in quotes when it held a
        // quote or a comma. Example: a,b becomes "a,b" and say "hi" becomes "say ""hi""". Text
        // with neither is returned unchanged.
        boolean escaped = false;

        if (field.contains("\""))
        {
            escaped = true;
            field = field.replace("\"", "\"\"");
        }

        if (field.contains(","))
        {
            escaped = true;
        }

        // Fields with quotes or commas are wrapped in quotes
        if (escaped)
        {
            field = "\"" + field + "\"";
        }

        return field;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the create-document request launched by exportCsv uses code 30. A cancelled picker
        // or missing data ends here without any message.
        if (requestCode != 30)
            return;

        if (resultCode != RESULT_OK || data == null)
            return;

        try
        {
            Uri destinationUri = data.getData();
            // The CSV is built again from the current switches and dates and converted to CRLF as
            // in exportCsv. An empty result stops before anything is written.
            String csvContent = this.buildCsvText().replace("\r\n", "\n").replace("\n", "\r\n");

            if (csvContent.equals(""))
                return;

            // BackupManager.writeTextToUri does the write. Its MethodResult decides which toast
            // appears, and on failure its message is appended to the toast.
            MethodResult methodResult = BackupManager.writeTextToUri(csvContent, destinationUri, this);

            if (methodResult.success)
                Toast.makeText(this, this.getString(R.string.SuccessfullyExported), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, this.getString(R.string.FailedToExport) + ":\n" + methodResult.message, Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }
    //endregion

    //region Event Handlers       
    @Override
    public void onBackPressed()
    {
        // The caller receives RESULT_OK with no extras. returnSummaryText, by contrast, also fills
        // Utility.selectedFolder before it finishes.
        Intent intent = new Intent();
        this.setResult(RESULT_OK, intent);
        this.finish();
        super.onBackPressed(); 
        this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        ThemeHelper.applyTheme(this, true);
        this.setContentView(R.layout.activity_shoppinglistsummary);
        this.setTitle(this.getString(R.string.BySummary));

        Toolbar toolBar = (Toolbar)this.findViewById(R.id.shoppingSummaryToolBar);

        try
        {
            this.setSupportActionBar(toolBar);
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }

        try
        {
            // The title size is applied to the toolbar's first child, cast to TextView. If that
            // child is another kind of view, the cast fails and only the report runs.
            TextView title = (TextView)toolBar.getChildAt(0);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }

        // The back arrow set up here comes back as android.R.id.home in onOptionsItemSelected,
        // which routes it to onBackPressed.
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        Utility.styleToolbar(this, toolBar);

        this.adView = app.analytics.AdBannerHelper.initBannerAd(this);

        // configs.get(0) needs at least one Settings2 row. Its currencySymbol is used by both
        // builders.
        this.repository = TaskNotesDatabase.getInstance();
        Settings2 settingsEntity = this.repository.new Settings2();
        ArrayList<Settings2> configs = settingsEntity.loadAll();
        this.summaryConfig = configs.get(0);

        // One long-date format is shared by both text views and both date listeners, so the
        // initial text and any picked dates look the same.
        final SimpleDateFormat sdf = Utility.createLongDateFormat();

        final MaterialButton buttonReturn = this.findViewById(R.id.ButtonReturn);
        final MaterialButton buttonCsv = this.findViewById(R.id.ButtonCsv);
        this.startDateSwitch = this.findViewById(R.id.SwitchStartDate);
        this.endDateSwitch = this.findViewById(R.id.SwitchEndDate);
        this.includeEmptyItemsSwitch = this.findViewById(R.id.SwitchIncludeEmptyItems);

        Date mStartDate = new Date();
        // Both ends of the range start at today, so with either switch on, the first search covers
        // only the current day.
        Calendar mcurrentDate = Calendar.getInstance();

        this.startYear = mcurrentDate.get(Calendar.YEAR);
        this.startMonth = mcurrentDate.get(Calendar.MONTH);
        this.startDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        this.endYear = mcurrentDate.get(Calendar.YEAR);
        this.endMonth = mcurrentDate.get(Calendar.MONTH);
        this.endDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        final TextView textFromDate = this.findViewById(R.id.TextFromDate);
        final TextView textToDate = this.findViewById(R.id.TextToDate);

        try
        {
            // If the drawable cannot be applied, Utility.applyGradientBackground styles both
            // fields instead.
            textFromDate.setBackgroundResource(R.drawable.edittext_gradient);
            textToDate.setBackgroundResource(R.drawable.edittext_gradient);
        }
        catch (Exception ex)
        {
            Utility.applyGradientBackground(textFromDate);
            Utility.applyGradientBackground(textToDate);
        }

        // Each listener holds this activity, its own text view and the shared format, so a pick
        // updates both the date fields and the visible text.
        textFromDate.setOnClickListener(new FirstDateClickListener(this, textFromDate, sdf));
        textToDate.setOnClickListener(new SecondDateClickListener(this, textToDate, sdf));

        textFromDate.setText(sdf.format(mStartDate));
        textToDate.setText(sdf.format(mStartDate));

        // Return builds the text summary and closes the screen with it. CSV starts the three-step
        // export.
        buttonReturn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShoppingSummaryActivity.this.returnSummaryText();
            }
        });

        buttonCsv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShoppingSummaryActivity.this.exportCsv();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            // Destroys the banner if one was created. Any exception here is ignored.
            if (this.adView != null)
            {
                this.adView.destroy();
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // This handles the toolbar's back arrow with the same result and animation as the system
        // back action.
        if (id == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu items are inflated here.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            // Code 30 matches the permission check in exportCsv. A grant runs the export again,
            // which checks permission once more and then opens the picker. A denial shows a toast.
            // Other codes go to the superclass, and any exception is ignored.
            if (requestCode == 30)
            {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.exportCsv();
                else
                    Toast.makeText(this, this.getString(R.string.PermissionDenied), Toast.LENGTH_LONG).show();
            }
            else
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records a screen view each time the screen comes to the front.
        app.analytics.AnalyticsLogger.logScreenView("ShoppingSummary", "ShoppingSummary");
    }
    //endregion

    //region Methods
    private void returnSummaryText()
    {
        try
        {
            // The selection matches buildCsvText: rating 1, missing timestamps filled in and
            // saved, then the inclusive createdOn and modifiedOn range tests chosen by the two
            // switches.
            boolean includeEmptyItems = this.includeEmptyItemsSwitch.isChecked();
            boolean useStartDate = this.startDateSwitch.isChecked();
            boolean useEndDate = this.endDateSwitch.isChecked();        
            Date fromDate = Utility.createStartOfDay(this.startYear, this.startMonth, this.startDay);
            Date toDate = Utility.createEndOfDay(this.endYear, this.endMonth, this.endDay);

            String carriageReturn = "\n";
            Note noteEntity = this.repository.new Note();
            ArrayList<Note> sourceNotes = noteEntity.getShoppingList("createdOn", false);
            ArrayList<Note> notes = new ArrayList<Note>();

            for (int i = 0; i < sourceNotes.size(); i++)
            {
                Note note = sourceNotes.get(i);
                int noteRating = note.rating;

                if (noteRating != 1)
                    continue;

                try
                {
                    if (note.createdOn == null && note.modifiedOn == null)
                    {
                        note.modifiedOn = note.createdOn = new Date();
                        note.updateRow();
                    }
                    else if (note.createdOn == null)
                    {
                        note.createdOn = note.modifiedOn;
                        note.updateRow();
                    }
                }
                catch (Exception e)
                {
                    Utility.handleException(e);
                }

                boolean addToList = false;

                if (useStartDate == true)
                {
                    if (note.createdOn.equals(fromDate) || note.createdOn.after(fromDate))                
                    {
                        if (note.createdOn.equals(toDate) || note.createdOn.before(toDate))
                            addToList = true;
                    }
                }

                if (useEndDate == true)
                {         
                    if (note.modifiedOn.equals(fromDate) || note.modifiedOn.after(fromDate))                
                    {
                        if (note.modifiedOn.equals(toDate) || note.modifiedOn.before(toDate))
                            addToList = true;
                    }      
                }

                if (addToList)
                    notes.add(note);
            }

            // When nothing matches, a toast is shown and the screen stays open, because no result
            // is set.
            if (notes.size() == 0)
            {
                Toast.makeText(this, this.getString(R.string.NoShoppingListsFound), Toast.LENGTH_LONG).show();
                return;
            }

            // Unlike the CSV, amounts here are also split into completed and incomplete sums, both
            // per note and overall.
            StringBuilder sb = new StringBuilder();
            int totalItemCount = 0;
            int totalCompletedItemCount = 0;
            int totalIncompleteItemCount = 0;
            double totalAmount = 0;
            double totalCompletedAmount = 0;
            double totalIncompleteAmount = 0;

            for (Object objNote : notes)
            {
                double amount = 0;
                StringBuilder sb2 = new StringBuilder();
                Note note = (Note)objNote;

                // Each note block shows the timestamps joined with a dash, then the title between
                // dashed rules when there is one, then one line per item.
                sb2.append(this.getString(R.string.CreatedOn) + "-" + Utility.formatDate(note.createdOn, this) + carriageReturn);
                sb2.append(this.getString(R.string.ModifiedOn) + "-" + Utility.formatDate(note.modifiedOn, this) + carriageReturn);

                if (note.title != null && note.title.trim().length() > 0)
                {
                    sb2.append("------------------------------------" + carriageReturn);           
                    sb2.append(note.title + carriageReturn );
                }

                sb2.append("------------------------------------" + carriageReturn);           

                try
                {
                    List<String> items = Arrays.asList(note.content.trim().split("\\r?\\n"));
                    ArrayList<String> alItems = new ArrayList<String>(items);
                    ArrayList<CheckableItem> checkableItems = new ArrayList<CheckableItem>();
                    int completedItemCount = 0;
                    int incompleteItemCount = 0;            
                    double completedAmount = 0;
                    double incompleteAmount = 0;

                    for (String item : alItems)
                    {
                        String temp = "";
                        String note2 = "";
                        String amount2 = "";

                        if (item.trim().equals(""))
                            continue;

                        if (item.startsWith("\u2713"))
                        {
                            completedItemCount++;
                            temp = item.substring(1);

                            if (temp.contains("~"))
                            {
                                String[] split = temp.split("~");
                                if (split.length > 0)
                                    temp = split[0];
                                if (split.length > 1)
                                    note2 = split[1];
                                if (split.length > 2)
                                {
                                    amount2 = split[2];

                                    // For notes that multiply unit and cost the amount is read by
                                    // Utility.parseAmount, which also receives the note text;
                                    // otherwise plain Double.parseDouble is used.
                                    if (note.pinnedOrder == 1)
                                    {
                                        try
                                        {
                                            // completedAmount and amount are each updated in their
                                            // own try. Both get the same value when parsing
                                            // succeeds, and neither changes when it throws.
                                            completedAmount += Utility.parseAmount(amount2, note2);
                                        }
                                        catch (Exception e)
                                        {
                                            Utility.handleException(e);
                                        }

                                        try
                                        {
                                            amount += Utility.parseAmount(amount2, note2);
                                        }
                                        catch (Exception e)
                                        {
                                            Utility.handleException(e);
                                        }
                                    }
                                    else
                                    {
                                        try
                                        {
                                            completedAmount += Double.parseDouble(amount2);
                                        }
                                        catch (Exception e)
                                        {
                                            Utility.handleException(e);
                                        }

                                        try
                                        {
                                            amount += Double.parseDouble(amount2);
                                        }
                                        catch (Exception e)
                                        {
                                            Utility.handleException(e);
                                        }
                                    }
                                }
                            }

                            String temp2 = temp.trim();
                            SpannableStringBuilder itemText = new SpannableStringBuilder(temp2);
                            SpannableStringBuilder noteText = new SpannableStringBuilder(note2);
                            SpannableStringBuilder amountText = new SpannableStringBuilder(amount2);
                            checkableItems.add(new CheckableItem(itemText, true, noteText, amountText));

                            // A completed line reads as the mark, name, note, currency symbol and
                            // amount, for example ✓ Milk  2 l  $ 3.50. Items without an amount
                            // appear only when includeEmptyItems is on, and they carry no symbol.
                            if (amount2 != null && amount2.trim().length() > 0)
                                sb2.append("\u2713 " + temp.trim() + "  " + note2 + "  " + this.summaryConfig.currencySymbol + " " + amount2 + carriageReturn);
                            else if (includeEmptyItems)
                                sb2.append("\u2713 " + temp.trim() + "  " + note2 + carriageReturn);
                        }
                        else
                        {
                            // Incomplete items follow the same split and amount rules. Their lines
                            // start with two spaces instead of the mark, and their amounts go to
                            // incompleteAmount.
                            incompleteItemCount++;
                            temp = item;

                            if (item.contains("~"))
                            {
                                String[] split = item.split("~");
                                if (split.length > 0)
                                    temp = split[0];
                                if (split.length > 1)
                                    note2 = split[1];
                                if (split.length > 2)
                                {
                                    amount2 = split[2];

                                    if (note.pinnedOrder == 1)
                                    {
                                        try
                                        {
                                            incompleteAmount += Utility.parseAmount(amount2, note2);
                                        }
                                        catch (NumberFormatException e)
                                        {
                                            Utility.handleException(e);
                                        }

                                        try
                                        {
                                            amount += Utility.parseAmount(amount2, note2);
                                        }
                                        catch (NumberFormatException e)
                                        {
                                            Utility.handleException(e);
                                        }
                                    }
                                    else
                                    {
                                        try
                                        {
                                            incompleteAmount += Double.parseDouble(amount2);
                                        }
                                        catch (NumberFormatException e)
                                        {
                                            Utility.handleException(e);
                                        }

                                        try
                                        {
                                            amount += Double.parseDouble(amount2);
                                        }
                                        catch (NumberFormatException e)
                                        {
                                            Utility.handleException(e);
                                        }
                                    }
                                }
                            }

                            String temp2 = temp.trim();
                            SpannableStringBuilder itemText = new SpannableStringBuilder(temp2);
                            SpannableStringBuilder noteText = new SpannableStringBuilder(note2);
                            SpannableStringBuilder amountText = new SpannableStringBuilder(amount2);
                            checkableItems.add(new CheckableItem(itemText, false, noteText, amountText));

                            if (amount2 != null && amount2.trim().length() > 0)
                                sb2.append("  " + temp.trim() + "  " + note2 + "  " + this.summaryConfig.currencySymbol + " " + amount2 + carriageReturn);
                            else if (includeEmptyItems)
                                sb2.append("  " + temp.trim() + "  " + note2 + carriageReturn);                            
                        }
                    }

                    totalAmount += amount;
                    totalCompletedAmount += completedAmount;
                    totalIncompleteAmount += incompleteAmount;                    
                    totalItemCount += checkableItems.size();
                    totalCompletedItemCount += completedItemCount;
                    totalIncompleteItemCount += incompleteItemCount;

                    try
                    {
                        sb2.append("----------------------------------------------------" + carriageReturn);
                        // The footer gives the completed count and sum, then the not-completed
                        // count and sum, then Total with the count, Utility.typeFile's text and
                        // the note amount. Amounts print through Double.toString, for example 12.0
                        // for 12.
                        sb2.append(String.format("%d %s, %s %s" + carriageReturn, completedItemCount, this.getString(R.string.Completed), this.summaryConfig.currencySymbol, Double.toString(completedAmount)));
                        sb2.append(String.format("%d %s, %s %s" + carriageReturn, incompleteItemCount, this.getString(R.string.notCompleted), this.summaryConfig.currencySymbol, Double.toString(incompleteAmount)));
                        sb2.append(String.format("%s %d %s, %s %s" + carriageReturn, this.getString(R.string.Total), checkableItems.size(), Utility.typeFile(checkableItems.size(), this), this.summaryConfig.currencySymbol, Double.toString(amount)));
                        sb2.append("----------------------------------------------------" + carriageReturn + carriageReturn);                    
                    }
                    catch (Exception e)
                    {
                        Utility.handleException(e);
                    }
                }
                catch (Exception e)
                {
                    Utility.handleException(e);
                }

                // The same keep-or-drop rule as in the CSV applies, after the totals have already
                // been updated.
                if (includeEmptyItems == false)
                {
                    if (amount > 0)
                    {
                        sb.append(sb2.toString());
                    }
                }
                else
                    sb.append(sb2.toString());
            }

            try
            {
                // The overall section repeats the footer layout using the grand totals, under the
                // BySummary heading.
                sb.append("----------------------------------------------------" + carriageReturn);
                sb.append(String.format("%s" + carriageReturn, this.getString(R.string.BySummary)));
                sb.append(String.format(carriageReturn + "%d %s, %s %s" + carriageReturn, totalCompletedItemCount, this.getString(R.string.Completed), this.summaryConfig.currencySymbol, Double.toString(totalCompletedAmount)));
                sb.append(String.format("%d %s, %s %s" + carriageReturn, totalIncompleteItemCount, this.getString(R.string.notCompleted), this.summaryConfig.currencySymbol, Double.toString(totalIncompleteAmount)));
                sb.append(String.format("%s %d %s, %s %s" + carriageReturn, this.getString(R.string.Total), totalItemCount, Utility.typeFile(totalItemCount, this), summaryConfig.currencySymbol, Double.toString(totalAmount)));
            }
            catch (Exception e)
            {
                Utility.handleException(e);
            }

            Intent intent = new Intent();
            // The finished text is passed back through the static Utility.selectedFolder. The
            // intent extra itself carries an empty string.
            Utility.selectedFolder = sb.toString();
            intent.putExtra("shoppingListSummaryText", "");
            ShoppingSummaryActivity.this.setResult(RESULT_OK, intent);
            ShoppingSummaryActivity.this.finish();
        }
        catch (Exception e)
        {
            Utility.handleException(e);
        }
    }
    //endregion    

    //region helper methods
    public static void startActivityForResultSafely(ComponentActivity activity, Intent intent, int requestCode)
    {
        // Logs a fixed message, does nothing for a null intent, and otherwise starts the activity
        // for the given request code.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
            return;
        activity.startActivityForResult(intent, requestCode);
    }
    //endregion
}
