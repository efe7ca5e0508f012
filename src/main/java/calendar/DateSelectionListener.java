package calendar;

import java.time.LocalDate;
import java.util.List;

/**
 * Told by CalendarController which date the user picked and the notes made on it.
 */
public interface DateSelectionListener {
    void onDateSelected(List notes, LocalDate date);
}
