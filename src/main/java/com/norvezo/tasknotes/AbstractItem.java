/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package com.norvezo.tasknotes;

public abstract class AbstractItem {
}
