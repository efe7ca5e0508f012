/*
 * Feeds SliderItem entries into a SliderView. setItems swaps in the list and requests a redraw.
 * onCreateViewHolder inflates a slide layout into a holder that caches its image and two text
 * views, and onBindViewHolder fills them from the item at that position. Images are loaded through
 * Glide, fitted to center. Binding failures go to Utility.handleException rather than propagating.
 */
package app.slides;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

import model.SliderItem;

public class SlideAdapter extends SliderViewAdapter {
    /**
     * Starts empty, so getItemCount returns 0 before setItems; elements must be SliderItem, since
     * bindItem casts them.
     */
    private List mSliderItems = new ArrayList<>();
    private Context context;

    public SlideAdapter( Context context ) {
        this.context = context;
    }

    /**
     * Looks up the child views once per inflated slide, so each bind reuses them.
     */
    class SlideViewHolder extends SliderViewAdapter.ViewHolder {
        View root;
        TextView title, subtitle;
        ImageView image;
        public SlideViewHolder( View itemView ) {
            super(itemView);
            this.image = itemView.findViewById( R.id.image );
            this.title = itemView.findViewById( R.id.title );
            this.subtitle = itemView.findViewById( R.id.subtitle );
            this.root = itemView;
        }
    }

    public void setItems(List sliderItems ) {
        // Keeps the caller's list itself, so later changes to it show only after another
        // notifyDataSetChanged.
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    @Override
    public SlideViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View inflate = LayoutInflater.from( viewGroup.getContext() )
                .inflate(2131558579, null);
        return new SlideViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(SliderViewAdapter.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only produces SlideViewHolder instances.
        bindItem( (SlideViewHolder) holder, position );
    }

    public void bindItem( SlideViewHolder viewHolder, final int position ) {
        try {
            // A position outside the list, or an element that is not a SliderItem, throws here and
            // is handled, leaving the holder's views unchanged.
            SliderItem sliderItem = (SliderItem) mSliderItems.get( position );
            viewHolder.title.setText( sliderItem.getTitle() );
            viewHolder.title.setTextSize( 16 );
            viewHolder.subtitle.setText( sliderItem.getDescription() );
            viewHolder.subtitle.setTextSize( 16 );
            // The Glide request is tied to the root view and loads whatever getImage returns as a
            // drawable.
            RequestBuilder request = (RequestBuilder)
                    Glide.with(viewHolder.root)
                            .asDrawable()
                            .load( sliderItem.getImage() )
                            .fitCenter();
            request
                    .into(viewHolder.image);

            viewHolder.root.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                }
            });
        }
        catch( Exception e ) {
            Utility.handleException( e );
        }
    }

    @Override
    public int getItemCount() {
        return this.mSliderItems.size();
    }
}
