/*
 * An empty abstract base type with no members.
 */
package com.norvezo.tasknotes;

public abstract class ListItemBase {
}
