/*
 * Drives two views from the kizitonwose calendar library, a month grid and a week strip, which
 * share one selected date and mark days that have events. setup wires the views, binders and arrow
 * buttons, loads the events and selects today. After that, day taps, scroll listeners and
 * month/year picker changes all lead to selectDate, which repaints the old and new cells and
 * passes the chosen day's events to the DateSelectionListener. reloadEvents rebuilds the
 * date-to-events map from the database and can repaint just the dates whose events appeared or
 * vanished. Only one view is visible at a time; each scroll listener acts only while its own view
 * is visible, and toggleCalendarMode animates the grid's height to switch between them.
 */
package calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.CustomViews.MonthYearPicker.MonthYearPickerDialog;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;
import com.google.common.collect.Sets;
import com.kizitonwose.calendar.core.CalendarDay;
import com.kizitonwose.calendar.core.CalendarMonth;
import com.kizitonwose.calendar.core.DayPosition;
import com.kizitonwose.calendar.core.Week;
import com.kizitonwose.calendar.core.WeekDay;
import com.kizitonwose.calendar.core.WeekDayPosition;
import com.kizitonwose.calendar.view.CalendarView;
import com.kizitonwose.calendar.view.MonthDayBinder;
import com.kizitonwose.calendar.view.MonthHeaderFooterBinder;
import com.kizitonwose.calendar.view.ViewContainer;
import com.kizitonwose.calendar.view.WeekCalendarView;
import com.kizitonwose.calendar.view.WeekDayBinder;
import com.kizitonwose.calendar.view.WeekHeaderFooterBinder;

import com.kizitonwose.calendar.core.ExtensionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import viewbinding.CalendarBinding;
import viewbinding.FrameTextBinding;
import viewbinding.NestedBinding;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarController {
    /**
     * The one date drawn as selected in both views; null until the first selectDate call in setup
     * succeeds. The cell binders compare each day against it to choose the selected styling.
     */
    private LocalDate selectedDate;
    /**
     * Set once when the controller is built and never updated, so the today highlight stays on
     * this date for the controller's lifetime.
     */
    private final LocalDate today = LocalDate.now();
    /**
     * Formats the selected date for monthText as day number, full month name and four-digit year.
     */
    private final DateTimeFormatter headerFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy");
    /**
     * Maps each date to its DayEvents records and is rebuilt by reloadEvents; a non-empty entry is
     * what makes a cell show its dot.
     */
    private final Map<LocalDate, List<DayEvents>> eventsByDate = new HashMap();
    TaskNotesDatabase repository;
    CalendarView calendarView;
    WeekCalendarView weekCalendarView;
    AppCompatActivity activity;
    DateSelectionListener selectionListener;
    /**
     * Last map returned by groupByCreatedDate. It is kept so the next reload can compare its key
     * set against the new one.
     */
    LinkedHashMap<LocalDate, DayEvents> loadedEvents;
    ImageView modeToggle;
    private boolean firstRun = true;
    private CalendarBinding binding;

    /**
     * Labels each weekday header cell with the first letter of the DayOfWeek enum name, following
     * daysOfWeek, so child i of a header row pairs with daysOfWeek.get(i). A header whose
     * daysContainer already has a tag skips the loop, so a recycled header is labelled only once.
     */
    private void bindHeaderBinders(final List<DayOfWeek> daysOfWeek, final Context context) {
        this.binding.calendarView.setMonthHeaderBinder(new MonthHeaderFooterBinder<MonthHeaderViewHolder>() {
            @Override
            public MonthHeaderViewHolder create(View view) {
                return new MonthHeaderViewHolder(view);
            }

            @Override
            public void bind(MonthHeaderViewHolder monthHeaderViewHolder, CalendarMonth calendarMonth) {
                bindMonthHeader(monthHeaderViewHolder, calendarMonth);
            }

            public void bindMonthHeader(MonthHeaderViewHolder monthHeaderViewHolder, CalendarMonth calendarMonth) {
                if (monthHeaderViewHolder.daysContainer.getTag() == null) {
                    monthHeaderViewHolder.daysContainer.setTag(calendarMonth.getYearMonth());
                    for (int i = 0; i < monthHeaderViewHolder.daysContainer.getChildCount(); i++) {
                        TextView textView = (TextView) monthHeaderViewHolder.daysContainer.getChildAt(i);
                        textView.setText(((DayOfWeek) daysOfWeek.get(i)).name().substring(0, 1));
                        textView.setTextColor(context.getResources().getColor(R.color.calendar_day_color));
                    }
                }
            }
        });
        // Gives the week strip's header the same one-letter labels as the month header, with the
        // week's days as the tag.
        this.binding.weekCalendarView.setWeekHeaderBinder(new WeekHeaderFooterBinder<MonthHeaderViewHolder>() {
            @Override
            public MonthHeaderViewHolder create(View view) {
                return new MonthHeaderViewHolder(view);
            }

            @Override
            public void bind(MonthHeaderViewHolder monthHeaderViewHolder, Week week) {
                bindWeekHeader(monthHeaderViewHolder, week);
            }

            public void bindWeekHeader(MonthHeaderViewHolder monthHeaderViewHolder, Week week) {
                if (monthHeaderViewHolder.daysContainer.getTag() == null) {
                    monthHeaderViewHolder.daysContainer.setTag(week.getDays());
                    for (int i = 0; i < monthHeaderViewHolder.daysContainer.getChildCount(); i++) {
                        TextView textView = (TextView) monthHeaderViewHolder.daysContainer.getChildAt(i);
                        textView.setText(((DayOfWeek) daysOfWeek.get(i)).name().substring(0, 1));
                        textView.setTextColor(context.getResources().getColor(R.color.calendar_day_color));
                    }
                }
            }
        });
    }

    /**
     * Every selection change goes through here. For a non-pro user, a date outside
     * Utility.isWithinMonthRange is refused: the previous selection is reapplied and both views
     * scroll back to it, then a toast and the upgrade prompt appear, and selectedDate keeps its
     * value. Otherwise, if the date differs from the current one, the old and new cells are
     * rebound in both views and the new date's events go to the listener. Selecting the current
     * date again does nothing.
     */
    private void selectDate(LocalDate localDate) {
        if (!Utility.isProUser() && !Utility.isWithinMonthRange(localDate)) {
            LocalDate localDate2 = selectedDate;
            if (localDate2 != null) {
                selectAndSync(localDate2);
                updateHeaderTitle();
            }
            // A duration argument of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.activity, String.format("%s %s", this.activity.getString(R.string.pleaseUpdateAndUpgradeToA), this.activity.getString(R.string.yearPlan)), 1).show();
            Utility.showProUpgrade(this.activity, Utility.pro_upgrade_type.direct_purchase);
            return;
        }
        LocalDate localDate3 = selectedDate;
        // The old date is notified too, because that rebind clears its selected styling; without
        // it two cells would look selected.
        if (localDate3 == null || !localDate3.equals(localDate)) {
            selectedDate = localDate;
            if (localDate3 != null) {
                this.calendarView.notifyDateChanged(localDate3);
                this.weekCalendarView.notifyDateChanged(localDate3);
            }
            this.calendarView.notifyDateChanged(localDate);
            this.weekCalendarView.notifyDateChanged(localDate);
            updateDayEvents(localDate);
        }
    }

    /**
     * Configures the month grid for the range from the first to the second YearMonth, with weeks
     * starting on list.get(0), then jumps to the third YearMonth.
     */
    private void bindMonthCalendar(YearMonth yearMonth, YearMonth yearMonth2, YearMonth yearMonth3, List<DayOfWeek> list) {
        this.calendarView.setDayBinder(new MonthDayBinder<DayViewHolder>() {
            @Override
            public DayViewHolder create(View view) {
                return new DayViewHolder(view);
            }

            @Override
            public void bind(DayViewHolder dayViewHolder, CalendarDay calendarDay) {
                bindDay(dayViewHolder, calendarDay);
            }

            public void bindDay(DayViewHolder dayViewHolder, CalendarDay calendarDay) {
                CalendarController.this.bindDayCell(dayViewHolder, calendarDay, calendarDay.getPosition() == DayPosition.MonthDate);
            }
        });
        this.calendarView.setMonthScrollListener(new Function1<CalendarMonth, Unit>() {
            @Override
            public Unit invoke(CalendarMonth calendarMonth) {
                return onMonthScrolled(calendarMonth);
            }

            // Acts only while the grid is the visible view. When the newly shown month's Month
            // value differs from the selection's, the selection moves to day 1 of that month; the
            // header is then rewritten from what is on screen.
            public Unit onMonthScrolled(CalendarMonth calendarMonth) {
                if (CalendarController.this.calendarView.getVisibility() == View.VISIBLE) {
                    try {
                        if (CalendarController.this.selectedDate == null || CalendarController.this.selectedDate.getMonth() != calendarMonth.getYearMonth().getMonth()) {
                            CalendarController.this.selectDate(calendarMonth.getYearMonth().atDay(1));
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    // The header is refreshed on every scroll, even when the selection was kept.
                    CalendarController.this.updateHeaderTitle();
                }
                return null;
            }
        });
        this.calendarView.setup(yearMonth, yearMonth2, list.get(0));
        this.calendarView.scrollToMonth(yearMonth3);
    }

    /**
     * Configures the week strip to cover whole months, from day 1 of the start month to the last
     * day of the end month, and jumps to the week holding day 1 of the third YearMonth.
     */
    private void bindWeekCalendar(YearMonth yearMonth, YearMonth yearMonth2, YearMonth yearMonth3, List<DayOfWeek> list) {
        this.weekCalendarView.setDayBinder(new WeekDayBinder<WeekDayViewHolder>() {
            @Override
            public WeekDayViewHolder create(View view) {
                return new WeekDayViewHolder(view);
            }

            @Override
            public void bind(WeekDayViewHolder weekDayViewHolder, WeekDay weekDay) {
                bindWeekDay(weekDayViewHolder, weekDay);
            }

            public void bindWeekDay(WeekDayViewHolder weekDayViewHolder, WeekDay weekDay) {
                // Only RangeDate days, those inside the configured range, get content;
                // bindWeekDayCell hides the others.
                CalendarController.this.bindWeekDayCell(weekDayViewHolder, weekDay, weekDay.getPosition() == WeekDayPosition.RangeDate);
            }
        });
        this.weekCalendarView.setWeekScrollListener(new Function1<Week, Unit>() {
            @Override
            public Unit invoke(Week week) {
                return onWeekScrolled(week);
            }

            // A scroll to a week that does not hold the selection shifts it by exactly 7 days and
            // keeps the weekday. For example, a Wednesday selection becomes the previous Wednesday when the new week's
            // first day lies before it, and otherwise the next one.
            public Unit onWeekScrolled(Week week) {
                if (CalendarController.this.weekCalendarView.getVisibility() == View.VISIBLE) {
                    try {
                        // With no selection yet, the first day of the week scrolled to becomes the
                        // selection.
                        if (CalendarController.this.selectedDate == null) {
                            week.getDays();
                            CalendarController.this.selectDate(week.getDays().get(0).getDate());
                        } else if (!week.getDays().get(0).getDate().isAfter(CalendarController.this.selectedDate) && !week.getDays().get(week.getDays().size() - 1).getDate().isBefore(CalendarController.this.selectedDate)) {
                            // The selection already lies in this week, so it is kept.
                        } else if (week.getDays().get(0).getDate().isBefore(CalendarController.this.selectedDate)) {
                            // Example: with the selection on a Wednesday the 15th, scrolling back
                            // to a week that starts on Monday the 6th gives 6 before 15, so the
                            // selection becomes Wednesday the 8th.
                            CalendarController calendarController = CalendarController.this;
                            calendarController.selectDate(calendarController.selectedDate.plusDays(-7L));
                        } else {
                            CalendarController calendarController2 = CalendarController.this;
                            calendarController2.selectDate(calendarController2.selectedDate.plusDays(7L));
                        }
                    } catch (Exception e) {
                        Utility.handleException(e);
                    }
                    CalendarController.this.updateHeaderTitle();
                }
                return null;
            }
        });
        // The first and last days of whole months become the strip's range bounds.
        this.weekCalendarView.setup(yearMonth.atDay(1), yearMonth2.atEndOfMonth(), list.get(0));
        this.weekCalendarView.scrollToWeek(yearMonth3.atDay(1));
    }

    /**
     * Shows the formatted date in monthText and passes the listener the events list of the first
     * DayEvents stored for that date. The listener gets an empty list when there is no entry or
     * that entry's events are null.
     */
    private void updateDayEvents(LocalDate localDate) {
        List<DayEvents> list = this.eventsByDate.getOrDefault(localDate, new ArrayList());
        this.binding.monthText.setText(this.headerFormatter.format(localDate));
        List events = new ArrayList();
        if (list != null && list.size() > 0) {
            DayEvents dayEvents = list.get(0);
            if (dayEvents != null && dayEvents.events != null) {
                events = dayEvents.events;
            }
        }
        DateSelectionListener dateSelectionListener = this.selectionListener;
        if (dateSelectionListener != null) {
            dateSelectionListener.onDateSelected(events, localDate);
        }
    }

    /**
     * Builds the title from what is on screen, not from selectedDate. In the grid it is the full
     * month name and year of the first visible month. In the strip, a week inside one month shows
     * that month's full name and year. A week spanning two months shows both short names joined by
     * " - ", and joins the two years the same way only when they differ. An example is a week from
     * the last days of one year into the next, which shows both months and both years. Names use
     * the default locale.
     */
    private void updateHeaderTitle() {
        YearMonth yearMonth;
        try {
            if (this.calendarView.getVisibility() == View.VISIBLE) {
                CalendarMonth visibleMonth = this.calendarView.findFirstVisibleMonth();
                if (visibleMonth != null && (yearMonth = visibleMonth.getYearMonth()) != null) {
                    setHeaderText(yearMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()), String.valueOf(yearMonth.getYear()));
                    return;
                }
                return;
            }
            Week defaultWeek = this.weekCalendarView.findFirstVisibleWeek();
            if (defaultWeek == null) {
                return;
            }
            LocalDate localDate = defaultWeek.getDays().get(0).getDate();
            LocalDate localDate2 = defaultWeek.getDays().get(defaultWeek.getDays().size() - 1).getDate();
            if (localDate != null && localDate2 != null) {
                if (YearMonth.of(localDate.getYear(), localDate.getMonth()).equals(YearMonth.of(localDate2.getYear(), localDate2.getMonth()))) {
                    setHeaderText(localDate.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()), String.valueOf(localDate.getYear()));
                    return;
                }
                setHeaderText(localDate.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault()) + " - " + localDate2.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault()), localDate.getYear() == localDate2.getYear() ? String.valueOf(localDate.getYear()) : localDate.getYear() + " - " + localDate2.getYear());
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * The icon is set to the mode being entered: the month icon while the week strip is showing,
     * the week icon otherwise. Passing !z asks animateCalendarMode for week mode when the grid is
     * currently visible.
     */
    private void toggleCalendarMode() {
        boolean z = this.weekCalendarView.getVisibility() == View.VISIBLE;
        if (z) {
            this.modeToggle.setImageResource(R.drawable.month_mode_drawable);
        } else {
            this.modeToggle.setImageResource(R.drawable.week_mode_drawable);
        }
        animateCalendarMode(!z);
    }

    /**
     * Handles taps on days that do not belong to the displayed month or range, and does nothing
     * while the week strip is the visible view.
     */
    private void selectOutDate(LocalDate localDate) {
        if (this.calendarView.getVisibility() == View.VISIBLE) {
            // selectDate runs right after the smooth scroll starts. When the month listener fires,
            // the selection already lies in that month, so the listener keeps it instead of moving
            // to day 1.
            this.calendarView.smoothScrollToMonth(YearMonth.of(localDate.getYear(), localDate.getMonth()));
            selectDate(localDate);
        }
    }

    /**
     * Scrolls both views to the date, the visible one first so the user sees it move. An exception
     * from either scroll goes to Utility.handleException, and the selection already made stays in
     * place.
     */
    private void syncCalendars(LocalDate localDate) {
        if (localDate != null) {
            try {
                if (this.weekCalendarView.getVisibility() == View.VISIBLE) {
                    this.weekCalendarView.scrollToDate(localDate);
                    this.calendarView.scrollToDate(localDate);
                } else {
                    this.calendarView.scrollToDate(localDate);
                    this.weekCalendarView.scrollToDate(localDate);
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
        }
    }

    /**
     * Used where the selection changes without a scroll, namely the picker and the pro refusal, so
     * both views are also moved to show the date.
     */
    private void selectAndSync(LocalDate localDate) {
        selectDate(localDate);
        syncCalendars(localDate);
    }

    /**
     * Example: picker index 1 on a selection dated the 31st gives month 2; withMonth clamps the
     * day to the last valid one, so the date becomes the 28th or 29th.
     */
    private void setMonth(int i) {
        int month;
        try {
            LocalDate localDate2 = selectedDate;
            // the picker reports zero-based months
            if (localDate2 != null && localDate2.getMonthValue() != (month = i + 1)) {
                selectAndSync(selectedDate.withMonth(month));
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * withYear clamps the 29th of February to the 28th when the target year is not a leap year.
     */
    private void setYear(int i) {
        try {
            LocalDate localDate = selectedDate;
            if (localDate != null && localDate.getYear() != i) {
                selectAndSync(selectedDate.withYear(i));
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Two spaces separate the month part from the year part.
     */
    private void setHeaderText(String str, String str2) {
        this.binding.yearText.setText(String.format("%s  %s", str, str2));
    }

    /**
     * Opens the month/year picker on zero-based month i and year i2; the builder takes the year
     * before the month. Years run 100 either side of today's year, and each month or year change
     * reselects at once through setMonth or setYear.
     */
    private void showMonthYearPicker(int i, int i2) {
        try {
            MonthYearPickerDialog.MonthYearPickerBuilder monthYearPickerBuilder = new MonthYearPickerDialog.MonthYearPickerBuilder(this.activity, new MonthYearPickerDialog.OnMonthYearSetListener() {
                @Override
                public void onMonthYearSet(int i3, int i4) {
                }
            }, i2, i);
            int year = this.today.getYear();
            MonthYearPickerDialog dialog = monthYearPickerBuilder.setActivatedMonth(i).setMinYear(year - 100).setActivatedYear(i2).setMaxYear(year + 100).setMinMonth(0).setTitle("").setMonthRange(0, 11).setOnMonthChangedListener(new MonthYearPickerDialog.OnMonthChangedListener() {
                @Override
                public void onMonthChanged(int i3) {
                    CalendarController.this.setMonth(i3);
                }
            }).setOnYearChangedListener(new MonthYearPickerDialog.OnYearChangedListener() {
                @Override
                public void onYearChanged(int i3) {
                    CalendarController.this.setYear(i3);
                }
            }).build();
            try {
                // Colour 0 is fully transparent and replaces the window's default background. A
                // failure here is logged, and the dialog is still shown.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } catch (Exception e) {
                Utility.handleException(e);
            }
            dialog.show();
        } catch (Exception e2) {
            Utility.handleException(e2);
        }
    }

    /**
     * Styles one grid cell. The selected date gets the selected colours and background, today gets
     * the today background, and other days get none. The dot view is VISIBLE (0) only when
     * eventsByDate holds a non-empty list for the date, and GONE (8) otherwise. Last, any day
     * outside the displayed month is recoloured as an out-date and loses its background, which
     * overrides the earlier styling but keeps its dot.
     */
    private void bindDayCell(ViewContainer viewContainer, CalendarDay calendarDay, boolean z) {
        DayViewHolder dayViewHolder = (DayViewHolder) viewContainer;
        // Stored so that the click handler knows which day this recycled holder now shows.
        dayViewHolder.day = calendarDay;
        FrameTextBinding frameTextBinding = dayViewHolder.binding;
        TextView textView = frameTextBinding.textView;
        View view = frameTextBinding.contentView;
        View view2 = frameTextBinding.container;
        textView.setText(String.valueOf(calendarDay.getDate().getDayOfMonth()));
        textView.setVisibility(View.VISIBLE);
        if (calendarDay.getDate() != null) {
            LocalDate localDate = selectedDate;
            if (localDate == null || !calendarDay.getDate().isEqual(localDate)) {
                LocalDate dayDate = calendarDay.getDate();
                LocalDate localDate2 = this.today;
                int i = 8;
                if (dayDate.isEqual(localDate2)) {
                    textView.setTextColor(this.activity.getResources().getColor(R.color.calendar_today));
                    view2.setBackgroundResource(R.drawable.todays_day_background);
                    if (!this.eventsByDate.getOrDefault(calendarDay.getDate(), new ArrayList()).isEmpty()) {
                        i = 0;
                    }
                    view.setVisibility(i);
                    view.setBackgroundResource(R.drawable.todays_dot_background);
                } else {
                    textView.setTextColor(this.activity.getResources().getColor(R.color.calendar_day_color));
                    view2.setBackground(null);
                    if (!this.eventsByDate.getOrDefault(calendarDay.getDate(), new ArrayList()).isEmpty()) {
                        i = 0;
                    }
                    view.setVisibility(i);
                    view.setBackgroundResource(R.drawable.normal_dot_background);
                }
            } else {
                textView.setTextColor(this.activity.getResources().getColor(R.color.calendar_selected_day));
                view2.setBackgroundResource(R.drawable.selected_day_background);
                view.setVisibility(this.eventsByDate.getOrDefault(calendarDay.getDate(), new ArrayList()).isEmpty() ? 8 : 0);
                view.setBackgroundResource(R.drawable.selected_dot_background);
            }
            if (calendarDay.getPosition() != DayPosition.MonthDate) {
                textView.setTextColor(this.activity.getResources().getColor(R.color.calendar_out_date_color));
                view2.setBackground(null);
            }
        }
    }

    /**
     * Week-strip version of the cell styling, with the same selected, today and dot rules. Days
     * outside the configured range have their text and dot set to GONE and get no other styling.
     */
    private void bindWeekDayCell(ViewContainer viewContainer, WeekDay weekDay, boolean z) {
        WeekDayViewHolder weekDayViewHolder = (WeekDayViewHolder) viewContainer;
        weekDayViewHolder.day = weekDay;
        FrameTextBinding frameTextBinding = weekDayViewHolder.binding;
        TextView textView = frameTextBinding.textView;
        View view = frameTextBinding.contentView;
        View view2 = frameTextBinding.container;
        textView.setText(String.valueOf(weekDay.getDate().getDayOfMonth()));
        if (z) {
            textView.setVisibility(View.VISIBLE);
            if (weekDay.getDate() != null) {
                LocalDate localDate = selectedDate;
                // A compareTo result of zero is the same-day test that isEqual gives in the grid
                // version.
                if (localDate == null || weekDay.getDate().compareTo(localDate) != 0) {
                    int i = 8;
                    if (weekDay.getDate().compareTo(this.today) == 0) {
                        textView.setTextColor(this.activity.getResources().getColor(R.color.calendar_today));
                        view2.setBackgroundResource(R.drawable.todays_day_background);
                        if (!this.eventsByDate.getOrDefault(weekDay.getDate(), new ArrayList()).isEmpty()) {
                            i = 0;
                        }
                        view.setVisibility(i);
                        view.setBackgroundResource(R.drawable.todays_dot_background);
                    } else {
                        textView.setTextColor(this.activity.getResources().getColor(R.color.calendar_day_color));
                        view2.setBackground(null);
                        if (!this.eventsByDate.getOrDefault(weekDay.getDate(), new ArrayList()).isEmpty()) {
                            i = 0;
                        }
                        view.setVisibility(i);
                        view.setBackgroundResource(R.drawable.normal_dot_background);
                    }
                } else {
                    textView.setTextColor(this.activity.getResources().getColor(R.color.calendar_selected_day));
                    view2.setBackgroundResource(R.drawable.selected_day_background);
                    view.setVisibility(this.eventsByDate.getOrDefault(weekDay.getDate(), new ArrayList()).isEmpty() ? 8 : 0);
                    view.setBackgroundResource(R.drawable.selected_dot_background);
                }
            }
        } else {
            textView.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the activity to have inflated a view with id calendarRoot, since the other methods use
     * the fields set here. The steps run in this order: bind views and buttons, keep whichever
     * view the layout shows visible, install the header and day binders, configure both views over
     * 1200 months either side of the current month, load events without a diff, select today, then
     * make the title open the picker. Any exception goes to Utility.handleException, and the steps
     * after it do not run.
     */
    public void setup(AppCompatActivity appCompatActivity, TaskNotesDatabase taskNotesDatabase, DateSelectionListener dateSelectionListener) {
        try {
            this.activity = appCompatActivity;
            this.repository = taskNotesDatabase;
            this.selectionListener = dateSelectionListener;
            CalendarBinding bind = CalendarBinding.bind(appCompatActivity.findViewById(R.id.calendarRoot));
            this.binding = bind;
            this.calendarView = bind.calendarView;
            this.weekCalendarView = bind.weekCalendarView;
            ImageView imageView = bind.firstIcon;
            this.modeToggle = imageView;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalendarController.this.toggleCalendarMode();
                }
            });
            // The other view is made INVISIBLE rather than GONE, so it still takes layout space.
            if (this.weekCalendarView.getVisibility() == View.VISIBLE) {
                this.calendarView.setVisibility(View.INVISIBLE);
                this.weekCalendarView.setVisibility(View.VISIBLE);
            } else {
                this.weekCalendarView.setVisibility(View.INVISIBLE);
                this.calendarView.setVisibility(View.VISIBLE);
            }
            // Next button: one month ahead in the grid, or in the strip to the day after the
            // visible week's seventh day, which lies in the following week.
            this.binding.secondIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CalendarController.this.binding.calendarView.getVisibility() == View.VISIBLE) {
                        CalendarMonth visibleMonth = CalendarController.this.binding.calendarView.findFirstVisibleMonth();
                        if (visibleMonth != null) {
                            CalendarController.this.binding.calendarView.smoothScrollToMonth(visibleMonth.getYearMonth().plusMonths(1L));
                            return;
                        }
                        return;
                    }
                    Week selectedWeek = CalendarController.this.binding.weekCalendarView.findFirstVisibleWeek();
                    if (selectedWeek != null) {
                        CalendarController.this.binding.weekCalendarView.smoothScrollToWeek(selectedWeek.getDays().get(6).getDate().plusDays(1L));
                    }
                }
            });
            // Previous button: mirrors the next button, using the day before the visible week's
            // first day.
            this.binding.thirdIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CalendarController.this.binding.calendarView.getVisibility() == View.VISIBLE) {
                        CalendarMonth visibleMonth = CalendarController.this.binding.calendarView.findFirstVisibleMonth();
                        if (visibleMonth != null) {
                            CalendarController.this.binding.calendarView.smoothScrollToMonth(visibleMonth.getYearMonth().minusMonths(1L));
                            return;
                        }
                        return;
                    }
                    Week selectedWeek = CalendarController.this.binding.weekCalendarView.findFirstVisibleWeek();
                    if (selectedWeek != null) {
                        CalendarController.this.binding.weekCalendarView.smoothScrollToWeek(selectedWeek.getDays().get(0).getDate().minusDays(1L));
                    }
                }
            });
            // The library supplies the weekday order. The same order feeds the header labels and
            // the first day of week passed to both setup calls.
            List<DayOfWeek> daysOfWeek = ExtensionsKt.daysOfWeek();
            YearMonth now = YearMonth.now();
            // 1200 months is 100 years before and after the current month, the same span the
            // picker offers.
            YearMonth minusMonths = now.minusMonths(1200L);
            YearMonth plusMonths = now.plusMonths(1200L);
            bindHeaderBinders(daysOfWeek, appCompatActivity);
            try {
                // The fixed header row above the views gets the same one-letter labels; an
                // exception here is logged, and setup goes on.
                for (int i = 0; i < this.binding.headerBinding.getRoot().getChildCount(); i++) {
                    TextView textView = (TextView) this.binding.headerBinding.getRoot().getChildAt(i);
                    textView.setText(daysOfWeek.get(i).name().substring(0, 1));
                    textView.setTextColor(appCompatActivity.getResources().getColor(R.color.calendar_day_color));
                }
            } catch (Exception e) {
                Utility.handleException(e);
            }
            bindMonthCalendar(minusMonths, plusMonths, now, ExtensionsKt.daysOfWeek());
            bindWeekCalendar(minusMonths, plusMonths, now, ExtensionsKt.daysOfWeek());
            // There is no previous map on the first load, so no diff is requested.
            reloadEvents(false);
            // Today also passes through the pro check, and the listener receives today's events.
            selectDate(this.today);
            this.binding.yearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int year = CalendarController.this.today.getYear();
                    // The picker counts months from zero, so 1 is subtracted.
                    int monthValue = CalendarController.this.today.getMonthValue() - 1;
                    if (CalendarController.this.selectedDate != null) {
                        year = CalendarController.this.selectedDate.getYear();
                        monthValue = CalendarController.this.selectedDate.getMonthValue() - 1;
                    }
                    CalendarController.this.showMonthYearPicker(monthValue, year);
                }
            });
        } catch (Exception e2) {
            Utility.handleException(e2);
        }
    }

    /**
     * Rebuilds eventsByDate from the database's groupByCreatedDate map, keyed by each DayEvents'
     * own date field. With z true and a previous map present, refreshChangedDates repaints the
     * dates that gained or lost an entry and resends the selected date's events. With z false
     * nothing is repainted here, so cells show new dots only when they are next bound.
     */
    public void reloadEvents(boolean z) {
        try {
            // The map is cleared before the query, so if the query throws it stays empty and no
            // dots show until the next reload.
            this.eventsByDate.clear();
            LinkedHashMap<LocalDate, DayEvents> linkedHashMap = this.loadedEvents;
            this.loadedEvents = this.repository.new Note().groupByCreatedDate();
            for (DayEvents dayEvents : this.loadedEvents.values()) {
                LocalDate localDate = dayEvents.date;
                List<DayEvents> orDefault = this.eventsByDate.getOrDefault(localDate, new ArrayList());
                orDefault.add(dayEvents);
                this.eventsByDate.put(localDate, orDefault);
            }
            if (!z || linkedHashMap == null || this.loadedEvents == null) {
                return;
            }
            refreshChangedDates(linkedHashMap, this.loadedEvents);
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * z true switches to week mode, false to month mode. First the target view is scrolled to
     * match. For week mode it picks the selection if it lies in the visible month, else today if
     * today lies there, else day 1 of that month. For month mode it picks the month of the strip's
     * first visible day. Then the grid's height animates over 250 ms between one row, the strip's
     * height, and that height times the number of week rows.
     */
    public void animateCalendarMode(final boolean z) {
        if (z) {
            CalendarMonth cachedMonth = this.calendarView.findFirstVisibleMonth();
            if (cachedMonth == null) {
                return;
            }
            LocalDate atDay = cachedMonth.getYearMonth().atDay(1);
            LocalDate localDate2 = selectedDate;
            if (localDate2 == null || atDay.getMonth() != localDate2.getMonth() || atDay.getYear() != selectedDate.getYear()) {
                if (atDay.getMonth() == this.today.getMonth() && atDay.getYear() == this.today.getYear()) {
                    atDay = this.today;
                }
            } else {
                atDay = selectedDate;
            }
            if (atDay == null) {
                return;
            }
            this.weekCalendarView.scrollToWeek(atDay);
        } else {
            LocalDate firstVisibleDate = this.weekCalendarView.findFirstVisibleDay().getDate();
            if (firstVisibleDate == null) {
                return;
            }
            YearMonth yearMonth = YearMonth.of(firstVisibleDate.getYear(), firstVisibleDate.getMonth());
            this.calendarView.scrollToMonth(yearMonth);
        }
        final int height = this.weekCalendarView.getHeight();
        // Example: a month with 6 week rows and a 120 px strip gives 720 px, so week mode animates
        // 720 down to 120 and month mode animates 120 up to 720.
        final int size = this.calendarView.findFirstVisibleMonth().getWeekDays().size() * height;
        ValueAnimator ofInt = ValueAnimator.ofInt(z ? size : height, z ? height : size);
        ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                // Children are laid out again on each frame so the rows follow the changing
                // height.
                CalendarController.this.calendarView.getLayoutParams().height = intValue;
                for (int i = 0; i < CalendarController.this.calendarView.getChildCount(); i++) {
                    CalendarController.this.calendarView.getChildAt(i).requestLayout();
                }
                CalendarController.this.calendarView.requestLayout();
            }
        });
        ofInt.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // For week mode, the strip replaces the grid only once the grid has shrunk to one
                // row.
                if (z) {
                    CalendarController.this.weekCalendarView.setVisibility(View.VISIBLE);
                    CalendarController.this.calendarView.setVisibility(View.INVISIBLE);
                } else {
                    // Back in month mode, the fixed pixel height is replaced with WRAP_CONTENT so
                    // the grid sizes itself to its rows again.
                    CalendarController.this.calendarView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    CalendarController.this.calendarView.requestLayout();
                }
                CalendarController.this.updateHeaderTitle();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                // For month mode, the grid is shown at the start so the user sees it grow.
                if (!z) {
                    CalendarController.this.weekCalendarView.setVisibility(View.INVISIBLE);
                    CalendarController.this.calendarView.setVisibility(View.VISIBLE);
                }
            }
        });
        ofInt.setDuration(250L);
        ofInt.start();
    }

    /**
     * Repaints in both views only the dates that are keys in one map but not the other, meaning
     * days that gained or lost their entry. Dates in both maps are not notified, because a cell's
     * dot depends only on whether an entry exists. The selected date's events are then resent so
     * the listener sees the reloaded data.
     */
    public void refreshChangedDates(LinkedHashMap<LocalDate, DayEvents> linkedHashMap, LinkedHashMap<LocalDate, DayEvents> linkedHashMap2) {
        try {
            Sets.SetView<LocalDate> difference = Sets.difference(linkedHashMap.keySet(), linkedHashMap2.keySet());
            Sets.SetView<LocalDate> difference2 = Sets.difference(linkedHashMap2.keySet(), linkedHashMap.keySet());
            for (LocalDate localDate : difference) {
                this.calendarView.notifyDateChanged(localDate);
                this.weekCalendarView.notifyDateChanged(localDate);
            }
            for (LocalDate localDate2 : difference2) {
                this.calendarView.notifyDateChanged(localDate2);
                this.weekCalendarView.notifyDateChanged(localDate2);
            }
            LocalDate localDate3 = selectedDate;
            if (localDate3 != null) {
                updateDayEvents(localDate3);
            }
        } catch (Exception e) {
            Utility.handleException(e);
        }
    }

    /**
     * Header row holder; the included layout's root must hold one TextView per weekday.
     */
    public class MonthHeaderViewHolder extends ViewContainer {
        public final ViewGroup daysContainer;

        public MonthHeaderViewHolder(View view) {
            super(view);
            this.daysContainer = NestedBinding.bind(view).included.getRoot();
        }
    }

    /**
     * Grid cell holder; day is reassigned on every bind and read when the cell is tapped.
     */
    public class DayViewHolder extends ViewContainer {
        public CalendarDay day;
        public final FrameTextBinding binding;

        public DayViewHolder(View view) {
            super(view);
            this.binding = FrameTextBinding.bind(view);
            view.setOnClickListener(view2 -> onDayClick(view2));
        }

        private void onDayClick(View view) {
            // Taps on days of the displayed month select directly. Taps on other months' days go
            // through selectOutDate, so the grid also scrolls to that month.
            if (this.day.getPosition() == DayPosition.MonthDate) {
                CalendarController.this.selectDate(this.day.getDate());
            } else {
                CalendarController.this.selectOutDate(this.day.getDate());
            }
        }
    }

    /**
     * Week-strip cell holder, bound by bindWeekDayCell and read on tap through day.
     */
    public class WeekDayViewHolder extends ViewContainer {
        WeekDay day;
        public final FrameTextBinding binding;
        TextView dayText;

        public WeekDayViewHolder(View view) {
            super(view);
            this.binding = FrameTextBinding.bind(view);
            this.dayText = FrameTextBinding.bind(view).textView;
            view.setOnClickListener(view2 -> onWeekDayClick(view2));
        }

        private void onWeekDayClick(View view) {
            // Taps on days outside the range go to selectOutDate, which does nothing while the
            // strip is the visible view.
            if (this.day.getPosition() == WeekDayPosition.RangeDate) {
                CalendarController.this.selectDate(this.day.getDate());
            } else {
                CalendarController.this.selectOutDate(this.day.getDate());
            }
        }
    }
}
