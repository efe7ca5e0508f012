/*
 * Five constants naming a clicked task field, with None for none.
 */
package com.norvezo.tasknotes.Tasks.enums;

public enum TaskEditFieldClicked {
    None,
    Title,
    Details,
    Quantity,
    Price
}
