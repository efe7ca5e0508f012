/*
 * Static helpers of several kinds: pairing two primitive consumers, building standalone weekday
 * and month name tables, exact long add, subtract and multiply that throw ArithmeticException on
 * overflow, floor division and modulus, non-null immutable entries and lists, and a set-once
 * compare-and-swap. f and g fill a caller-supplied map keyed by TextStyle, and they rely on d and
 * e to format one fixed date per key. The other methods stand alone and keep no state.
 */
package j$.com.android.tools.r8;

import j$.time.format.TextStyle;
import j$.util.Objects;
import j$.util.function.b_2;
import j$.util.function.e_2;
import j$.util.function.f_2;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import sun.misc.Unsafe;

public abstract class a_2 {
  /**
   * Each of these three puts two consumers of the same primitive type into b_2, e_2 or f_2; only
   * the second argument is null-checked here.
   */
  public static b_2 a(final DoubleConsumer first, DoubleConsumer second) {
    Objects.requireNonNull(second);
    return new b_2(first, second);
  }

  public static e_2 b(final IntConsumer first, IntConsumer second) {
    Objects.requireNonNull(second);
    return new e_2(first, second);
  }

  public static f_2 c(final LongConsumer first, LongConsumer second) {
    Objects.requireNonNull(second);
    return new f_2(first, second);
  }

  // Formats the given day of February 2016 (UTC) with the pattern.
  private static String d(int day, String pattern, Locale locale) {
    // Both the formatter and the calendar use UTC, so midnight of the chosen day cannot shift to a
    // neighbouring date when formatted.
    TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
    DateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
    simpleDateFormat.setTimeZone(timeZoneUTC);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(timeZoneUTC);
    calendar.set(2016, 1, day, 0, 0, 0);
    return simpleDateFormat.format(calendar.getTime());
  }

  // Formats the given month (UTC) with the pattern.
  private static String e(int month, String pattern, Locale locale) {
    TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
    DateFormat simpleDateFormat = new SimpleDateFormat(pattern, locale);
    simpleDateFormat.setTimeZone(timeZoneUTC);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(timeZoneUTC);
    // The default calendar is lenient, so day 0 rolls back to the last day of the previous month,
    // and month index i yields calendar month number i; for example, e(1, ...) formats 31 January.
    calendar.set(0, month, 0, 0, 0, 0);
    return simpleDateFormat.format(calendar.getTime());
  }

  /**
   * dateFormatSymbols supplies only the loop count; the names themselves come from formatting
   * dates with the c patterns in the given locale.
   */
  public static void f(HashMap map, DateFormatSymbols dateFormatSymbols, Locale locale) {
    int length = dateFormatSymbols.getWeekdays().length;
    Map fullNames = new LinkedHashMap();
    Map narrowNames = new LinkedHashMap();
    Map shortNames = new LinkedHashMap();
    // For the standard 8-entry weekday array, i runs from 1 to 7; 1 February 2016 is a Monday, so
    // key 1 is Monday through key 7, Sunday.
    for (int i = 1; i < length; i++) {
      String fullName = d(i, "cccc", locale);
      // Keys are the loop index as a long, starting at 1 and excluding length.
      long key = (long) i;
      fullNames.put(key, fullName);
      // The narrow name is the first code point of the full name, and charCount keeps a surrogate
      // pair whole; an empty full name would make codePointAt throw.
      narrowNames.put(key, fullName.substring(0, Character.charCount(fullName.codePointAt(0))));
      shortNames.put(key, d(i, "ccc", locale));
    }
    // With length 0 nothing is stored; with length 1 the loop never runs and empty maps are
    // stored.
    if (length > 0) {
      map.put(TextStyle.FULL_STANDALONE, fullNames);
      map.put(TextStyle.NARROW_STANDALONE, narrowNames);
      map.put(TextStyle.SHORT_STANDALONE, shortNames);
    }
  }

  /**
   * Works like f for months, using the L patterns; for the usual 13-entry months array, keys run
   * from 1 to 12.
   */
  public static void g(HashMap map, DateFormatSymbols dateFormatSymbols, Locale locale) {
    int length = dateFormatSymbols.getMonths().length;
    Map fullNames = new LinkedHashMap();
    Map narrowNames = new LinkedHashMap();
    Map shortNames = new LinkedHashMap();
    for (int i = 1; i < length; i++) {
      String fullName = e(i, "LLLL", locale);
      long key = (long) i;
      fullNames.put(key, fullName);
      narrowNames.put(key, fullName.substring(0, Character.charCount(fullName.codePointAt(0))));
      shortNames.put(key, e(i, "LLL", locale));
    }
    if (length > 0) {
      map.put(TextStyle.FULL_STANDALONE, fullNames);
      map.put(TextStyle.NARROW_STANDALONE, narrowNames);
      map.put(TextStyle.SHORT_STANDALONE, shortNames);
    }
  }

  // Adds two longs, throwing on overflow.
  public static long h(long x, long y) {
    long sum = x + y;
    // Overflow happens only when x and y share a sign and the sum's sign differs from x:
    // Long.MAX_VALUE + 1 wraps negative and throws.
    if (!(((x ^ y) < 0) | ((x ^ sum) >= 0))) {
      throw new ArithmeticException();
    }
    return sum;
  }

  public static AbstractMap.SimpleImmutableEntry i(String key, String value) {
    return new AbstractMap.SimpleImmutableEntry(Objects.requireNonNull(key), Objects.requireNonNull(value));
  }

  // Copies the elements into an unmodifiable list, rejecting nulls.
  public static List j(Object[] elements) {
    // The list is presized to the array length; the caller's array is not kept.
    ArrayList list = new ArrayList(elements.length);
    for (Object element : elements) {
      list.add(Objects.requireNonNull(element));
    }
    return Collections.unmodifiableList(list);
  }

  // Sets the field from null to value; fails once another value is present.
  public static boolean k(Unsafe unsafe, Object target, long offset, Object value) {
    // Loops because the swap can fail while the field still reads null; it returns false only
    // after seeing a non-null value, and true once this call stored value.
    while (!unsafe.compareAndSwapObject(target, offset, null, value)) {
      if (unsafe.getObject(target, offset) != null) {
        return false;
      }
    }
    return true;
  }

  // Floor modulus of two longs.
  public static long l(long x, long y) {
    long remainder = x % y;
    if (remainder == 0) {
      return 0L;
    }
    // (x ^ y) >> 63 | 1 is -1 when the signs differ and 1 otherwise. For example, l(-7, 3): -7 % 3
    // = -1, the signs differ, so the result is -1 + 3 = 2.
    return ((x ^ y) >> 63 | 1L) <= 0 ? remainder + y : remainder;
  }

  // Floor division of two longs.
  public static long m(long x, long y) {
    long quotient = x / y;
    // The truncated quotient is lowered only when the division is inexact and the signs differ:
    // m(-7, 3) truncates to -2, the remainder -1 is nonzero, and the signs differ, giving -3.
    return x - (y * quotient) == 0 ? quotient : ((x >> 63) ^ (y >> 63)) < 0 ? quotient - 1 : quotient;
  }

  // Multiplies two longs, throwing on overflow.
  public static long n(long x, long y) {
    // Above 65 the product always fits: n(3, 4) sums 62 + 0 + 61 + 0 = 123 and returns 12
    // directly.
    int leadingZeros = Long.numberOfLeadingZeros(x) + Long.numberOfLeadingZeros(~x) + Long.numberOfLeadingZeros(y) + Long.numberOfLeadingZeros(~y);
    if (leadingZeros > 65) {
      return x * y;
    }
    // At 64 or 65 the product is checked by dividing back; x < 0 with y == Long.MIN_VALUE is
    // excluded because that division would wrap and falsely match.
    if ((leadingZeros >= 64) && ((x >= 0) | (y != Long.MIN_VALUE))) {
      long product = x * y;
      if ((x == 0) || (product / x == y)) {
        return product;
      }
    }
    // Below 64 it throws without multiplying: n(1L << 32, 1L << 32) sums 31 + 0 + 31 + 0 = 62.
    throw new ArithmeticException();
  }

  // Subtracts two longs, throwing on overflow.
  public static long o(long x, long y) {
    long difference = x - y;
    // Overflow happens only when x and y differ in sign and the result's sign differs from x:
    // o(Long.MIN_VALUE, 1) wraps to Long.MAX_VALUE and throws.
    if (!(((y ^ x) >= 0) | ((x ^ difference) >= 0))) {
      throw new ArithmeticException();
    }
    return difference;
  }
}
