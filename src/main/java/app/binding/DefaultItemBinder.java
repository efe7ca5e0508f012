/*
 * Marker subtype of ItemBinder that adds no methods of its own.
 */
package app.binding;

public interface DefaultItemBinder extends ItemBinder {
}
