/*
 * Checks DateHelper's special-day tests, its list of dates, and its year roll-over for timestamps.
 * The date-list test walks a Calendar forward from today one day at a time and rebuilds the
 * expected list on its own. It drops the Christmas break, the listed Monday holidays and Easter
 * Monday, and keeps a Sunday only when it is Mother's or Father's Day. The result must match
 * getDates exactly.
 */
package com.velvifen.bloomtown.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DateHelperTest {

    /**
     * Milliseconds in 24 hours, used for day offsets and for rounding gaps to whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Calendar day(int year, int month, int dayOfMonth) {
        // Noon keeps the instant well inside its calendar day, so offsets of a few hours cannot
        // move it to another date.
        return new GregorianCalendar(year, month, dayOfMonth, 12, 0);
    }

    @Test
    public void mothersDayIsThreeWeeksBeforeEasterAndFathersDayTheThirdSundayOfJune() {
        // Easter 2024 fell on 31 March, so three weeks earlier gives 10 March. Easter 2025 fell on
        // 20 April, which gives 30 March.
        assertTrue(DateHelper.isMothersDay(day(2024, Calendar.MARCH, 10).getTime()));
        assertTrue(DateHelper.isMothersDay(day(2025, Calendar.MARCH, 30).getTime()));
        assertFalse(DateHelper.isMothersDay(day(2024, Calendar.MARCH, 17).getTime()));
        // June 2024 had Sundays on the 2nd, 9th and 16th, so the 16th is the third.
        assertTrue(DateHelper.isFathersDay(day(2024, Calendar.JUNE, 16).getTime()));
        assertFalse(DateHelper.isFathersDay(day(2024, Calendar.JUNE, 9).getTime()));
        assertFalse(DateHelper.isFathersDay(day(2024, Calendar.JULY, 21).getTime()));
    }

    @Test
    public void aYearOfDatesSkipsHolidaysAndSundaysButKeepsMothersAndFathersDay() {
        // An argument of 364 covers 365 days, from today (i = 0) through i = 364.
        List<String> dates = DateHelper.getDates(364, true, true);
        List<String> expected = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i <= 364; i++, cal.add(Calendar.DATE, 1)) {
            String date = DateHelper.getDate(cal.getTimeInMillis(), true);
            int month = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            // Dates from 23 December through 8 January are closed.
            boolean christmas = (month == Calendar.DECEMBER && dayOfMonth > 22) || (month == Calendar.JANUARY && dayOfMonth < 9);
            boolean sunday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            boolean monday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
            // First Mondays of May, June and August and the last Monday of October are bank holidays.
            boolean bankHoliday = monday && ((dayOfMonth <= 7 && (month == Calendar.MAY || month == Calendar.JUNE || month == Calendar.AUGUST))
                    || (month == Calendar.OCTOBER && dayOfMonth > 24));
            // Easter Monday falls 22 days after Mother's Day, because Easter Sunday is 21 days
            // after it.
            boolean easterMonday = monday && DateHelper.isMothersDay(new java.util.Date(cal.getTimeInMillis() - 22 * DAY));
            if (christmas || bankHoliday || easterMonday) {
                // The date is used as the failure message, so a failing run names the day.
                assertFalse(date, dates.contains(date));
            } else if (sunday) {
                boolean special = DateHelper.isMothersDay(cal.getTime()) || DateHelper.isFathersDay(cal.getTime());
                assertEquals(date, special, dates.contains(date));
                if (special) {
                    expected.add(date);
                }
            } else {
                expected.add(date);
            }
        }
        // This comparison also fixes the order and rules out extra dates.
        assertEquals(expected, dates);
    }

    @Test
    public void timestampRollsPastDatesIntoNextYear() {
        long now = System.currentTimeMillis();
        // Yesterday has passed this year, so its timestamp must roll into the next year.
        long yesterday = DateHelper.getTimestampWithYear(DateHelper.getDate(now - DAY, false), false);
        long today = DateHelper.getTimestampWithYear(DateHelper.getDate(now, true), true);
        long tomorrow = DateHelper.getTimestampWithYear(DateHelper.getDate(now + DAY, false), false);

        assertTrue(today <= now && now - today < DAY);
        // Rounding absorbs the hour that a daylight-saving change adds or removes.
        assertEquals(1, Math.round((tomorrow - today) / (double) DAY));
        long ahead = Math.round((yesterday - today) / (double) DAY);
        // The gap is 365 days, or 364 when the span lacks a 29 February.
        assertTrue(String.valueOf(ahead), ahead == 364 || ahead == 365);
    }
}
