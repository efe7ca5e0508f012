/*
 * Declares an empty abstract base type that has no fields or methods.
 */
package com.norvezo.tasknotes;

public abstract class BaseNoteView {
}
