/*
 * Lists speech auto-replace rules in a RecyclerView and lets the user edit or delete each one in a
 * dialog. bindItem fills a row from the record at its position and attaches a click handler. The
 * holder sends taps on its four views either to that handler, which opens showEditDialog, or, for
 * users who are not pro, to the Callback. Saving writes the dialog fields back into the record in
 * items, persists it with saveLocal and refreshes that row. The delete icon hands the adapter,
 * position and dialog to DeleteClickListener, whose confirm step removes the entry from items
 * directly.
 */
package com.norvezo.tasknotes;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

import app.analytics.AdBannerHelper;
import app.analytics.AnalyticsLogger;
import dialog.TaskDialog;

public class AutoReplaceAdapter extends RecyclerView.Adapter {
    final Activity activity;
    /**
     * Holds SpeechTemplateRecord objects, cast on every read. It is public so the delete listeners
     * can remove entries, and it may be null, which getItemCount reports as zero rows.
     */
    public ArrayList items;
    /**
     * Given to every holder, which calls onComplete on it instead of opening the editor when the
     * user is not pro.
     */
    public Callback actionListener;
    /**
     * Used after a save to scroll the layout manager back to the edited row.
     */
    private RecyclerView recyclerView;

    public AutoReplaceAdapter(Activity activity, ArrayList arrayList, Callback actionListener, RecyclerView recyclerView) {
        this.activity = activity;
        this.items = arrayList;
        this.actionListener = actionListener;
        this.recyclerView = recyclerView;
    }

    /**
     * The dialog is filled from template, but Save reads and updates items.get(position). So
     * position must still point at the same record when Save is tapped.
     */
    private void showEditDialog(TaskNotesDatabase.SpeechTemplateRecord template, final int position, final RecyclerView recyclerView) {
        AnalyticsLogger.logEvent("edit_speech_auto_replace_template");
        final TaskDialog dialog = new TaskDialog(activity);
        dialog.getWindow().setSoftInputMode(4);
        try {
            dialog.setContentView(R.layout.dialog_speech_detect_auto_replace);
        } catch (Exception ignored) {
        }
        try {
            // A ColorDrawable of colour 0 is fully transparent, so the window shows only the
            // layout's own background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } catch (Exception ignored) {
        }

        AdBannerHelper.initDialogAd(dialog, activity);
        final EditText speechEdit = (EditText) dialog.findViewById(R.id.fullCommand);
        final EditText replaceEdit = (EditText) dialog.findViewById(R.id.apiParameter);
        final SwitchMaterial enabledSwitch = (SwitchMaterial) dialog.findViewById(R.id.onOffSwitch);
        final Spinner modeSpinner = (Spinner) dialog.findViewById(R.id.spinner);
        ImageView deleteIcon = (ImageView) dialog.findViewById(R.id.delete_icon);
        try {
            modeSpinner.setBackgroundResource(R.drawable.spinner_dropdown_background);
        } catch (Exception ignored) {
        }

        // Entries come from Utility.lookupList. The selection below finds the mode strings by
        // their text in that list.
        modeSpinner.setAdapter(new ArrayAdapter(activity, R.layout.simple_text_item, Utility.lookupList(modeSpinner.getContext())));

        // enabled 1 means the rule is on, as getEnabled and the list rows read it. Saving writes
        // the same mapping back.
        if (template.enabled == 1) {
            enabledSwitch.setChecked(true);
        }
        speechEdit.setText(template.detectSpeech);
        replaceEdit.setText(template.replaceWith);
        ArrayAdapter modeAdapter = (ArrayAdapter) modeSpinner.getAdapter();

        if (template.detectAtEnd == 1) {
            modeSpinner.setSelection(modeAdapter.getPosition(activity.getString(R.string.detection_mode_3)));
        } else {
            modeSpinner.setSelection(modeAdapter.getPosition(activity.getString(R.string.detection_mode_2)));
        }

        // For built-in rules the replacement field is locked and greyed out, and delete is hidden.
        // The phrase and the switch can still change. Save still writes the locked field's text,
        // which stays as loaded.
        if (template.appDefault == 1) {
            replaceEdit.setEnabled(false);
            replaceEdit.setBackgroundColor(Color.rgb(200, 200, 200));
            replaceEdit.setTextColor(Color.RED);
            deleteIcon.setVisibility(View.INVISIBLE);
        }

        MaterialButton saveButton = (MaterialButton) dialog.findViewById(R.id.submitNoteButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A blank or all-space phrase shows a toast and leaves the dialog open. Otherwise
                // the untrimmed text is stored, so "  hello " keeps its spaces.
                if (speechEdit.getText().toString().trim().length() > 0) {
                    TaskNotesDatabase.SpeechTemplateRecord template2 = (TaskNotesDatabase.SpeechTemplateRecord) items.get(position);
                    template2.detectSpeech = speechEdit.getText().toString();
                    template2.replaceWith = replaceEdit.getText().toString();
                    // Switch checked stores 1, unchecked stores 0, matching how the dialog was
                    // filled.
                    template2.enabled = enabledSwitch.isChecked() ? 1 : 0;
                    // Spinner position 0 sets detectAtEnd, and any other position sets
                    // detectAnywhere. After a save exactly one of the two flags is 1.
                    if (modeSpinner.getSelectedItemPosition() == 0) {
                        template2.detectAtEnd = 1;
                        template2.detectAnywhere = 0;
                    } else {
                        template2.detectAtEnd = 0;
                        template2.detectAnywhere = 1;
                    }
                    // The record is persisted before the row is refreshed. notifyItemChanged
                    // rebinds the row, so its status text picks up the new flags, and the scroll
                    // keeps it in view.
                    template2.saveLocal();
                    items.set(position, template2);
                    notifyItemChanged(position);
                    recyclerView.getLayoutManager().scrollToPosition(position);
                    dialog.dismiss();
                    return;
                }
                Toast.makeText(activity, activity.getString(R.string.alert_api_parameter), Toast.LENGTH_SHORT).show();
            }
        });

        // Gets this adapter, the position and this dialog, so a confirmed delete can drop the row
        // and close the editor.
        deleteIcon.setOnClickListener(new DeleteClickListener(this, position, dialog));
        ((ImageView) dialog.findViewById(R.id.cancel_icon)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        speechEdit.requestFocus();
        dialog.show();
    }

    /**
     * A null list counts as empty instead of failing.
     */
    public int getItemCount() {
        ArrayList arrayList = this.items;
        if (arrayList == null) {
            return 0;
        }
        return arrayList.size();
    }

    public TemplateViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new TemplateViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.list_item_auto_replace, viewGroup, false), this.actionListener);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((TemplateViewHolder) viewHolder, i);
    }

    /**
     * Any exception while binding, such as a bad index or a non-record entry, is passed to
     * Utility.handleException and the row is left as it was.
     */
    public void bindItem(TemplateViewHolder TemplateViewHolder, final int i) {
        try {
            final TaskNotesDatabase.SpeechTemplateRecord template = (TaskNotesDatabase.SpeechTemplateRecord) this.items.get(i);
            if (template != null) {
                TemplateViewHolder.container.setTag(Integer.valueOf(i));
                TemplateViewHolder.titleView.setText(template.detectSpeech);
                TemplateViewHolder.bodyView.setText(template.replaceWith);
                // Cleared first so that an enabled rule with neither flag set shows no status
                // rather than text left from an earlier bind.
                TemplateViewHolder.statusView.setText("");
                // A mode label appears only when templates are on, the user is pro and the rule is
                // enabled; otherwise the row reads "disabled" whatever its flags. detectAnywhere
                // is checked first, so a rule with both flags at 1 shows detection_mode_2.
                if (!(Utility.currentSettings.useSpeechTemplates == 0 || !Utility.isProUser()) && template.enabled != 0) {
                    if (template.detectAnywhere == 1) {
                        TemplateViewHolder.statusView.setText(this.activity.getString(R.string.detection_mode_2));
                    } else if (template.detectAtEnd == 1) {
                        TemplateViewHolder.statusView.setText(this.activity.getString(R.string.detection_mode_3));
                    }
                } else {
                    TemplateViewHolder.statusView.setText(this.activity.getString(R.string.disabled));
                }
                // The icon is set both ways here because the holder constructor only ever switches
                // it to the white variant.
                if (Utility.currentSettings.useSpeechTemplates == 0 || !Utility.isProUser()) {
                    TemplateViewHolder.iconView.setImageResource(R.drawable.notification_avatar_white);
                } else {
                    TemplateViewHolder.iconView.setImageResource(R.drawable.notification_avatar);
                }
                // A new listener is attached on each bind. It uses the position the holder passes
                // at click time (its layout position), not the i captured here.
                TemplateViewHolder.setItemClickListener(new ItemClickListener() {
                    public void onItemClick(View view, int i) {
                        try {
                            showEditDialog((TaskNotesDatabase.SpeechTemplateRecord) items.get(i), i, recyclerView);
                        } catch (Exception e) {
                            Utility.handleException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * The id is simply the position, so an id changes when rows above are removed.
     */
    public long getItemId(int i) {
        return (long) i;
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    public int getItemViewType(int i) {
        return i;
    }

    /**
     * Keeps the row views and the click listener set by bindItem; actionListener is the Callback
     * given to the adapter.
     */
    static class TemplateViewHolder extends RecyclerView.ViewHolder {
        Callback actionListener;
        LinearLayout container;
        ItemClickListener itemClickListener;
        TextView titleView;
        TextView bodyView;
        TextView statusView;
        ImageView iconView;

        public TemplateViewHolder(View view, Callback actionListener2) {
            super(view);
            this.actionListener = actionListener2;
            this.container = (LinearLayout) view.findViewById(R.id.container);
            this.titleView = (TextView) view.findViewById(R.id.delegatedByUser);
            this.bodyView = (TextView) view.findViewById(R.id.botName);
            this.statusView = (TextView) view.findViewById(R.id.delegationReason);
            this.iconView = (ImageView) view.findViewById(R.id.icon);
            if (Utility.currentSettings.useSpeechTemplates == 0 || !Utility.isProUser()) {
                this.iconView.setImageResource(R.drawable.notification_avatar_white);
            }
            // The same routing is repeated for the body, status and icon views: pro users get the
            // editor for the holder's current layout position, others trigger the Callback.
            this.titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (Utility.isProUser()) {
                        if (TemplateViewHolder.this.itemClickListener != null) {
                            TemplateViewHolder.this.itemClickListener.onItemClick(view, TemplateViewHolder.this.getLayoutPosition());
                        }
                    } else if (actionListener2 != null) {
                        actionListener2.onComplete();
                    }
                }
            });
            this.bodyView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (Utility.isProUser()) {
                        if (TemplateViewHolder.this.itemClickListener != null) {
                            TemplateViewHolder.this.itemClickListener.onItemClick(view, TemplateViewHolder.this.getLayoutPosition());
                        }
                    } else if (actionListener2 != null) {
                        actionListener2.onComplete();
                    }
                }
            });
            this.statusView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (Utility.isProUser()) {
                        if (TemplateViewHolder.this.itemClickListener != null) {
                            TemplateViewHolder.this.itemClickListener.onItemClick(view, TemplateViewHolder.this.getLayoutPosition());
                        }
                    } else if (actionListener2 != null) {
                        actionListener2.onComplete();
                    }
                }
            });
            this.iconView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (Utility.isProUser()) {
                        if (TemplateViewHolder.this.itemClickListener != null) {
                            TemplateViewHolder.this.itemClickListener.onItemClick(view, TemplateViewHolder.this.getLayoutPosition());
                        }
                    } else if (actionListener2 != null) {
                        actionListener2.onComplete();
                    }
                }
            });
        }

        public void setItemClickListener(ItemClickListener itemClickListener2) {
            this.itemClickListener = itemClickListener2;
        }
    }

}
