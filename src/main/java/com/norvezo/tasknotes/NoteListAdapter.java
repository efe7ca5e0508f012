/*
 * Fills a RecyclerView grid with thumbnails of one note's attachments. onCreateViewHolder picks
 * one of two cell layouts according to compactLayout. bindNote wires each cell's click and chooses
 * what to load from the attachment's type, sending every image request through the caller's Glide
 * RequestManager. A click in a hosting TaskNotesActivity toggles selection when isLoggedIn is set,
 * and otherwise opens NoteEditor for the whole note.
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

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

/**
 * Shows one thumbnail per entry of noteList.items, each read as an UploadItem.
 */
public class NoteListAdapter extends RecyclerView.Adapter {

    /**
     * True inflates gridview_thumbnail_2, false inflates gridview_thumbnail.
     */
    private boolean compactLayout;
    private AppCompatActivity activity;
    /**
     * Only its id is used, passed to NoteEditor under the key "id".
     */
    TaskNotesDatabase.Note noteSelector;

    /**
     * Passed to toggleItemSelected together with the clicked position.
     */
    CheckBox checkBox;
    private NoteAttachments noteList;
    private int spanCount;
    private int pendingCount=0;
    private int tempCount=0;
    /**
     * Supplied by the caller; every thumbnail load in bindNote goes through this manager, so the
     * requests follow its lifecycle.
     */
    private com.bumptech.glide.RequestManager imageLoader;

    public NoteListAdapter(CheckBox checkBox, AppCompatActivity activity, NoteAttachments noteList,
                           TaskNotesDatabase.Note noteSelector, int spanCount, boolean compactLayout, com.bumptech.glide.RequestManager imageLoader) {
        this.spanCount=spanCount;
        this.imageLoader=imageLoader;
        this.compactLayout = compactLayout;
        this.activity = activity;
        this.noteSelector = noteSelector;
        this.checkBox=checkBox;
        this.noteList=noteList;
    }

    /**
     * Each entry is later cast to UploadItem in bindNote, so the list must hold only that type.
     */
    @Override
    public int getItemCount(){ return noteList.items.size(); }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType){
        if (this.compactLayout) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.gridview_thumbnail_2, parent, false);
            return new ThumbnailHolder(view);
        }
        else{
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.gridview_thumbnail, parent, false);
            return new ThumbnailHolder(view);
        }
    }

    /**
     * Both layouts must contain a view with id thumbnail, since the holder looks it up once and
     * every bind loads into it.
     */
    public class ThumbnailHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public ThumbnailHolder(View view){
            super(view);
            thumbnail=(ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast holds because onCreateViewHolder returns only ThumbnailHolder instances.
        bindNote((ThumbnailHolder) holder, position);
    }

    /**
     * Any exception while binding goes to Utility.handleException, leaving that cell as it was.
     */
    public void bindNote(final ThumbnailHolder holder, final int position) {
        try{
        // The click listener is set only when the host is a TaskNotesActivity; other hosts get
        // cells without one.
        if (this.activity instanceof TaskNotesActivity) {
            final TaskNotesActivity taskActivity = (TaskNotesActivity) this.activity;
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // position is captured when the cell is bound, and isLoggedIn is read when the
                    // click happens.
                    if (taskActivity.isLoggedIn) {
                        taskActivity.toggleItemSelected(NoteListAdapter.this.checkBox, position);
                    } else {
                        taskActivity.collapseFabMenu();

                        Bundle bundle=new Bundle();
                        bundle.putInt("id", noteSelector.id);
                        Intent intent=new Intent(NoteListAdapter.this.activity, NoteEditor.class);
                        intent.putExtras(bundle);
                        // The editor's result comes back to the activity under request code
                        // Utility.modeDouble.
                        NoteListAdapter.this.activity.startActivityForResult(intent, Utility.modeDouble);

                        // Called straight after starting the activity so that the slide animation
                        // applies to this transition.
                        NoteListAdapter.this.activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                        taskActivity.stopSpeaking();
                        taskActivity.addNoteButton.hide();
                    }
                }
            });
        }

        boolean fileExists = false;
        Uri data = null;
        RequestOptions options;
        // lastModified and exists are read only when url is set; otherwise fileExists stays false
        // and data stays null.
        UploadItem mAttachment=(UploadItem) noteList.items.get(position);
        String tmpUrl=mAttachment.url;
        if (tmpUrl!=null){
            data=Uri.parse(tmpUrl);
            long lastModified=mAttachment.lastModified;
            fileExists = mAttachment.exists;
            // The signature is built from lastModified, so a changed file gets a new cache key and
            // does not reuse an older disk-cached resource.
            options=new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .dontAnimate()
                    .dontTransform()
                    .priority(Priority.IMMEDIATE)
                    .error(R.drawable.progress_animation)
                    .signature(new ObjectKey(String.valueOf(lastModified)));
        }
        else{
            // With no URL the signature is a constant 0, so every URL-less attachment shares one
            // cache key.
            options=new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .fitCenter()
                    .dontAnimate()
                    .dontTransform()
                    .priority(Priority.IMMEDIATE)
                    .error(R.drawable.progress_animation)
                    .signature(new ObjectKey(String.valueOf(0)));
        }

        int type=mAttachment.type;
        // Types 1, 2, 6, 7 and 8 load from the attachment's URI; 3 and 4 show a video or audio
        // icon chosen by fileExists; 5 shows a link icon; any other type starts no request.
        if (type==1 ||
                type==2 ||
                type==6 ||
                type==7 ||
                type==8) {
            imageLoader // request manager
                    .load(data)
                    .apply(options)
                    .into(holder.thumbnail);
        }
        else{
            if (type==3){
                if (fileExists){
                    imageLoader // request manager
                            .load(R.drawable.squirrel_icon_vid_yes)
                            .apply(options)
                            .fitCenter()
                            .into(holder.thumbnail);
                }
                else {
                    imageLoader // request manager
                            .load(R.drawable.squirrel_icon_vid_no)
                            .apply(options)
                            .fitCenter()
                            .into(holder.thumbnail);
                }
            }
            else if (type==4){
                if (fileExists){
                    imageLoader // request manager
                            .load(R.drawable.squirrel_icon_aud_yes)
                            .apply(options)
                            .fitCenter()
                            .into(holder.thumbnail);
                }
                else {
                    imageLoader // request manager
                            .load(R.drawable.squirrel_icon_aud_no)
                            .apply(options)
                            .fitCenter()
                            .into(holder.thumbnail);
                }

            }
            else if (type==5){
                imageLoader // request manager
                        .load(R.drawable.link_icon)
                        .apply(options)
                        .fitCenter()
                        .into(holder.thumbnail);
            }
        }
        }
        catch (Exception ex){
            Utility.handleException(ex);
        }
    }
}
