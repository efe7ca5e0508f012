/*
 * Binds note records to list rows in a RecyclerView and keeps a per-position selection array in
 * step with each row's CheckBox. The constructor sizes the selection array and derives a row
 * height from the screen that all instances share. It also starts an asynchronous load whose
 * callback fills the spanned-text cache that bindNote reads for styled bodies. onCreateViewHolder
 * wires the click, long-click, menu and CheckBox listeners once per holder, and onBindViewHolder
 * hands each row to bindNote. bindNote styles the row, may compute and save derived body text on
 * the note, and may attach a nested adapter for sub-items. updateNotes replaces the list, clears
 * the selection and refreshes both caches.
 */
package com.norvezo.tasknotes;

import android.graphics.Color;
import app.tasknotes.rx.TaskRunner;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoteListAdapter11 extends RecyclerView.Adapter {
	private final AppCompatActivity activity;
	/**
	 * Row height in pixels, static and so shared by every adapter instance. The constructor
	 * overwrites the default of 180, and each NoteViewHolder reads it when it is created.
	 */
	static int itemHeight = 180;
	/**
	 * Maps a note id to a SpannableString. It stays null until the asynchronous load delivers;
	 * bindNote then parses styled text itself when the map is null or lacks the id.
	 */
	private HashMap spannedTextCache = null;
	private ArrayList notes;
	private com.bumptech.glide.RequestManager glide;
	/**
	 * Selection flags indexed by adapter position. The array must match the size of notes, so it
	 * is rebuilt with every flag false whenever the list is replaced.
	 */
	boolean[] selected;

	ItemMenuListener iconClickListener;

	/**
	 * Gets row taps through onCheckClicked and long presses through onCheckChanged, each with the
	 * row's CheckBox and binding position.
	 */
	CheckBoxListener itemListener;

	public NoteListAdapter11(AppCompatActivity activity, ArrayList notes, ItemMenuListener kListener , CheckBoxListener listener, com.bumptech.glide.RequestManager glide) {
		this.activity = activity;
		this.glide = glide;
		this.notes = notes;
		this.selected = new boolean[notes.size()];
		java.util.Arrays.fill(selected, false);
		// The result arrives later through the callback, so rows bound before then use the parse
		// fallback in bindNote.
		TaskRunner.loadNotesMapAsync(this.notes, new TaskRunner.MapCallback() {
			@Override
			public void onResult(HashMap result) {
				spannedTextCache = result;
			}
		});
		this.iconClickListener = kListener;
		try {
			android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			int widthPx = dm.widthPixels;
			int heightPx = dm.heightPixels;
			int shortest = Math.min(widthPx, heightPx);
			// Takes the shorter screen side, removes a sixteenth of it and halves the rest. For a
			// 1080 x 2340 screen: 1080 / 16 = 67, (1080 - 67) / 2 = 506 pixels.
			itemHeight = (shortest - (int) (shortest / 16)) / 2;
		} catch (Exception e) {
			// On failure, itemHeight keeps whatever value it already had.
			Utility.handleException(e);
		}
		this.itemListener = listener;
	}

	@Override
	public int getItemCount() {
		if (notes != null) {
			return notes.size();
		}
		else return 0;
	}

	@Override
	public long getItemId(int position) {
		return ((TaskNotesDatabase.Note) notes.get(position)).id.intValue();
	}

	/**
	 * Clears only the flags that are set and notifies only those positions, so rows that were
	 * already unselected are not rebound.
	 */
	public void clearSelection() {
		if (selected != null) {
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					selected[i] = false;
					notifyItemChanged(i);
				}
			}
		}
	}

	public void setSelected(int position, boolean value) {
		// Positions at or past the array length are ignored, and nothing is notified when the flag
		// already holds the value.
		if (selected == null || position >= selected.length) return;
		if (selected[position] != value) {
			selected[position] = value;
			notifyItemChanged(position);
		}
	}

	/**
	 * Applies one note to a holder in a fixed order: background, sub-items, icons, text colors,
	 * font, title, body, reminder text, date and status, then the CheckBox. An exception goes to
	 * Utility.handleException and leaves the rest of that row unapplied.
	 */
	public void bindNote(final NoteViewHolder holder, int position) {
		try {
			TaskNotesDatabase.Note curNote = (TaskNotesDatabase.Note) notes.get(position);
			boolean isChecked = selected[position];

			// A selected row gets a gradient that uses the theme's colorNoteSelect for both
			// colors. Otherwise the background depends on Utility.colorStripMode.
			if (isChecked) {
				GradientDrawable gd = Utility.createGradientDrawable(Utility.resolveThemeColor(activity, R.attr.colorNoteSelect), Utility.resolveThemeColor(activity, R.attr.colorNoteSelect));
				holder.itemRoot.setBackground(gd);

			} else {
				if (!Utility.colorStripMode) {
					// Outside strip mode, the note's deleted value is the gradient's first color,
					// paired with white.
					GradientDrawable gd = Utility.createGradientDrawable(curNote.deleted, Color.WHITE);
					holder.itemRoot.setBackground(gd);

				} else {
					// In strip mode the row gets the flat theme color noteRowBackground, and the
					// color bar set further down shows the note's color.
					int selectedColor = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
					holder.itemRoot.setBackground(null);
					holder.itemRoot.setBackgroundColor(selectedColor);
				}
			}
			try {
				NoteAttachments data;
				// Attachment data is looked up in Utility.cache3 by note id and loaded with
				// loadNoteData on a miss. The loaded result, even a null one, is stored whenever
				// the cache exists.
				if (Utility.cache3 != null && Utility.cache3.containsKey(curNote.id)) {
					data = (NoteAttachments) Utility.cache3.get(curNote.id);
				} else {
					data = Utility.loadNoteData(curNote.id);
					if (Utility.cache3 != null) Utility.cache3.put(curNote.id, data);
				}

				// Only data with a position above zero shows anything: the inline sub-item list
				// when previews are on and folderId is not 1, otherwise just the alarm icon.
				if ((data != null) && (data.position > 0)) {
					// Show sub-item list if inline expansion is enabled, hide it otherwise
					if (Utility.showNotePreview && curNote.folderId != 1) {
						holder.subItemList.setVisibility(View.VISIBLE);
						// Set up sub-item data in the list
						setupSubItems(holder.selectBox, holder.subItemList, data, position, curNote);
						holder.alarmIcon.setVisibility(View.GONE);
					} else {
						holder.subItemList.setVisibility(View.GONE);
						holder.alarmIcon.setVisibility(View.VISIBLE);
					}
				} else {
					holder.alarmIcon.setVisibility(View.GONE);
					holder.subItemList.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// A failure here skips only the sub-item step; the rest of the row is still bound.
				Utility.handleException(e);
			}

			// checkedList takes precedence over rating for the priority icon, and the icon is
			// hidden when neither equals 1.
			if (curNote.checkedList == 1) {
				holder.priorityIcon.setVisibility(View.VISIBLE);
				holder.priorityIcon.setImageResource(R.drawable.ic_list_done_24dp);
			} else if (curNote.rating == 1) {
				holder.priorityIcon.setVisibility(View.VISIBLE);
				holder.priorityIcon.setImageResource(R.drawable.star1_medium);
			} else {
				holder.priorityIcon.setVisibility(View.GONE);
			}

			if (Utility.colorStripMode) {
				holder.colorBar.setBackgroundColor(curNote.deleted);
				holder.colorBar.setVisibility(View.VISIBLE);
			} else {
				holder.colorBar.setVisibility(View.GONE);
			}

			// In strip mode, notes with the default font color get Utility.setErrorTextColor on
			// all three text views. Every other case applies the note's own fontColor.
			if (Utility.colorStripMode && curNote.fontColor.equals(Utility.currentSettings.defaultFontColor)) {
				Utility.setErrorTextColor(holder.titleView);
				Utility.setErrorTextColor(holder.bodyView);
				Utility.setErrorTextColor(holder.dateView);
			} else {
				holder.titleView.setTextColor(curNote.fontColor);
				holder.bodyView.setTextColor(curNote.fontColor);
				holder.dateView.setTextColor(curNote.fontColor);
			}

			// The content layout follows the same three-way background rule as the row root, using
			// the note's deleted value as a plain color.
			if (isChecked) {
				holder.contentLayout.setBackgroundColor(Utility.resolveThemeColor(activity, R.attr.colorNoteSelect));
			} else {
				if (!Utility.colorStripMode) {
					holder.contentLayout.setBackgroundColor(curNote.deleted);
				} else {
					int selectedColor = Utility.resolveThemeColor(activity, R.attr.noteRowBackground);
					holder.contentLayout.setBackgroundColor(selectedColor);
				}
			}

			// When alarmId is 1, the pushpin icon replaces the type icon. Otherwise the type icon
			// shows only while hideNoteIcon is 0.
			if (curNote.alarmId == 1) {
				int resId = Utility.getIconResource(Utility.currentSettings.pushpinType, false);
				holder.starIcon.setImageResource(resId);
				holder.starIcon.setVisibility(View.VISIBLE);
				holder.typeIcon.setVisibility(View.GONE);
			} else {
				holder.starIcon.setVisibility(View.GONE);
				if (Utility.currentSettings.hideNoteIcon.intValue() == 0) {
					holder.typeIcon.setVisibility(View.VISIBLE);
				} else {
					holder.typeIcon.setVisibility(View.GONE);
				}
			}

			Typeface tf = Utility.getTypefaceByName(curNote.font);

			holder.bodyView.setTypeface(tf);
			holder.titleView.setTypeface(tf, Typeface.BOLD);

			// The body text size comes from the note's archived value, in the TextView's default
			// scaled-pixel unit.
			holder.bodyView.setTextSize(curNote.archived.intValue());

			// When fontSize is 1 the flag icon shows and the title is blanked. Otherwise the title
			// is passed through Utility.ellipsize with Utility.pageSize.
			if (curNote.fontSize == 1) {
				holder.flagIcon.setVisibility(View.VISIBLE);
				holder.titleView.setText("");
			} else {
				holder.flagIcon.setVisibility(View.GONE);
				holder.titleView.setText(Utility.ellipsize(curNote.title, Utility.pageSize));
			}

			// color works as a state: -1 means the body text has not been derived yet, 1 means
			// location holds styled text to parse with imagePath, and any other value shows
			// location as plain text.
			if (curNote.color == -1) {
				// With span data in lastEditor, the content is parsed, truncated to thumbnailSize
				// and re-encoded. The spans go to imagePath and the state to color, so later binds
				// take the cheaper branches.
				if (Utility.hasSpanData(curNote.lastEditor)) {
					SpannableString styledText = Utility.parseStyledText(curNote.content, curNote.lastEditor);
					Spannable spannable;
					// For rated notes every "~" becomes two spaces after truncation.
					if (curNote.rating == 1) {
						spannable = Utility.replaceAllInSpannable(Utility.truncateSpannable(styledText, Utility.thumbnailSize), "~", "  ");
					} else {
						spannable = Utility.truncateSpannable(styledText, Utility.thumbnailSize);
					}
					SelectionState result = Utility.encodeSpans(spannable, Utility.thumbnailSize);
					curNote.imagePath = result.title;
					curNote.color = result.getState();
					curNote.hasFormatSpans = 1;
					curNote.location = spannable.toString();
					try {
						// updateRow saves the derived fields. If it fails, the error is reported
						// but the row is still shown from the values already set on the note.
						curNote.updateRow();
						notes.set(position, curNote);
					} catch (Exception e) {
						Utility.handleException(e);
					}
					// The encoded state decides whether the derived text is shown styled or as
					// plain text.
					if (curNote.color == 1) {
						holder.bodyView.setText(Utility.parseStyledText(curNote.location, curNote.imagePath));
					} else {
						holder.bodyView.setText(curNote.location);
					}
				} else {
					String trimmed;
					if (curNote.rating == 1) {
						// Same "~" replacement as the styled path, done on the raw content before
						// ellipsizing; null content stays null.
						trimmed = curNote.content != null ? curNote.content.replace("~", "  ") : null;
						trimmed = Utility.ellipsize(trimmed, Utility.thumbnailSize);
						holder.bodyView.setText(trimmed);
					} else {
						trimmed = Utility.ellipsize(curNote.content, Utility.thumbnailSize);
						holder.bodyView.setText(trimmed);
					}

					// Marks the note as plain, with lastEditor emptied and color 0, so later binds
					// show location directly.
					curNote.hasFormatSpans = 0;
					curNote.lastEditor = "";
					curNote.color = 0;
					curNote.location = trimmed;
					try {
						curNote.updateRow();
						notes.set(position, curNote);
					} catch (Exception e) {
						Utility.handleException(e);
					}
				}
			} else if (curNote.color == 1) {
				// A cache hit reuses the prebuilt span; a miss parses location with imagePath
				// again on each bind.
				if ((spannedTextCache != null) && spannedTextCache.containsKey(curNote.id)) {
					SpannableString spannable = (SpannableString) spannedTextCache.get(curNote.id);
					holder.bodyView.setText(spannable);
				} else {
					holder.bodyView.setText(Utility.parseStyledText(curNote.location, curNote.imagePath));
				}
			} else {
				holder.bodyView.setText(curNote.location);
			}

			TaskNotesDatabase.Reminder reminder = null;
			TextRecord record = null;

			// Any non-zero displayMode queries the database for this note's reminders on every
			// bind. ReminderHelper picks one reminder and turns it into a TextRecord.
			if (curNote.displayMode != 0) {
				TaskNotesDatabase db = TaskNotesDatabase.getInstance();
				ArrayList reminders = db.new Reminder().getByNoteId(curNote.id);

				if (reminders != null && reminders.size() > 0) {
					reminder = ReminderHelper.findReminder(activity, reminders);
					if (reminder != null) {
						record = ReminderHelper.toTextRecord(reminder, activity);
					}
				}

				String contentBase = curNote.location != null ? curNote.location : null;

				// Only a direct reminder replaces the body. The new body is location, a blank
				// line, the record content, then the label on its own line, plus a timezone line
				// when the key is non-empty. With null location the body starts at the record
				// content.
				if (reminder != null && reminder.directReminder == 1 && record != null) {
					String directInfo = contentBase == null ? record.getContent() : contentBase + Utility.lineSeparator() + Utility.lineSeparator() + record.getContent();
					directInfo += "\n" + record.getLabel();
					if (record.getKey() != null && record.getKey().length() > 0) {
						directInfo = String.format("%s\n%s %s", directInfo, activity.getString(R.string.todo_timezone_prefix), record.getKey());
					}
					holder.bodyView.setText(directInfo);
				}
			}

			// The date is set first so that the pending-status branch below can overwrite it with
			// the reminder content.
			holder.dateView.setText(Utility.formatNoteDate(curNote.modifiedOn, activity));

			// displayMode 2 shows the done-all icon. Any other positive value shows the clock icon
			// and, when a record exists, puts its content in the date view.
			if (curNote.displayMode > 0) {
				holder.statusIcon.setVisibility(View.VISIBLE);
				if (curNote.displayMode == 2) {
					holder.statusIcon.setImageResource(R.drawable.ic_done_all_24dp);
				} else {
					if (record != null) {
						holder.dateView.setText(record.getContent());
					}
					holder.statusIcon.setImageResource(R.drawable.ic_access_time_24dp);
				}
			} else {
				holder.statusIcon.setVisibility(View.GONE);
			}

			// Notes with folderId 1 hide the body and show the reminder icon, matching the
			// sub-item step, which never expands them.
			if (curNote.folderId == 1) {
				holder.reminderIcon.setVisibility(View.VISIBLE);
				holder.bodyView.setVisibility(View.GONE);
			} else {
				holder.bodyView.setVisibility(View.VISIBLE);
				holder.reminderIcon.setVisibility(View.GONE);
			}

			// The type icon resource is set even when the icon was hidden above.
			int dId = IconEntry.getDrawableRes(curNote.noteIcon);
			holder.typeIcon.setImageResource(dId);

			// Sync the pooled CheckBox visibility and check state with the
			// selection array. The suppress flag keeps the CheckBox's change
			// listener from reacting to these calls.
			if (isChecked) {
				if (holder.selectBox.getVisibility() == View.GONE) {
					holder.selectBox.setVisibility(View.VISIBLE);
				}
				if (!holder.selectBox.isChecked()) {
					holder.suppressCheckEvents = true;
					holder.selectBox.setChecked(true);
					holder.suppressCheckEvents = false;
				}
			} else {
				if (holder.selectBox.getVisibility() == View.VISIBLE) {
					holder.selectBox.setVisibility(View.GONE);
				}
				if (holder.selectBox.isChecked()) {
					holder.suppressCheckEvents = true;
					holder.selectBox.setChecked(false);
					holder.suppressCheckEvents = false;
				}
			}
		} catch (Exception e) {
			Utility.handleException(e);
		}
	}

	/**
	 * Holds the row's views, found once in the inflated layout, and sets up the nested sub-item
	 * list. bindNote sets suppressCheckEvents around its own CheckBox changes.
	 */
	static class NoteViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout itemRoot;
		public LinearLayout contentLayout;
		public View colorBar;
		public TextView titleView;
		public TextView bodyView;
		public TextView dateView;
		public ImageView starIcon;
		public ImageView flagIcon;
		public ImageView reminderIcon;
		public ImageView typeIcon;
		public ImageView statusIcon;
		public ImageView priorityIcon;
		public ImageView alarmIcon;
		public RecyclerView subItemList;
		public RelativeLayout subItemsContainer;
		public LinearLayout footer;
		public ImageView menuButton;
		public CheckBox selectBox;
		public boolean suppressCheckEvents = false;

		public NoteViewHolder(View itemView) {
			super(itemView);
			itemRoot = itemView.findViewById(R.id.noteItemLayout);
			contentLayout = itemView.findViewById(R.id.notelayout_l1);
			colorBar = itemView.findViewById(R.id.note_color_folder);
			titleView = itemView.findViewById(R.id.row_title_name);
			bodyView = itemView.findViewById(R.id.row_body_name);
			dateView = itemView.findViewById(R.id.row_date_text);
			starIcon = itemView.findViewById(R.id.star_rating_medium);
			flagIcon = itemView.findViewById(R.id.flag_image);
			reminderIcon = itemView.findViewById(R.id.reminder_image);
			typeIcon = itemView.findViewById(R.id.type_image);
			statusIcon = itemView.findViewById(R.id.status_image);
			priorityIcon = itemView.findViewById(R.id.priority_image);
			alarmIcon = itemView.findViewById(R.id.alarm_image);
			subItemList = itemView.findViewById(R.id.noteListData);
			subItemsContainer = itemView.findViewById(R.id.itemsLayout);
			footer = itemView.findViewById(R.id.itemsFooter);
			menuButton = itemView.findViewById(R.id.item_menu);
			selectBox = itemView.findViewById(R.id.boxSelect);

			subItemList.setOnTouchListener(new RecyclerTapListener(subItemList));

			// Try disabling RecyclerView's item change animation
			try {
				RecyclerView.ItemAnimator animator = subItemList.getItemAnimator();
				if (animator instanceof SimpleItemAnimator) {
					((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
				}
			} catch (Exception e) {
				Utility.handleException(e);
			}

			// The nested list keeps Utility.retryCount item views cached and enables the
			// high-quality drawing cache.
			subItemList.setItemViewCacheSize(Utility.retryCount);
			subItemList.setDrawingCacheEnabled(true);
			subItemList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			RecyclerView.ItemAnimator itemAnimator = subItemList.getItemAnimator();
			if (itemAnimator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
				androidx.recyclerview.widget.SimpleItemAnimator simpleItemAnimator = (androidx.recyclerview.widget.SimpleItemAnimator) itemAnimator;
				simpleItemAnimator.setSupportsChangeAnimations(false);
			}

			try {
				// Every row is fixed to the static itemHeight. When the inflated root has no
				// layout params yet, full-width AbsListView params with that height are created.
				ViewGroup.LayoutParams layoutParams = itemRoot.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.height = itemHeight;
					itemRoot.setLayoutParams(layoutParams);
				} else {
					AbsListView.LayoutParams absLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
					itemRoot.setLayoutParams(absLayoutParams);
				}
			} catch (Exception e) {
				Utility.handleException(e);
			}
		}
	}

	/**
	 * Replaces the list with a shallow clone of updated, so later changes to the caller's list do
	 * not reach the adapter, but the note objects are shared. No notify call is made here.
	 */
	public void updateNotes(
			ArrayList updated,
			List uids,
			LoadNotesHelper.NoteChangeType type
	) {
		this.notes = new ArrayList<>();
		this.notes.addAll((ArrayList) updated.clone());
		// Utility.cache3 is updated by LoadNotesHelper for the changed uids according to the
		// change type.
		Utility.cache3 =
				LoadNotesHelper.updateCache(Utility.cache3, uids, type);
		// The selection array is rebuilt at the new size, which drops every selection made before
		// the update.
		this.selected = new boolean[notes.size()];
		java.util.Arrays.fill(selected, false);

		// Update the span map for the changed notes
		TaskRunner.applyNoteChangeAsync(
				notes,
				spannedTextCache,
				uids,
				type,
				new TaskRunner.MapCallback() {
					@Override
					public void onResult(HashMap result) {
						spannedTextCache = result;
					}
				}
		);
	}

	@Override
	public NoteViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemView = inflater.inflate(R.layout.midlist_layout2, parent, false);
		final NoteViewHolder holder = new NoteViewHolder(itemView);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (itemListener != null) {
					int pos = holder.getBindingAdapterPosition();
					itemListener.onCheckClicked(holder.selectBox, pos);
				}
			}
		};
		// A tap on any of these views reports a check click. The sub-item list gets a click
		// listener but no long-click listener.
		holder.bodyView.setOnClickListener(clickListener);
		holder.titleView.setOnClickListener(clickListener);
		holder.colorBar.setOnClickListener(clickListener);
		holder.starIcon.setOnClickListener(clickListener);
		holder.typeIcon.setOnClickListener(clickListener);
		holder.dateView.setOnClickListener(clickListener);
		holder.contentLayout.setOnClickListener(clickListener);
		holder.subItemList.setOnClickListener(clickListener);
		holder.statusIcon.setOnClickListener(clickListener);
		holder.priorityIcon.setOnClickListener(clickListener);

		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (itemListener != null) {
					int pos = holder.getBindingAdapterPosition();
					itemListener.onCheckChanged(holder.selectBox, pos);
				}
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		};
		holder.bodyView.setOnLongClickListener(longClickListener);
		holder.titleView.setOnLongClickListener(longClickListener);
		holder.colorBar.setOnLongClickListener(longClickListener);
		holder.starIcon.setOnLongClickListener(longClickListener);
		holder.typeIcon.setOnLongClickListener(longClickListener);
		holder.dateView.setOnLongClickListener(longClickListener);
		holder.contentLayout.setOnLongClickListener(longClickListener);
		holder.statusIcon.setOnLongClickListener(longClickListener);
		holder.priorityIcon.setOnLongClickListener(longClickListener);

		holder.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int position = holder.getBindingAdapterPosition();
					// Errors from the menu listener are passed to handleException instead of
					// escaping the click handler.
					iconClickListener.onItemClick(v, position);
				} catch (Exception e) {
					Utility.handleException(e);
				}
			}
		});

		// Writes user changes of the CheckBox back to the selection array.
		holder.selectBox.setOnCheckedChangeListener(
				new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked
					) {
						// Ignored while bindNote is syncing the box. A position of NO_POSITION
						// (-1), or one past the array after updateNotes shrank it, is dropped as
						// well.
						if (holder.suppressCheckEvents) return;
						int pos = holder.getBindingAdapterPosition();
						if (pos == RecyclerView.NO_POSITION || pos >= selected.length) return;
						if (selected[pos] != isChecked) {
							selected[pos] = isChecked;
							// The notify rebinds the row, so its background and content color
							// follow the new flag.
							notifyItemChanged(pos);
						}
					}
				}
		);

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		NoteViewHolder noteViewHolder = (NoteViewHolder) holder;
		bindNote(noteViewHolder, position);
	}

	/**
	 * Builds a new NoteListAdapter2 and LinearLayoutManager on every bind, passing along the
	 * parent row's CheckBox and position. The list is hidden when state has no items or a null
	 * list.
	 */
	private void setupSubItems(CheckBox cb, RecyclerView rv, NoteAttachments state, int position, TaskNotesDatabase.Note note) {
		try {
			// If there are no items, hide the list
			if (state.items == null || state.items.size()==0) {
				rv.setVisibility(View.GONE);
			} else {
				rv.setVisibility(View.VISIBLE);
			}

			// Create the adapter for the note's items
			NoteListAdapter2 adapter = new NoteListAdapter2(cb, this.activity, state, note, position, false, this.glide);

			// Set layout manager and adapter
			rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this.activity, androidx.recyclerview.widget.RecyclerView.VERTICAL, false));
			rv.setAdapter(adapter);
		} catch (Exception e) {
			Utility.handleException(e);
		}
	}

}
