/*
 * Checks that DateFormatUtil.isToday, given epoch seconds as a string, answers "今天" for the
 * current moment and "" for the same time a month or a year back, or for the text "null".
 */
package com.weldero.msater.utils.countdown;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** "今天" beside an order's time in the hall, the grab page and the chat: only for today. */
public class DateFormatUtilTest {

    private static String secondsOf(Calendar calendar) {
        return String.valueOf(calendar.getTimeInMillis() / 1000);
    }

    @Test
    public void todayIsTodayButTheSameDayOfAnotherMonthIsNot() {
        Calendar now = Calendar.getInstance();
        assertEquals("今天", DateFormatUtil.isToday(secondsOf(now)));
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Going back a month clamps the day (31 March gives 28 or 29 February), so the same-day
        // case is checked only when the day of the month stayed the same.
        if (lastMonth.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
            assertEquals("", DateFormatUtil.isToday(secondsOf(lastMonth)));
        }
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        assertEquals("", DateFormatUtil.isToday(secondsOf(lastYear)));
        assertEquals("", DateFormatUtil.isToday("null"));
    }
}
