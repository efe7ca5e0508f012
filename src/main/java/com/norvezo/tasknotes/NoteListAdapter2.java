/*
 * A RecyclerView adapter that draws the attachments of a single note as thumbnails, one per entry
 * in the data source's items list. Each entry is cast to UploadItem, and its type decides what is
 * drawn. Types 1, 2, 6, 7 and 8 are loaded from the URL. Types 3 and 4 show a fixed icon, or its
 * broken variant when the file is missing, and type 5 shows a sketch icon. Inside
 * TaskNotesActivity a tap on a thumbnail either opens the note in NoteEditor or toggles the row's
 * selection checkbox. Glide's memory cache is bypassed and cleared after every bind, so thumbnails
 * are served from the disk cache or reloaded.
 */
package com.norvezo.tasknotes;

import android.content.Intent;
import upload.media.UploadItem;
import app.glide.signature.ObjectKey;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public class NoteListAdapter2 extends RecyclerView.Adapter {
    private RequestManager requestManager;
    private NoteAttachments dataSource;
    private boolean compactLayout;
    private AppCompatActivity activity;
    /**
     * This is the single note whose attachments are listed, so every thumbnail opens the same
     * note.
     */
    TaskNotesDatabase.Note item;
    /**
     * This is the selection checkbox of the note's row; any thumbnail tap in selection mode
     * toggles it.
     */
    CheckBox checkBox;

    public NoteListAdapter2( CheckBox checkBox
            , AppCompatActivity activity
            , NoteAttachments itemDataSource
            , TaskNotesDatabase.Note item
            , int position
            , boolean compactLayout
            , RequestManager requestManager) {
        this.requestManager = requestManager;
        this.dataSource = itemDataSource;
        this.compactLayout = compactLayout;
        this.activity = activity;
        this.item = item;
        this.checkBox = checkBox;

    }


    @Override
    public int getItemCount() {
        return this.dataSource.items.size();
    }


    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts must contain an image_item view, because the holder looks it up by that id.
        if (compactLayout) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note_item_image, parent, false);



            return new ImageViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note_item_image2, parent, false);

            return new ImageViewHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindItem((ImageViewHolder) holder, position);
    }

    public void bindItem(ImageViewHolder imageViewHolder, int position) {

        try {
            // The click listener is only attached when the host is TaskNotesActivity, since the
            // handler needs its fields and methods.
            if (activity instanceof TaskNotesActivity) {
                final TaskNotesActivity taskActivity = (TaskNotesActivity) this.activity;

                imageViewHolder.imageView.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // When isLoggedIn is false the tap opens the editor; otherwise it
                                // toggles selection.
                                if (!taskActivity.isLoggedIn) {
                                    taskActivity.collapseFabMenu();
                                    Bundle bundle = new Bundle();
                                    // The editor receives the note id under "id".
                                    // Utility.modeDouble is the request code, so the result
                                    // reaches the host's onActivityResult with that code.
                                    bundle.putInt("id", item.id);
                                    Intent mainIntent = new Intent(activity, NoteEditor.class);
                                    mainIntent.putExtras(bundle);

                                    activity.startActivityForResult(mainIntent, Utility.modeDouble);

                                    activity.overridePendingTransition(R.anim.activity_in_1, R.anim.activity_out_1);
                                    taskActivity.stopSpeaking();
                                    taskActivity.addNoteButton.hide();
                                } else {
                                    // Here position is this attachment's index in the adapter.
                                    taskActivity.toggleItemSelected(checkBox, position);
                                }
                            }
                        });
            }

            // If an item is not an UploadItem, this cast throws and the exception is reported,
            // leaving the view unbound.
            UploadItem attachment = (UploadItem) dataSource.items.get(position);
            String str = attachment.url;
            Uri uri;
            RequestOptions requestOptions;
            boolean exists;

            if (str != null) {
                uri = Uri.parse(str);
                long modifiedTime = attachment.lastModified;
                exists = attachment.exists;

                // The signature is built from lastModified, so the disk cache key changes when the
                // file changes. For example, a value of 5000 maps to the key "5000", and after an
                // edit to 5200 the key becomes "5200" and the thumbnail is decoded again.
                requestOptions = new RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .centerCrop()
                        .dontAnimate()
                        .dontTransform()
                        .priority(Priority.IMMEDIATE)
                        .signature(new ObjectKey(String.valueOf(modifiedTime)));
            }  else {
                // A null URL gives a null model, which Glide treats as a failed load, so ic_grey
                // is shown. Because exists is false here, types 3 and 4 show their broken icons.
                exists = false;
                uri = null;
                requestOptions = new RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .centerCrop()
                        .dontAnimate()
                        .dontTransform()
                        .priority(Priority.IMMEDIATE)
                        .error(R.drawable.ic_grey)
                        .signature(new ObjectKey(String.valueOf(0)));

            }

            int type = attachment.type;
            // these attachment types are loaded from their uri, the others show a fixed icon
            if (type == 1 || type == 2 || type == 6 || type == 7 || type == 8)
            {

                // applyDefaultRequestOptions changes the defaults of the shared RequestManager, so
                // these options also apply to later requests made through it.
                this.requestManager.applyDefaultRequestOptions(requestOptions)
                        .load(uri)
                        .error(R.drawable.ic_grey)
                        .into(imageViewHolder.imageView);

            } else {

                if (type == 3) {

                    // The exists value comes from the attachment and selects the normal or broken
                    // audio icon.
                    if (exists) {
                        this.requestManager
                                .load(R.drawable.ic_audio)
                                .apply(requestOptions)
                                .centerCrop()
                                .into(imageViewHolder.imageView);
                    } else {
                        this.requestManager
                                .load(R.drawable.ic_audio_broken)
                                .apply(requestOptions)
                                .centerCrop()
                                .into(imageViewHolder.imageView);
                    }


                } else if (type == 4) {

                    if (exists) {
                        this.requestManager
                                .load(R.drawable.ic_action_play)
                                .apply(requestOptions)
                                .into(imageViewHolder.imageView);

                    } else {
                        this.requestManager
                                .load(R.drawable.ic_action_play_broken)
                                .apply(requestOptions)
                                .into(imageViewHolder.imageView);
                    }

                } else if (type == 5) {
                    // The sketch icon is shown whether or not the file exists. Any type not
                    // handled here loads nothing, and the view keeps its previous image.
                    this.requestManager
                            .load(R.drawable.ic_sketch)
                            .apply(requestOptions)
                            .into(imageViewHolder.imageView);
                }

            }

            // This runs after every bind and empties Glide's entire memory cache, matching the
            // skipMemoryCache options above.
            Glide.get(this.activity).clearMemory();

        } catch (Exception e) {
            Utility.handleException(e);
        }

    }


    // class that holds the imageview widget
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageViewHolder(View itemView){
            super(itemView);
            // If the layout lacks image_item, imageView is null and bindItem's calls on it throw,
            // which are then reported.
            imageView = itemView.findViewById(R.id.image_item);
        }
    }

}
