/*
 * Lists all tags in a RecyclerView and lets the user add new ones. The screen opens in one of
 * three modes set in onCreate from the intent extras: picking tags for a note (extra
 * "select_tags_for_note" holding a note id), picking tags for a filter (extra
 * "select_tags_for_filter" holding a list of tag uids), or plain management. loadTags builds a
 * fresh TagsAdapter from all tags, the current selection, per-tag note counts and the note uid,
 * and it is rerun after the add dialog creates a tag. Leaving through back, cancel or home always
 * goes through onBackPressed, which returns RESULT_OK with a "tags_updated" flag and, in filter
 * mode, the selected uids.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.material.button.MaterialButton;

import dialog.TaskDialog;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;

import java.util.Objects;

import app.tasknotes.rx.RepoActions;

import java.util.ArrayList;
import java.util.HashMap;

public class TagsActivity extends LocalizationAppCompatActivity {
    /**
     * Database singleton assigned in onCreate; loadTags, canAddTag and the add dialog all
     * dereference it, so it must be set before any of them run.
     */
    TaskNotesDatabase tagStore;
    TaskNotesDatabase.Settings2 settings;
    Toolbar toolbar;
    private RecyclerView recyclerView;
    MaterialButton cancelButton;

    MaterialButton addTagButton;
    /**
     * True only when the note extra is present; it is passed to the adapter.
     */
    boolean selectForNote = false;
    /**
     * Set from the filter extra or by selectTagForFilter; it controls whether onBackPressed
     * returns the selected uids.
     */
    private boolean selectForFilter = false;
    /**
     * Uids of the tags shown as selected. In note mode it is replaced by the note's current tags,
     * and in filter mode by the incoming list when that list is non-null. The same list object is
     * handed to each adapter.
     */
    private ArrayList selectedTagUids = new ArrayList();
    /**
     * The note's groupUid in note mode and null otherwise; note-tag links are looked up by this
     * value.
     */
    String noteUid = null;
    /**
     * Set by the adapter's change listener when a tag is removed or changed, and reported back as
     * "tags_updated".
     */
    boolean tagsUpdated = false;
    /**
     * Banner created in onCreate and destroyed in onDestroy.
     */
    private MaxAdView adView;

    /**
     * Builds and shows the dialog that creates a tag. When canAddTag refuses, non-pro users are
     * shown the pro upgrade with the direct_purchase type and no dialog opens. The text and
     * background colors chosen in the dialog live only in the two picker ImageViews' tags until OK
     * is pressed.
     */
    private void showAddTagDialog(AppCompatActivity activity) {
        try {
            if (!canAddTag()) {
                if (!Utility.isProUser()) {
                    Utility.showProUpgrade(TagsActivity.this, Utility.pro_upgrade_type.direct_purchase);
                }
                return;
            }

            AnalyticsLogger.logEvent("add_tag");
            TaskDialog addTagsDialog = new TaskDialog(activity);
            // Makes the keyboard open together with the dialog, because the name field takes focus
            // before show.
            addTagsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            try {
                // Layout inflation and the transparent background are each wrapped separately, so
                // a failure in one still lets the rest of the setup run.
                addTagsDialog.setContentView(2131558551);
            } catch (Exception ex) {
            }
            try {
                addTagsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } catch (Exception ex) {
            }

            AdBannerHelper.initDialogAd(addTagsDialog, activity);
            TextView okButtonText = addTagsDialog.findViewById(R.id.dialog_ok_button_text);
            okButtonText.setText(getString(2131951655));
            EditText tagNameInput = addTagsDialog.findViewById(R.id.tag_name);
            ImageView textColorImageView = addTagsDialog.findViewById(R.id.text_color_picker);
            ImageView tagColorImageView = addTagsDialog.findViewById(R.id.back_color_picker);
            ImageView actionSeperator = addTagsDialog.findViewById(R.id.action_separator);
            actionSeperator.setVisibility(View.INVISIBLE);
            tagNameInput.setClipToOutline(true);
            // Defaults are black text on a white tag. Each picker keeps its current color as an
            // Integer in its view tag, which the OK handler casts back to int, so these tags must
            // always hold an int.
            textColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, Color.BLACK));
            textColorImageView.setTag(Color.BLACK);
            tagColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, Color.WHITE));
            tagColorImageView.setTag(Color.WHITE);
            tagNameInput.setTextColor(Color.BLACK);
            Utility.setBackgroundTint(tagNameInput, Color.WHITE);
            textColorImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.showColorPicker(activity, (int) textColorImageView.getTag(), new NoteActionListener() {


                        // When a pick starts, the text color preview resets to the black default
                        // before the picker reports a color.
                        @Override
                        public void onSelectionStarted() {
                            textColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, Color.BLACK));
                            textColorImageView.setTag(Color.BLACK);
                            tagNameInput.setTextColor(Color.BLACK);
                        }

                        @Override
                        public void onItemSelected(int color) {

                            textColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, color));
                            textColorImageView.setTag(color);
                            tagNameInput.setTextColor(color);
                        }

                        @Override
                        public void onSelectionEnded() {
                        }

                        // A moved selection updates the preview live, exactly like a final
                        // selection.
                        @Override
                        public void onItemMoved(int color, int action) {
                            textColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, color));
                            textColorImageView.setTag(color);
                            tagNameInput.setTextColor(color);
                        }
                    });

                }
            });
            tagColorImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.showColorPicker(activity, (int) tagColorImageView.getTag(), new NoteActionListener() {


                        // When a pick starts, the background preview resets to the white default.
                        @Override
                        public void onSelectionStarted() {
                            tagColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, Color.WHITE));
                            tagColorImageView.setTag(Color.WHITE);
                            Utility.setBackgroundTint(tagNameInput, Color.WHITE);
                        }

                        @Override
                        public void onItemSelected(int color) {
                            tagColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, color));
                            tagColorImageView.setTag(color);
                            Utility.setBackgroundTint(tagNameInput, color);
                        }

                        @Override
                        public void onSelectionEnded() {

                        }

                        @Override
                        public void onItemMoved(int color, int action) {
                            tagColorImageView.setImageBitmap(Utility.createColorBitmap(30, 30, color));
                            tagColorImageView.setTag(color);
                            Utility.setBackgroundTint(tagNameInput, color);
                        }
                    });

                }
            });
            MaterialButton actionButton = addTagsDialog.findViewById(R.id.dialog_ok_button);
            actionButton.setText(getString(2131951650));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requires at least one non-whitespace character, but the name is stored
                    // untrimmed. For example, "  work " is saved with its spaces, while "   " only
                    // shows the error toast and keeps the dialog open.
                    if (tagNameInput.getText().toString().trim().length() > 0) {
                        Objects.requireNonNull(tagStore);
                        TaskNotesDatabase.TagRecord tag = tagStore.new TagRecord();
                        tag.name = tagNameInput.getText().toString();
                        tag.color = (int) textColorImageView.getTag();
                        tag.backColor = (int) tagColorImageView.getTag();
                        // The new record is saved first, then loadTags rebuilds the adapter so the
                        // tag appears in the list, and only then is the dialog closed.
                        tag.createLocal();
                        loadTags();
                        addTagsDialog.dismiss();
                    } else {
                        Toast.makeText(activity, activity.getString(2131952034), Toast.LENGTH_LONG).show();
                    }
                }
            });

            ImageView actionImageView = addTagsDialog.findViewById(R.id.dialog_cancel_button);

            actionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addTagsDialog.dismiss();
                }
            });

            tagNameInput.requestFocus();
            addTagsDialog.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Pro users may always add a tag. Other users may add one only when no tags exist yet, or when
     * exactly one tag exists and ads are not being shown. For example, a non-pro user with ads
     * shown and one existing tag is refused, and so is a non-pro user without ads who has two
     * tags. A refusal shows a toast and returns false.
     */
    private boolean canAddTag() {
        if (Utility.isProUser()) return true;
        Objects.requireNonNull(tagStore);
        ArrayList<TaskNotesDatabase.TagRecord> tags = tagStore.new TagRecord().getAll();
        if (tags.size() == 0) return true;
        if (tags.size() == 1 && !Utility.showAds()) return true;
        Toast.makeText(this, String.format("%s %s", getString(2131952320), getString(2131952360)), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Gives the note a random groupUid when it has none, because tag links are looked up by
     * groupUid. At the same time it sets syncedUtc from modifiedOn converted to UTC, or to the
     * current UTC time when modifiedOn is null, and saves the row. Notes that already have a
     * groupUid are returned unchanged.
     */
    private TaskNotesDatabase.Note prepareNote(TaskNotesDatabase.Note note) {
        if (note.groupUid == null || note.groupUid.isEmpty()) {
            note.groupUid = Utility.randomUuid();
            if (note.modifiedOn != null) {
                note.syncedUtc = Utility.toUtcDate(note.modifiedOn);
            } else {
                note.syncedUtc = Utility.getUtcNow();
            }
            note.updateRow();
        }
        return note;
    }

    /**
     * Fetches every tag and the note count per tag, then replaces the RecyclerView's adapter with
     * a new TagsAdapter on each call. recyclerView must already be found, which is why onCreate
     * calls this only after findViewById. Any failure is passed to Utility.handleException and the
     * old adapter stays in place.
     */
    private void loadTags() {
        try {
            boolean forNote = selectForNote;
            boolean forFilter = selectForFilter;
            Objects.requireNonNull(tagStore);
            ArrayList tags = tagStore.new TagRecord().getAll();
            ArrayList selectedTags = selectedTagUids;
            Objects.requireNonNull(tagStore);
            HashMap tagCounts = tagStore.new NoteTag().countNotesPerTag();
            String noteUId = noteUid;
            TaskNotesDatabase noteDatabase = tagStore;
            RecyclerView recycler = recyclerView;
            TagChangeListener changeListener = new TagChangeListener() {
                @Override
                public void onTagRemoved() {
                    tagsUpdated = true;
                }

                @Override
                public void onTagChanged() {
                    tagsUpdated = true;
                }
            };
            TagsAdapter adapter = new TagsAdapter(TagsActivity.this, forNote, forFilter, tags, selectedTags, tagCounts, noteUId, noteDatabase, recycler, changeListener);
            recyclerView.setAdapter(adapter);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * Switches to filter mode even if the screen was opened for a note, replaces the selection
     * with just this uid, and leaves at once so that uid is returned to the caller.
     */
    public void selectTagForFilter(String uid) {
        selectForFilter = true;
        selectedTagUids = new ArrayList<>();
        selectedTagUids.add(uid);
        onBackPressed();
    }

    /**
     * The extras are added after setResult and still reach the caller, because the same Intent
     * object is stored as the result. In note mode only the "tags_updated" flag is returned, never
     * the selected uids.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        if (tagsUpdated) intent.putExtra("tags_updated", true);
        if (selectForFilter) intent.putExtra("selected_tag_uids_for_filter", selectedTagUids);
        finish();
        super.onBackPressed();
        overridePendingTransition(2130771980, 2130771981);
    }

    /**
     * The theme is applied before setContentView so the layout inflates with it. The settings come
     * from the first Settings2 row, so at least one row must exist. The note extra wins over the
     * filter extra when both are present. Any exception thrown here is passed to
     * Utility.handleException and skips all remaining setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ThemeHelper.applyTheme(this, true);
            setContentView(2131558451);
            setTitle(getString(2131952500));
            toolbar = findViewById(R.id.toolbar);
            try {
                setSupportActionBar(toolbar);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            try {
                ((TextView) toolbar.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeAsUpIndicator(2131231445);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            Utility.styleToolbar(this, toolbar);
            tagStore = TaskNotesDatabase.getInstance();
            Objects.requireNonNull(tagStore);
            settings = tagStore.new Settings2().loadAll().get(0);
            adView = AdBannerHelper.initBannerAd(this);
            RepoActions.activityOpenAsync();
            Bundle intentExtras = getIntent().getExtras();
            if (intentExtras != null && intentExtras.containsKey("select_tags_for_note")) {
                selectForNote = true;
                int noteId = intentExtras.getInt("select_tags_for_note");
                Objects.requireNonNull(tagStore);
                TaskNotesDatabase.Note note = tagStore.new Note().getById(noteId);
                note = prepareNote(note);
                noteUid = note.groupUid;
                Objects.requireNonNull(tagStore);
                selectedTagUids = tagStore.new NoteTag().getTagUidsByNote(noteUid);
            } else if (intentExtras != null && intentExtras.containsKey("select_tags_for_filter")) {
                selectForFilter = true;
                if (intentExtras.getStringArrayList("select_tags_for_filter") != null)
                    selectedTagUids = intentExtras.getStringArrayList("select_tags_for_filter");
            }
            recyclerView = findViewById(R.id.recycler_view);
            cancelButton = findViewById(R.id.cancel_button);
            addTagButton = findViewById(R.id.add_button);
            LinearLayoutManager layoutManager;
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            try {
                // Removes item animations so that replacing the adapter shows the new list at
                // once.
                recyclerView.setItemAnimator(null);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }
            loadTags();
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            addTagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddTagDialog(TagsActivity.this);
                }
            });
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    /**
     * The banner is destroyed after super.onDestroy, and any error doing so is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The home arrow behaves like back. Every menu item is reported as handled, since the method
     * always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        } catch (Exception ex) {
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume, not only on the first open.
        AnalyticsLogger.logScreenView("Tag", "Tag");
    }
}
