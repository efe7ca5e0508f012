/*
 * Abstract class with no members, so subclasses inherit no state or behavior.
 */
package com.norvezo.tasknotes;

public abstract class BaseListener {
}
