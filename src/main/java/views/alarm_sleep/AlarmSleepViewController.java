/*
 * Drives a two-tab screen with an alarm and a sleep timer. The alarm tab schedules an AlarmManager
 * wake-up broadcast to AlarmReceiver. The sleep tab asks the app service to stop playback after a
 * chosen duration. The alarm time and its PendingIntent are static, so they outlive any single
 * controller instance; the time is also persisted in RadioactivePrefs and restored on
 * construction. The sleep label text is kept in the service session instead. Each set handler
 * first calls the matching reset, so a new alarm or timer replaces the previous one rather than
 * adding to it.
 */
package views.alarm_sleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.selsadex.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.StringUtils;

public class AlarmSleepViewController extends RadioactiveViewController
{
	/**
	 * Serves both as the prefs key and as the intent MIME type that AlarmReceiver matches on.
	 */
	public static final String ALARM_TIME_PREFS_KEY = "key_alarm_time";
	public static final String SLEEP_TIME_PREFS_KEY = "key_sleep_time";
	public static final int REQUEST_CODE_ALARM = 210222061;
	public static final int REQUEST_CODE_SLEEP = 210222062;

	/**
	 * Static, so shared by every instance; 0 means no alarm is known, and the constructor then
	 * reloads it from prefs.
	 */
	private static long alarmTime = 0L;
	private static long sleepTime = 0L;

	/**
	 * Kept static so resetAlarm in a later controller instance can still cancel the alarm
	 * scheduled by an earlier one.
	 */
	private static PendingIntent alarmIntent = null;
	private static PendingIntent sleepIntent = null;

	private TimePicker picker_alarm;
	private ImageButton btn_alarm_sleep_alarm;
	private ImageButton btn_alarm_sleep_sleep;

	private ImageButton btn_alarm_set;
	private ImageButton btn_alarm_reset;
	private TextView lbl_alarm;
	private TimePicker picker_sleep;
	private ImageButton btn_sleep_set;
	private ImageButton btn_sleep_reset;
	private TextView lbl_sleep;

	public AlarmSleepViewController(RadioactiveActivity activity, View _controllerView,
	                                IRadioactiveViewListener _listener, boolean _bAutoUpdateCommonUI)
	{
		super(activity, _controllerView, _listener, _bAutoUpdateCommonUI);

		this.btn_alarm_sleep_alarm = (ImageButton) findViewById(R.id.alarm_sleep_alarm);
		this.btn_alarm_sleep_sleep = (ImageButton) findViewById(R.id.alarm_sleep_sleep);

		// GET THE TIME PICKER OBJECT.
		picker_alarm = (TimePicker) findViewById(R.id.alarm_picker);
		btn_alarm_set = (ImageButton) findViewById(R.id.alarm_btn_set);
		btn_alarm_reset = (ImageButton) findViewById(R.id.alarm_btn_reset);
		lbl_alarm = (TextView) findViewById(R.id.alarm_lbl);

		picker_sleep = (TimePicker) findViewById(R.id.sleep_picker);
		// A 24-hour picker starting at 0:00 reads as a duration of hours and minutes rather than a
		// clock time.
		picker_sleep.setIs24HourView(true);
		btn_sleep_set = (ImageButton) findViewById(R.id.sleep_btn_set);
		btn_sleep_reset = (ImageButton) findViewById(R.id.sleep_btn_reset);
		picker_sleep.setCurrentHour(0);
		picker_sleep.setCurrentMinute(0);
		lbl_sleep = (TextView) findViewById(R.id.sleep_lbl);

		// Routes all six buttons to onClick, which tells them apart by identity.
		this.setOnClickListener(btn_alarm_sleep_alarm, btn_alarm_sleep_sleep, btn_alarm_set, btn_alarm_reset,
				btn_sleep_set, btn_sleep_reset);
		initViewImages();

		// INIT STORED ALARM TIME
		if (alarmTime == 0L)
		{
			// Rebuilds the PendingIntent with the same class, type and request code used when
			// scheduling, which makes the system return the PendingIntent already held by
			// AlarmManager, so resetAlarm can cancel it.
			alarmTime = RadioactivePrefs.shared().getPrefsInt(ALARM_TIME_PREFS_KEY, 0L);
			Intent intent = new Intent(mainActivity, AlarmReceiver.class);
			intent.setType(ALARM_TIME_PREFS_KEY);
			alarmIntent = PendingIntent.getBroadcast(mainActivity, REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// DISPLAY STORED ALARM TIME, IF ANY
		if (alarmTime > 0L)
		{
			// The stored value is an instant in milliseconds; after() compares instants, so the
			// label appears only for an alarm still in the future. An alarm that has already fired
			// leaves the label blank.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
			cal.setTimeInMillis(alarmTime);

			if (cal.after(Calendar.getInstance()))
			{
				Date date = cal.getTime();
				SimpleDateFormat format = new SimpleDateFormat("hh:mm aa");
				String dateString = format.format(date);
				lbl_alarm.setText(mainActivity.themesManager.getText("alarm_timer_set").replace("<TIME>", dateString));
			}
		}
		// The set handler stores this text and resetSleep blanks it, so an empty value means no
		// timer is shown.
		String toShow = mainActivity.service.Session__getValue(SLEEP_TIME_PREFS_KEY);
		if (!StringUtils.IsNullOrEmpty(toShow))
		{
			lbl_sleep.setText(toShow);
		}
	}

	@Override
	public void initViewImages()
	{
		super.initViewImages();
		ThemesManager themeManager = mainActivity.themesManager;

		findViewById(R.id.alarm_sleep_banner)
				.setBackgroundDrawable(themeManager.getImageDrawable("alarm_hdr_base"));
		btn_alarm_sleep_alarm.setImageDrawable(themeManager.getButtonDrawable("alarm_btn_tab_alarm"));
		btn_alarm_sleep_sleep.setImageDrawable(themeManager.getButtonDrawable("alarm_btn_tab_sleep"));

		btn_alarm_set.setImageDrawable(themeManager.getButtonDrawable("alarm_btn_save"));
		btn_alarm_reset.setImageDrawable(themeManager.getButtonDrawable("alarm_btn_clear"));

		btn_sleep_set.setImageDrawable(themeManager.getButtonDrawable("alarm_btn_savesleep"));
		btn_sleep_reset.setImageDrawable(themeManager.getButtonDrawable("alarm_btn_clearsleep"));
	}

	/**
	 * The two tab buttons swap which content layout is visible; the other buttons set or clear the
	 * alarm or the sleep timer.
	 */
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if (v == this.btn_alarm_sleep_alarm)
		{
			View alarmLayout = findViewById(R.id.alarm__content_layout);
			alarmLayout.setVisibility(View.VISIBLE);
			View sleepLayout = findViewById(R.id.sleep__content_layout);
			sleepLayout.setVisibility(View.GONE);
		}
		else if (v == this.btn_alarm_sleep_sleep)
		{
			View alarmLayout = findViewById(R.id.alarm__content_layout);
			alarmLayout.setVisibility(View.GONE);
			View sleepLayout = findViewById(R.id.sleep__content_layout);
			sleepLayout.setVisibility(View.VISIBLE);
		}
		else if (v == btn_alarm_set)
		{
			// Cancelling first keeps at most one alarm pending from this screen.
			this.resetAlarm();
			// CLEAR THE FOCUS FROM THE TIME PICKER. THIS IS TO FORCE THE TIME PICKER TO UPDATE ITS VALUE.
			this.picker_alarm.clearFocus();
			this.btn_alarm_set.setSelected(true);
			// GET THE VALUES FROM THE TIME PICKER OBJECT.
			int hour_24 = this.picker_alarm.getCurrentHour();
			// Converts to a 12-hour label: 0 gives 12 AM, 12 gives 12 PM, 15 gives 3 PM.
			int hour_AMPM = hour_24;
			boolean isPM;
			if (hour_AMPM >= 12)
			{
				isPM = true;
			}
			else
			{
				isPM = false;
			}
			if (isPM)
			{
				hour_AMPM -= 12;
			}
			if (hour_AMPM == 0)
			{
				hour_AMPM = 12;
			}
			int min = this.picker_alarm.getCurrentMinute();

			// Targets today at the picked hour and minute, with seconds zeroed.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour_24);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, 0);

			// SET THE ALARM TIME SCHEDULE
			if (!cal.after(Calendar.getInstance()))
			{
				// A time now or already past moves to tomorrow; picking 07:00 at 08:15 schedules
				// 07:00 the next day.
				cal.add(Calendar.DATE, 1);
			}

			Intent intent = new Intent(mainActivity, AlarmReceiver.class);
			intent.setType(ALARM_TIME_PREFS_KEY);
			alarmIntent = PendingIntent.getBroadcast(mainActivity, REQUEST_CODE_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Persisting the time and keeping it in the static lets a rebuilt controller redisplay
			// it.
			RadioactivePrefs.shared().setPrefsLong(ALARM_TIME_PREFS_KEY, (alarmTime = cal.getTimeInMillis()));

			// SET THE TIMER THAT WILL TRIGGER THE PENDING INTENT / BROADCAST RECEIVER
			AlarmManager am = (android.app.AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at wall-clock time even if the device sleeps; the label below
			// builds the time by hand with minutes zero-padded, so 19:05 shows as 7:05PM.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
			// INFORM USER ALARM HAS BEEN SET
			lbl_alarm.setText(mainActivity.themesManager.getText("alarm_timer_set").replace("<TIME>",
					hour_AMPM + ":" + (min > 9 ? "" : "0") + min + (isPM ? "PM" : "AM")));

			this.btn_alarm_reset.setVisibility(View.VISIBLE);
			this.btn_alarm_reset.setEnabled(true);
		}
		else if (v == btn_alarm_reset)
		{
			this.resetAlarm();
		}
		else if (v == btn_sleep_set)
		{
			// Stops any running playback timer before starting a new one.
			this.resetSleep();
			// CLEAR THE FOCUS FROM THE TIME PICKER. THIS IS TO FORCE THE TIME PICKER TO UPDATE ITS VALUE.
			this.picker_sleep.clearFocus();
			this.btn_sleep_set.setSelected(true);

			int hours = this.picker_sleep.getCurrentHour();
			int mins = this.picker_sleep.getCurrentMinute();
			// 0:00 is rejected with a toast; because resetSleep already ran, the earlier timer
			// stays cancelled.
			if (hours == 0 && mins == 0)
			{
				Toast.makeText(mainActivity, "Time cannot be 0", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The end time is used only for the label; the service gets the duration, e.g. 1 h
				// 30 min gives 5,400,000 ms.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR_OF_DAY, hours);
				cal.add(Calendar.MINUTE, mins);
				this.mainActivity.service.activateStopPlaybackTimer(hours * 60 * 60 * 1000L + mins * 60 * 1000L);
				Date date = cal.getTime();
				SimpleDateFormat format = new SimpleDateFormat("hh:mm aa");
				String dateString = format.format(date);

				String toDisplay = mainActivity.themesManager.getText("sleep_timer_set").replace("<TIME>", dateString);
				// Stored in the session so the constructor can show it again on a later visit.
				mainActivity.service.Session__setValue(SLEEP_TIME_PREFS_KEY, toDisplay);
				lbl_sleep.setText(toDisplay);
				Toast.makeText(mainActivity, mainActivity.themesManager.getText("sleep_timer_duration_set").replace("<DURATION>", hours + "hour(s) and " + mins + "minute(s)"), Toast.LENGTH_SHORT).show();
				this.btn_sleep_reset.setVisibility(View.VISIBLE);

				this.btn_sleep_reset.setEnabled(true);
			}
		}
		else if (v == this.btn_sleep_reset)
		{
			this.resetSleep();
		}
	}

	/**
	 * Cancels the scheduled broadcast if a PendingIntent exists, then clears the static time, the
	 * prefs entry and the label, and hides the clear button.
	 */
	public void resetAlarm()
	{
		if (alarmIntent != null)
		{
			AlarmManager am = (android.app.AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
			am.cancel(alarmIntent);
		}
		// A rebuilt controller then shows no alarm
		alarmTime = 0L;
		RadioactivePrefs.shared().removePrefsObjects(ALARM_TIME_PREFS_KEY);
		lbl_alarm.setText(""); // CLEAR ALARM NOTIFICATION
		this.btn_alarm_reset.setVisibility(View.INVISIBLE);
		this.btn_alarm_reset.setEnabled(false);
	}

	/**
	 * Stops the service timer, blanks both the label and the session copy of its text, and hides
	 * the clear button.
	 */
	public void resetSleep()
	{
		this.mainActivity.service.deactivateStopPlaybackTimer();
		lbl_sleep.setText(""); // CLEAR NOTIFICATION IF ANY
		this.btn_sleep_reset.setVisibility(View.INVISIBLE);
		this.btn_sleep_reset.setEnabled(false);
		this.mainActivity.service.Session__setValue(SLEEP_TIME_PREFS_KEY, "");
	}
}
