package com.norvezo.tasknotes;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import com.applovin.mediation.MaxAdListener;
import com.google.android.material.navigation.NavigationView;

/**
 * This is the main task-notes screen, acting as the listener for navigation, note changes, list
 * clicks, text-to-speech start-up, item actions, checkboxes and ads.
 */
public class TaskNotesActivity extends LocalizationAppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, OnNoteChangeListener,
        RecyclerClickListener, TextToSpeech.OnInitListener, ItemActionListener, CheckBoxListener, MaxAdListener {

    private boolean pendingFlag = false;

    /**
     * Every start method follows the same order: reset state, collapse the FAB menu, build the
     * extras, launch NoteEditor, then log an analytics event. Keep new variants in this order.
     */
    private void startNewCheckedList(TaskNotesDatabase.GroupRow groupRow) {
        try {
            resetState();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0); // 0 to indicate new note
            // When there is no group, the editor gets only the id of 0 and no group extras. When
            // there is a group, its id and uid always travel together.
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // The key alone marks the editor mode here; its value is left empty.
            args.putString("NewCheckedList", "");
            Intent newCheckedList = new Intent(TaskNotesActivity.this, NoteEditor.class);
            newCheckedList.putExtras(args);
            safeStartActivityForResult(this, newCheckedList, Utility.defaultPriority);

            // This is logged after the launch, so if the launch throws, the event is skipped.
            AnalyticsHelper.Analytics.logEvent("new_checked_list");
        } catch (Exception e) {
            // Any failure goes to the shared handler instead of reaching the caller.
            Utility.handleException(e);
        }
    }

    private void startNewShoppingList(TaskNotesDatabase.GroupRow groupRow) {

        try {
            resetState();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0); // 0 to indicate new note
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            args.putString("NewShoppingList", "");
            Intent newShoppingList = new Intent(TaskNotesActivity.this, NoteEditor.class);
            newShoppingList.putExtras(args);
            safeStartActivityForResult(this, newShoppingList, Utility.defaultPriority);

            AnalyticsHelper.Analytics.logEvent("new_shopping_list");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startNewNote(TaskNotesDatabase.GroupRow groupRow) {

        try {
            resetState();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            Intent newNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newNote.putExtras(args);
            safeStartActivityForResult(this, newNote, Utility.defaultPriority);
            // overridePendingTransition applies only to the activity start just before it, so it
            // must stay directly after the launch; only plain new notes get this transition.
            overridePendingTransition(2130771984, 2130771985);

            AnalyticsHelper.Analytics.logEvent("new_note");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startVoiceNote(TaskNotesDatabase.GroupRow groupRow) {

        try {
            resetState();
            collapseFabMenu();

            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // The key selects dictation mode for the new note, and the value stays empty.
            args.putString("StartVoiceDictation", "");
            Intent newVoiceNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newVoiceNote.putExtras(args);
            safeStartActivityForResult(this, newVoiceNote, Utility.defaultPriority);

            AnalyticsHelper.Analytics.logEvent("new_voice_note");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startVoiceCheckedList(TaskNotesDatabase.GroupRow groupRow) {
        try {
            resetState();
            collapseFabMenu();

            //Start VoiceNote Tab with dictation
            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // This is the dictation variant for a checked list, keyed apart from plain dictation.
            args.putString("StartVoiceDictationCheckedList", "");
            Intent newVoiceNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newVoiceNote.putExtras(args);
            safeStartActivityForResult(this, newVoiceNote, Utility.defaultPriority);
            AnalyticsHelper.Analytics.logEvent("new_voice_checked_list");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    private void startVoiceShoppingList(TaskNotesDatabase.GroupRow groupRow) {
        try {
            resetState();
            collapseFabMenu();

            //Start VoiceNote Tab with dictation
            Bundle args = new Bundle();
            args.putInt("id", 0);
            if(groupRow != null){
                args.putInt("group_id",groupRow.id);
                args.putString("group_uid",groupRow.uid);
            }
            // This is the dictation variant for a shopping list, keyed apart from plain dictation.
            args.putString("StartVoiceDictationShoppingList", "");
            Intent newVoiceNote = new Intent(TaskNotesActivity.this,
                    NoteEditor.class);
            newVoiceNote.putExtras(args);
            safeStartActivityForResult(this, newVoiceNote, Utility.defaultPriority);
            AnalyticsHelper.Analytics.logEvent("new_voice_shopping_list");
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }
    
}
