// Stand-in for the tax base module (kd.taxc.bdtaxr): date helpers on java.util.Calendar in the
// default time zone. Text dates are "yyyy-MM-dd"; every computed date is at midnight. Not the real library.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    // "yyyy-MM-dd"; text after the date (e.g. a time) is ignored. Null or blank gives null.
    public static Date stringToDate(String text) {
        return stringToDate(text, DATE_PATTERN);
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date of pattern " + pattern + ": " + text, e);
        }
    }

    // Accepts "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd".
    public static Date stringToDate2(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        return stringToDate(t, t.length() > DATE_PATTERN.length() ? DATE_TIME_PATTERN : DATE_PATTERN);
    }

    // "yyyy-MM-dd"; null gives null.
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    // 1 to 12.
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    // Number of calendar months the period start..end spans, both months counted:
    // 2024-01-01..2024-03-31 gives 3, a single month gives 1.
    public static int getMonthDiff(Date start, Date end) {
        Calendar s = calendar(start);
        Calendar e = calendar(end);
        return (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12
                + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
    }

    public static Date addYear(Date date, int years) {
        Calendar c = calendar(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = calendar(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    // The day itself at midnight.
    public static Date getDayFirst(Date date) {
        return midnight(date).getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = midnight(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = midnight(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    // Same as getLastDateOfMonth (last day at midnight).
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getFirstDateOfSeason(Date date) {
        Calendar c = midnight(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        return c.getTime();
    }

    public static Date getLastDateOfSeason(Date date) {
        Calendar c = midnight(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3 + 2);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static Date getFirstDateOfYear(Date date) {
        Calendar c = midnight(date);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfYear(Date date) {
        Calendar c = midnight(date);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }

    // True when start..end is exactly one whole month ("month"), quarter ("season") or year
    // ("year"); times of day are ignored. Other periods or null dates give false.
    public static boolean validDateRange(String period, Date start, Date end) {
        if (period == null || start == null || end == null) {
            return false;
        }
        Date first;
        Date last;
        switch (period) {
            case "month":
                first = getFirstDateOfMonth(start);
                last = getLastDateOfMonth(start);
                break;
            case "season":
                first = getFirstDateOfSeason(start);
                last = getLastDateOfSeason(start);
                break;
            case "year":
                first = getFirstDateOfYear(start);
                last = getLastDateOfYear(start);
                break;
            default:
                return false;
        }
        return format(first).equals(format(start)) && format(last).equals(format(end));
    }

    private static Calendar calendar(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("date is null");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    private static Calendar midnight(Date date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
