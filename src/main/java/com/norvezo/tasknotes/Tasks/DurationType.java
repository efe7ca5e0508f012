/*
 * Four time-unit constants, declared from minutes up to weeks.
 */
package com.norvezo.tasknotes.Tasks;

public enum DurationType {
    MINUTES, HOURS, DAYS, WEEKS
}
