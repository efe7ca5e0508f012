/*
 * Contract pairing creation of a calendar ViewContainer from a view with binding an item to it.
 */
package app.binding;

import android.view.View;

import com.kizitonwose.calendar.view.ViewContainer;

public interface ItemBinder {

    public void bind( ViewContainer holder, Object item );

    public ViewContainer createHolder( View view );
}
