package app.binding;

import android.view.View;

/**
 * createHolder builds a holder for a view, and bind then fills that holder with one item.
 */
public interface ItemBinder {

    public void bind( ItemHolder holder, Object item );

    public ItemHolder createHolder( View view );
}
