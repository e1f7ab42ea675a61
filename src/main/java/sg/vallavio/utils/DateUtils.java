/*
 * Converts between Date values and strings in several fixed patterns, and truncates dates to the
 * start of a time frame (15 minutes, hour, day, week, month). SQL and API times are read and
 * written in GMT; the other patterns use the default time zone. Truncation mostly works by
 * formatting with a pattern that drops or zeroes the finer fields and parsing the result back.
 * prepareDateForKey combines truncation with a frame-specific pattern and a letter prefix to build
 * a string key. Each call creates its own SimpleDateFormat.
 */
package sg.vallavio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	public static final String timeFormat = "yyyy-MM-dd HH:mm:ss";
	public static final String newApiTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	// Time frame
	public static final int kTimeFrame_none = 0;
	public static final int kTimeFrame_15min = 15;
	public static final int kTimeFrame_1hr = 60;
	public static final int kTimeFrame_1dayInMinutes = 1440;
	public static final int kTimeFrame_1day = 24;
	public static final int kTimeFrame_1week = 168;
	public static final int kTimeFrame_1month = 30;


	public static final String kDateFormatDay = "yyyyMMdd";
	/**
	 * Uppercase YYYY is the week-based year and ww the week number, so a date near a year boundary
	 * can carry the adjacent year.
	 */
	public static final String kDateFormatWeek = "YYYYww";
	public static final String kDateFormatMonth = "yyyyMM";




	public DateUtils() {
	}


	public static String MakeSQLTime(long time) {
		SimpleDateFormat dataFormatGMT = new SimpleDateFormat(timeFormat);
		// Output is in GMT, so it differs from local clock time by the zone offset.
		dataFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dataFormatGMT.format(time);
	}

	public static String MakeSQLTime(Date date) {
		SimpleDateFormat dataFormatGMT = new SimpleDateFormat(timeFormat);
		dataFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dataFormatGMT.format(date);
	}

	public static Date ParseSQLTime(String time) {
		Date date = null;
		// Null or empty input returns null; an unparsable string also returns null after printing
		// the stack trace.
		if(time==null || "".equals(time)) return date;

		try {
			SimpleDateFormat dataFormatGMT = new SimpleDateFormat(timeFormat);
			dataFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = dataFormatGMT.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static Date ParseNewApiTime(String time) {
		Date date = null;
		if(time==null || "".equals(time)) return date;

		try {
			// The pattern expects a literal T and milliseconds; no zone is read, so the text is
			// taken as GMT.
			SimpleDateFormat dateFormatGMT = new SimpleDateFormat(newApiTimeFormat);
			dateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
			date = dateFormatGMT.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	public static String dateToString(Date date) {
		// Uses the default time zone, unlike the SQL helpers, so it does not round-trip with
		// MakeSQLTime.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		return fmt.format(date);
	}
	public static Date stringToDate(String sDate) {
		Date date = null;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		try {
			// A parse failure is swallowed and null is returned.
			date = fmt.parse(sDate);
		} catch (ParseException e) {

		}
		return date;

	}
	public static Date getTimeSlotHour(Date time) {
		if (time == null) {
			return null;
		} else {
			// The zeros are literal text, not pattern letters: 13:47:22.5 formats as 13:00:00, and
			// parsing that gives the top of the hour with seconds and milliseconds cleared.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:00:00");
			try {
				return fmt.parse(fmt.format(time));
			} catch (ParseException e) {
				return time;
			}
		}
	}

	public static Date getTimeSlot15minutes(Date time) {
		if (time == null) {
			return null;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(time);
			int currentMinute = cal.get(Calendar.MINUTE);
			// Minute 47 gives floor(47/15)=3, times 15 is 45, so the slot starts at :45; any
			// minute from 0 to 59 lands on 0, 15, 30 or 45.
			int currentSlot = (int)Math.floor(currentMinute*1.0/15.0) * 15 % 60;
			cal.set(Calendar.MINUTE, currentSlot);

			// The format round trip writes seconds as literal zeros and drops milliseconds, which
			// the calendar still held.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:mm:00");
			try {
				return fmt.parse(fmt.format(cal.getTime()));
			} catch (ParseException e) {
				return cal.getTime();
			}
		}
	}


	public static Date getCurrentTimeSlotHour() {
		return getTimeSlotHour(new Date());
	}

	public static Date getCurrentTimeSlot15minutes() {
		return getTimeSlot15minutes(new Date());
	}

	public static Date ReformatDate(String format, Date datetime) {
		if (datetime == null) {
			return null;
		} else {
			// Fields missing from the pattern take default values on parse, so "yyyyMM" turns any
			// day of a month into the first of that month at midnight.
			SimpleDateFormat fmt = new SimpleDateFormat(format);
			try {
				Calendar calendar = Calendar.getInstance();
				// Monday as first day of week changes how week patterns group days and which day a
				// parsed week begins on.
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				fmt.setCalendar(calendar);
				return fmt.parse(fmt.format(datetime));

			} catch (ParseException e) {
				// On a parse failure the input is returned unchanged rather than null.
				return datetime;
			}
		}
	}

	//! Return the date truncated to the start of the given time frame
	public static Date getTimeMatchingTimeFrame(int timeFrameType, Date time) {
		if (time == null)
			return null;
		else {
			switch (timeFrameType) {
			// kTimeFrame_none and any unlisted value fall through to return the input untouched.
			case kTimeFrame_none:
				break;
			case kTimeFrame_15min:
				return getTimeSlot15minutes(time);
			case kTimeFrame_1hr:
				return getTimeSlotHour(time);

			case kTimeFrame_1week:
				// Only the week-based year and week number are parsed back; the slashes and "01"
				// are literal, so the day comes from the week start that ReformatDate sets up.
				return ReformatDate("YYYY/ww/01 00:00:00", time);
			case kTimeFrame_1month:
				return ReformatDate("yyyy/MM/01 00:00:00", time);

			case kTimeFrame_1dayInMinutes:
			case kTimeFrame_1day:
				return ReformatDate("yyyy/MM/dd 00:00:00", time);

			default:
				break;
			}
		}
		return time;
	}

	public static String getStringDateDay(Date date) {
		if (date != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			return fmt.format(date);
		} else {
			// A null date yields an empty string, not null.
			return "";
		}
	}

	public static String getStringDateMonth(Date date) {
		if (date != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMM");
			return fmt.format(date);
		} else {
			return "";
		}
	}

	public static Date getDateDay(Date date) {
		// Truncates to midnight of the day, like the day frame in getTimeMatchingTimeFrame.
		return ReformatDate("yyyyMMdd", date);
	}

	public static Date getDateWeek(Date date) {
		return ReformatDate("YYYYww", date);
	}

	public static Date getDateMonth(Date date) {
		return ReformatDate("yyyyMM", date);
	}



	//! Prepare date for key depending of the time frame
	public static String prepareDateForKey(int timeFrameType, Date time) {
		if (time == null)
			return "";
		else {
			String extra = null;
			String dateFormat = "yyyyMMddHHmm";
			// The date is truncated first, so the key pattern never shows finer fields that
			// truncation would have cleared.
			Date timeFrameTime = getTimeMatchingTimeFrame(timeFrameType, time);

			switch (timeFrameType) {
			case kTimeFrame_1hr:
				dateFormat = "yyyyMMddHH";
				extra = "H";
				break;
			case kTimeFrame_1week:
				dateFormat = kDateFormatWeek;
				extra = "W";
				break;
			case kTimeFrame_15min:
				dateFormat = "yyyyMMddHHmm";
				extra = "15m";
				break;
			case kTimeFrame_1month:
				dateFormat = kDateFormatMonth;
				extra = "M";
				break;

			case kTimeFrame_1dayInMinutes:
			case kTimeFrame_1day:
				dateFormat = kDateFormatDay;
				extra = "D";
				break;
			default:
				break;
			}

			// The key is the prefix followed by the truncated date in the default zone; a
			// 15-minute frame at 13:47 gives "15m", then the day digits, then "1345".
			return extra + (new SimpleDateFormat(dateFormat))
					.format(timeFrameTime);
		}
	}
}
