/*
 * Handles the alarm broadcast that AlarmSleepViewController schedules and brings XMainActivity to
 * the front in a new task. The launch intent carries the time the alarm arrived and an alarm flag.
 * Broadcasts whose MIME type differs from the alarm key are ignored.
 */
package views.alarm_sleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

import net.selsadex.XMainActivity;

public class AlarmReceiver extends BroadcastReceiver
{
	public static final String ALARM_RECEIVED_TIME = "alarm_received_time";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.i("ALARMLOG", "ON RECEIVED ACTIVATED");
			String type = intent.getType();
			if (AlarmSleepViewController.ALARM_TIME_PREFS_KEY.equals(type))
			{
				// A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed for
				// startActivity to launch from here.
				Intent newIntent = new Intent(context, XMainActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.setType(AlarmReceiver.class.toString());
				newIntent.putExtra(ALARM_RECEIVED_TIME, new Date().getTime());
				// Uses the matched type, "key_alarm_time", as a boolean extra so the activity can
				// tell it was started by the alarm.
				newIntent.putExtra(type, true);
				context.startActivity(newIntent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
