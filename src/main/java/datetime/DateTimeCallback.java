/*
 * Notified separately of a confirmed date and of a confirmed time.
 */
package datetime;

import java.util.Calendar;

public interface DateTimeCallback
{
    void onDateChanged(Calendar calendar);
    void onTimeChanged(Calendar calendar);
}
