/*
 * Wires an auto-cycling SliderView found in a TaskDialog to a SlideAdapter and fills it with five
 * fixed title, description and image entries. setupSlider creates the adapter and then calls
 * loadItems, which needs that adapter. stopAutoCycle only touches the slider once setupSlider has
 * stored it. Every method catches any exception and passes it to Utility.handleException instead
 * of throwing.
 */
package app.lanvivia;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.slides.SlideAdapter;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import dialog.TaskDialog;

import java.util.ArrayList;
import java.util.List;

import com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController;
import model.SliderItem;

public class SliderController {
    /**
     * Null until setupSlider runs; stopAutoCycle checks for this before use.
     */
    SliderView slider;
    AppCompatActivity activity;
    /**
     * Created in setupSlider; calling loadItems before that fails on the null adapter, and the
     * error only reaches Utility.handleException.
     */
    private SlideAdapter adapter;

    public SliderController( AppCompatActivity context ) {
        this.activity = context;
    }

    /**
     * A failure is handled inside, so one bad entry is dropped while the following addItem calls
     * still run.
     */
    private void addItem( List result, String title, String description, int image ) {
        try {
            SliderItem item = new SliderItem();
            item.setTitle( title );
            item.setDescription( description );
            item.setImage( image );
            result.add(item);
        }
        catch( Exception e ) {
            Utility.handleException( e );
        }
    }

    /**
     * The View argument is not read, and setupSlider passes null. setItems replaces the whole
     * list, so calling this again rebuilds the slides rather than appending.
     */
    public void loadItems( View v ) {
        try {
            ArrayList sliderItems = new ArrayList();

            // Each entry takes a title and a description through getString, plus an image value
            // passed straight to SliderItem.setImage.
            addItem( sliderItems, activity.getString( 2131951735 ),
                    activity.getString( 2131952566 ),
                    2131231718 );
            addItem( sliderItems, activity.getString( 2131951658 ),
                    activity.getString( 2131951953 ),
                    2131231716 );
            addItem( sliderItems, activity.getString( 2131952580 ),
                    activity.getString( 2131952568 ),
                    2131231717 );
            addItem( sliderItems, activity.getString( 2131952139 ),
                    activity.getString( 2131952567 ),
                    2131231715 );
            addItem( sliderItems, activity.getString( 2131952330 ),
                    activity.getString( 2131951722 ),
                    2131231719 );
            adapter.setItems( sliderItems );
        }
        catch( Exception e ) {
            Utility.handleException( e );
        }
    }

    public void stopAutoCycle() {
        try {
            if( slider != null ) {
                slider.setAutoCycle( false );
                slider.stopAutoCycle();
            }
        }
        catch( Exception e ) {
            Utility.handleException( e );
        }
    }

    public void setupSlider( TaskDialog dialog ) {
        try {
            // If the dialog has no such view, the adapter is still created, but setSliderAdapter
            // then throws, so the slider settings and item loading are skipped.
            this.slider = (SliderView) dialog.findViewById( R.id.imageSlider );
            adapter = new SlideAdapter( activity );
            slider.setSliderAdapter( adapter );
            slider.setIndicatorAnimation( IndicatorAnimationType.WORM );
            slider.setSliderTransformAnimation( SliderAnimations.SIMPLETRANSFORMATION );
            slider.setAutoCycleDirection( 2 );
            // Once started below, auto-cycling advances every 2500 ms.
            slider.setScrollTimeInMillis( 2500 );
            slider.setAutoCycle( true );
            slider.startAutoCycle();
            // Runs after the adapter is attached, so setItems updates the adapter the slider
            // actually shows.
            loadItems( null );
            slider.setOnIndicatorClickListener(new DrawController.ClickListener() {
                @Override
                public void onIndicatorClicked( int position ) {
                }
            });
        }
        catch( Exception e ) {
            Utility.handleException( e );
        }
    }
}
