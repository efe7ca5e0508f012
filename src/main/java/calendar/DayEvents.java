/*
 * Holds one date's events list along with a Date timestamp; CalendarController reads its date and
 * events fields.
 */
package calendar;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayEvents {
    public LocalDate date;
    public int position = 0;
    public List events = new ArrayList<>();

    public Date timestamp;

    public DayEvents(Date timestamp, LocalDate date) {
        this.timestamp = timestamp;
        this.date = date;
    }
}
