/*
 * A predicate that casts each element to Item and returns Utility.adsHidden applied to the stored
 * key and that item.
 */
package com.norvezo.tasknotes;

import java.util.function.Predicate;

import model.Item;

public final class ItemMatchPredicate implements Predicate {
    public final String key;

    public ItemMatchPredicate(String str) {
        this.key = str;
    }

    @Override
    public final boolean test(Object obj) {
        return Utility.adsHidden(this.key, (Item) obj);
    }
}
