/*
 * Checks that the one-week time frame treats 31 Dec 2025, 18:30 as part of the week starting at
 * midnight on Monday 29 Dec. It also checks that the week is keyed "W202601", week 1 of 2026, not
 * of 2025.
 */
package sg.vallavio.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
	@Test
	public void lateDecemberDayFallsInTheWeekThatStartsTheNextYear() {
		Date newYearsEve = new GregorianCalendar(2025, Calendar.DECEMBER, 31, 18, 30).getTime();
		assertEquals(new GregorianCalendar(2025, Calendar.DECEMBER, 29).getTime(),
				DateUtils.getTimeMatchingTimeFrame(DateUtils.kTimeFrame_1week, newYearsEve));
		assertEquals("W202601", DateUtils.prepareDateForKey(DateUtils.kTimeFrame_1week, newYearsEve));
	}
}
