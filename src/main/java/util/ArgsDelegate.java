/*
 * Forwards two objects and any comparison rules to Comparisons.compareValues and returns its int
 * result.
 */
package util;

import comparison.ComparisonRule;

public abstract class ArgsDelegate extends ArgsBase {

    public static int compareAll(Object obj1, Object obj2, ComparisonRule... comparerParams) {
        return Comparisons.compareValues(obj1, obj2, comparerParams);
    }

}
