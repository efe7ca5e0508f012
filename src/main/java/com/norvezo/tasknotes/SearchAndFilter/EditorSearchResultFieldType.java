/*
 * Fixed set of five constants naming kinds of search-result field.
 */
package com.norvezo.tasknotes.SearchAndFilter;

public enum EditorSearchResultFieldType {
    CheckedOrShoppingList,
    TaskTitle,
    TaskUnit,
    TaskPrice,
    TaskDetails
}
