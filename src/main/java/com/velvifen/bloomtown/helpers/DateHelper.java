/*
 * Builds readable day labels such as "02nd May (Thu)" and turns such a label back into a
 * timestamp. getDates walks forward one day at a time from today or tomorrow. It keeps each day
 * that is not a holiday, and it drops Sundays except Mother's Day and Father's Day. isHoliday
 * combines Easter Monday, four rule-based Monday bank holidays and a Christmas break. Easter
 * Sunday is computed arithmetically and Mother's Day is derived from it. Apart from the
 * daySuffixes table, the helpers share no state; each builds its own Calendar in the default time
 * zone.
 */
package com.velvifen.bloomtown.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateHelper
{
    /**
     * Ordinal suffixes indexed by day of month (1 to 31); index 0 is never read because
     * DAY_OF_MONTH starts at 1. For example, day 22 gives "nd", day 11 gives "th" and day 31 gives
     * "st".
     */
    public static String[] daySuffixes = new String[]
    {
        "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
        "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
        "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
        "th", "st"
    };

    /**
     * Shorthand for unlabelled weekdays starting today, examining count + 1 days.
     */
    public static ArrayList<String> getDates(int count)
    {
        return DateHelper.getDates(count, false, true);
    }

    /**
     * Returns labels in date order, starting today, or tomorrow when includeToday is false. The
     * inclusive loop bound examines count + 1 consecutive days and drops excluded ones, so the
     * list can be shorter. A count of 0 examines one day, and a negative count gives an empty
     * list. A null weekDay or includeToday throws NullPointerException when unboxed.
     */
    public static ArrayList<String> getDates(int count, Boolean weekDay, Boolean includeToday)
    {
        ArrayList<String> dates = new ArrayList<>();
        Calendar cal = Calendar.getInstance();

        if (!includeToday)
        {
            cal.add(Calendar.DATE, 1);
        }

        for (int i = 0; i <= count; i++)
        {
            // The day is zero-padded to two digits, which lets getTimestampWithYear read it from
            // the first two characters.
            DateFormat dayFormat = new SimpleDateFormat("dd");
            DateFormat monthFormat;

            if (weekDay)
            {
                // Month name plus abbreviated weekday in the default locale, for example "May
                // (Thu)" in English.
                monthFormat = new SimpleDateFormat("MMMM (EE)");
            }
            else
            {
                monthFormat = new SimpleDateFormat("MMMM");
            }

            int day = cal.get(Calendar.DAY_OF_MONTH);

            // Example: 2 May 2024 with weekDay gives "02" + "nd" + " " + "May (Thu)" = "02nd May
            // (Thu)".
            String date = dayFormat.format(cal.getTime()) + daySuffixes[day] + " " + monthFormat.format(cal.getTime());

            // Holiday check
            if( !isHoliday(cal.getTime()) ) {
                // Sunday check
                if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    // A day reaches this point only if it is not a holiday and not a Sunday. A
                    // Sunday is kept only as Mother's Day or Father's Day, and both always fall on
                    // a Sunday.
                    dates.add(date);
                } else {
                    if (isMothersDay(cal.getTime())) {
                        dates.add(date);
                    } else if (isFathersDay(cal.getTime())) {
                        dates.add(date);
                    }
                }
            }

            // Advancing after the checks makes the first examined day the starting day itself.
            cal.add(Calendar.DATE, 1);
        }

        return dates;
    }

    /**
     * Same label format as getDates for one epoch-millisecond timestamp, with no holiday or Sunday
     * filtering.
     */
    public static String getDate(long timestamp, Boolean weekDay)
    {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(timestamp);

        DateFormat dayFormat = new SimpleDateFormat("dd");
        DateFormat monthFormat;

        if (weekDay)
        {
            monthFormat = new SimpleDateFormat("MMMM (EE)");
        }
        else
        {
            monthFormat = new SimpleDateFormat("MMMM");
        }

        int day = cal.get(Calendar.DAY_OF_MONTH);

        String date = dayFormat.format(cal.getTime()) + daySuffixes[day] + " " + monthFormat.format(cal.getTime());

        return date;
    }

    /**
     * Parses a getDate/getDates label back to epoch milliseconds at local midnight, choosing the
     * year so the date is today or later. A month/day earlier than today rolls into next year: on
     * 10 May, "05th May" gives 5 May next year, while "10th May" stays in this year.
     */
    public static long getTimestampWithYear(String targetDate, Boolean containsWeekDay)
    {
        // Current date
        Calendar cal = Calendar.getInstance();
        // Today's day and month are captured before cal is reused for parsing, because the
        // rollover test needs them.
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = cal.get(Calendar.MONTH);

        // Target date
        int targetDay = Integer.parseInt(targetDate.substring(0, 2));
        int targetYear = cal.get(Calendar.YEAR);

        // Only the month parsing is guarded; the day parse above runs outside the try, so a label
        // without two leading digits throws NumberFormatException to the caller.
        try
        {
            // Skips the two-digit day, the two-letter suffix and the space, so "05th May (Thu)"
            // becomes "May (Thu)".
            String month = targetDate.substring(5);

            if (containsWeekDay)
            {
                // Drops the last six characters, for example " (Thu)", leaving "May".
                month = month.substring(0, month.length() - 6);
            }

            // Parsing just a month name yields the first of that month in 1970 at midnight; only
            // its MONTH field is used, and its zeroed time of day carries into the result.
            Date monthDate = new SimpleDateFormat("MMMM").parse(month);

            cal.setTime(monthDate);

            int targetMonth = cal.get(Calendar.MONTH);

            if (currentMonth > targetMonth || (currentMonth == targetMonth && currentDay > targetDay ))
            {
                targetYear = targetYear + 1;
            }

            // Replaces year, month and day while keeping the midnight time taken from the parsed
            // month.
            cal.set(targetYear, targetMonth, targetDay);
        }
        catch(Exception e)
        {
            // Unparseable date: keep the current time
        }

        // If the month could not be parsed, cal was never reset, so the current time is returned.
        return cal.getTimeInMillis();
    }

    /**
     * Check to see if supplied date is Fathers day
     */
    public static boolean isFathersDay(Date date) {
        // True only for the third Sunday of June, for example 16 June 2024; the time of day is
        // ignored.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int dayOrdinal = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        int month = cal.get(Calendar.MONTH);

        if (day == Calendar.SUNDAY && dayOrdinal == 3 && month == Calendar.JUNE) {
            return true;
        }

        return false;
    }

    /**
     * Check to see if the supplied date is Mothers day
     */
    public static boolean isMothersDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // Compared against Mother's Day of the date's own calendar year.
        Date mothersDay = getMothersDay(year);

        return isSameDay(date,mothersDay);
    }

    /**
     * Calculate mothers day date given the easter sunday
     */
    private static Date getMothersDay(int year) {
        // Three weeks before Easter Sunday; Easter on 31 March 2024 gives 10 March 2024.
        Date easterSunday = getEasterSunday(year);
        Calendar cal = Calendar.getInstance();
        cal.setTime(easterSunday);
        cal.add(Calendar.DATE, -21);
        Date mothersDay = cal.getTime();

        return mothersDay;
    }

    /**
     * Calculate easter sunday for given year
     */
    private static Date getEasterSunday(int year) {
        // Anonymous Gregorian Easter computation; month comes out as 3 or 4. Example for 2024:
        // a=10, b=20, c=24, h=4, L=5, m=0, so month = 123/31 = 3 and day = 123%31 + 1 = 31, giving
        // 31 March.
        int a = year % 19,
                b = (int) Math.floor(year / 100.0),
                c = year % 100,
                d = (int) Math.floor(b / 4.0),
                e = b % 4,
                f = (int) Math.floor((b + 8) / 25.0),
                g = (int) Math.floor((b - f + 1) / 3.0),
                h = (19 * a + b - d - g + 15) % 30,
                i = (int) Math.floor(c / 4.0),
                k = c % 4,
                L = (32 + 2 * e + 2 * i - h - k) % 7,
                m = (int) Math.floor((a + 11 * h + 22 * L) / 451.0),
                month = (int) Math.floor((h + L - 7 * m + 114) / 31.0),
                day = ((h + L - 7 * m + 114) % 31) + 1;

        // Calendar months are zero-based
        month = month - 1;

        // Only year, month and day are set, so the time of day stays at the current time; callers
        // compare through isSameDay, which ignores it.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        Date date = cal.getTime();

        return date;
    }

    /**
     * Check to see if date1 occurs on the same date as date2
     */
    private static boolean isSameDay(Date date1, Date date2) {
        // Same calendar day in the default time zone, judged by year and day-of-year, so differing
        // times within the day still match.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(date1);
        cal2.setTime(date2);

        boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

        return sameDay;
    }

    /**
     * Get easter monday for given year
     */
    private static Date getEasterMonday(int year) {
        // Easter Sunday plus one day, for example 1 April 2024.
        Date easterSunday = getEasterSunday(year);
        Calendar cal = Calendar.getInstance();

        cal.setTime(easterSunday);
        cal.add(Calendar.DATE,1);

        Date easterMonday = cal.getTime();
        return easterMonday;
    }

    /**
     * Retrieve bank holidays
     */
    private static ArrayList<Date> getBankHolidays(int year) {
        // The first Mondays of May, June and August plus the last Monday of October; Easter Monday
        // and the Christmas break are checked separately in isHoliday.
        ArrayList<Date> bankHolidays = new ArrayList<>();
        bankHolidays.add(getFirstMonday(Calendar.MAY, year));
        bankHolidays.add(getFirstMonday(Calendar.JUNE, year));
        bankHolidays.add(getFirstMonday(Calendar.AUGUST, year));
        bankHolidays.add(getLastMondayInOctober(year));

        return bankHolidays;
    }

    /**
     * Check to see if date is in christmas break
     */
    private static Boolean isInChristmasBreak(Date date) {
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTime(date);

        int month = calCurrent.get(Calendar.MONTH);
        int day = calCurrent.get(Calendar.DAY_OF_MONTH);

        // Strict comparisons make the break run from 23 December through 8 January inclusive; 22
        // December and 9 January are not in it.
        if( month == Calendar.DECEMBER && day > 22 ) {
            return true;
        } else if( month == Calendar.JANUARY && day < 9 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check to see the date in question is a holiday
     */
    private static Boolean isHoliday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // A holiday is Easter Monday, a bank holiday of the date's own year, or a day inside the
        // Christmas break; every comparison ignores the time of day.
        Date easterMonday = getEasterMonday(year);

        if( !isSameDay(date,easterMonday)) {
            ArrayList<Date> bankHolidays = getBankHolidays(year);

            for (Date holiday : bankHolidays) {
                if (isSameDay(date, holiday)) {
                    return true;
                }
            }

            // Check Christmas break
            if( isInChristmasBreak(date) ) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Retrieve first monday of month
     */
    private static Date getFirstMonday(int month, int year) {
        // Calendar resolves the date from the weekday and week-in-month fields once month and year
        // are set; the time of day stays at the current time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK_IN_MONTH,1);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);

        return cal.getTime();
    }

    /**
     * Retrieve the last monday of october for the supplied year
     */
    private static Date getLastMondayInOctober(int year) {
        Calendar cal = Calendar.getInstance();
        // Step back from the first of November to the last day of October
        cal.set(Calendar.MONTH, Calendar.NOVEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        // Stepping back from 1 November lands on 31 October whatever today is. The loop then walks
        // back at most six days to a Monday, for example 28 October 2024.
        cal.add(Calendar.DAY_OF_MONTH,-1);

        while( cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            cal.add(Calendar.DAY_OF_MONTH,-1);
        }

        return cal.getTime();
    }
}
