/*
 * An empty abstract base class that declares no fields or methods.
 */
package com.norvezo.tasknotes;

public abstract class AbstractTaskNotesBase {
}
