/*
 * Keeps running byte totals per data type for the current day, week and month, and stores them as
 * one JSON string in the default shared preferences. shared() builds the process-wide instance
 * through load(), which starts from an empty counter dated today in UTC and replaces it with the
 * saved counter when one parses. shared() then calls updateDate so totals from a past period are
 * zeroed. Callers add bytes with updateUsage, which rolls the period before adding, and persist
 * with save(). fromJSON reads back the day, week, month and usage array that toJSON writes.
 */
package sg.vallavio.analytics.datacounter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

public class DataCounter implements IJSONifyableObject {

	/**
	 * Keyed by data type. fromJSON keys entries by getDataType, so a later entry with the same
	 * type replaces an earlier one.
	 */
	protected HashMap<String, DataUsage> dataUsages;
	/**
	 * Date the totals belong to: day of month, week of year and a 1-based month (Calendar.MONTH +
	 * 1). The callers in this class take all three from a GMT calendar.
	 */
	protected int day;
	protected int month;
	protected int week;
	
	/**
	 * Assigned by every load() call; shared() only triggers a load while this is null.
	 */
	protected static DataCounter sharedInstance;
	/**
	 * Set true after any load() call, whether or not saved data was found or parsed.
	 */
	public static boolean bLoadedFromPrefs = false;
	
	/**
	 * Captured at construction only when RadioactiveApp.shared exists; save() reaches the
	 * preferences through it.
	 */
	protected Context context;
	
	static public final String KJSON_dataUsage = "dataBreakdown";
	
	static public final String KJSON_dataStream = "stream";
	static public final String KJSON_dataOthers = "others";
	static public final String KJSON_dataAll = "all";	
	static public final String kJSON_dataHttp = "http";
	
	static public final String kJSON_month = "month";
	static public final String kJSON_week = "week";
	static public final String kJSON_day = "day";
	
	static final public String kPrefs__dataCounter = "DataCounter";
	
	public int getDay() {
		return day;
	}

	public int getWeek() {
		return week;
	}

	public int getMonth() {
		return month;
	}

	public DataCounter() {
		this(1, 1, 1);
	}
	
	public DataCounter(int _day, int _week, int _month) {
		this(_day, _week, _month, null);
	}
	
	/**
	 * A null map is replaced by an empty one, so dataUsages is never null afterwards.
	 */
	public DataCounter(int _day, int _week, int _month, HashMap<String, DataUsage> _dataUsages) {
		this.day = _day;
		this.month = _month;
		this.week = _week;
		this.dataUsages = _dataUsages;
		if(this.dataUsages == null) {
			this.dataUsages = new HashMap<String, DataUsage>();
		}
		
		if(RadioactiveApp.shared != null) {
			this.context = RadioactiveApp.shared.getApplicationContext();
		}
	}
	
	/**
	 * Needs RadioactiveApp.shared to be set on first call. After loading, it applies today's UTC
	 * date; for example, a counter saved on day 5, week 2, month 1 and read on day 6 of the same
	 * week keeps its week and month totals but zeroes its day totals.
	 */
	public static DataCounter shared() {
		if(sharedInstance == null) {
			load(RadioactiveApp.shared.getApplicationContext()); //load() already sets sharedInstance
			Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			sharedInstance.updateDate(calendarUTC.get(Calendar.DAY_OF_MONTH), calendarUTC.get(Calendar.WEEK_OF_YEAR), calendarUTC.get(Calendar.MONTH) + 1);
	
		}
		return sharedInstance;
	}
	
	public static DataCounter load(Context context, String prefsKey) {
		Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Fallback result when nothing is saved or the saved string is not valid JSON: an empty
		// counter dated today.
		sharedInstance = new DataCounter(calendarUTC.get(Calendar.DAY_OF_MONTH), calendarUTC.get(Calendar.WEEK_OF_YEAR), calendarUTC.get(Calendar.MONTH) + 1);
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A null or empty key falls back to kPrefs__dataCounter, the same default save() uses.
		String sDataCounter = prefs.getString(StringUtils.IsNullOrEmpty(prefsKey) ? kPrefs__dataCounter : prefsKey, null);
		if(!StringUtils.IsNullOrEmpty(sDataCounter)) {
			try {
				JSONObject json = new JSONObject(sDataCounter);
				// fromJSON never returns null. If a date field is bad, it returns an empty counter
				// dated today.
				sharedInstance = DataCounter.fromJSON(json);
			} catch (JSONException e) {
				Log.e(RadioactiveApp.LOG_TAG, e.getMessage());
			}
		}
		bLoadedFromPrefs = true;
		return sharedInstance;
	}
		
	public static DataCounter load(Context context) {
		return load(context, null);
	}
	
	/**
	 * Uses the same default-key fallback as load(). commit() writes synchronously.
	 */
	public void save(String prefsKey) {
		String sSaveDataCounter = this.toJSON().toString();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		.putString(StringUtils.IsNullOrEmpty(prefsKey) ? kPrefs__dataCounter : prefsKey, sSaveDataCounter).commit();
	}
	
	public void save() {
		save(null);
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject json = JSONUtils.createJSONObject(this);
		try {
			json.put(kJSON_day, day);
			json.put(kJSON_week, week);
			json.put(kJSON_month, month);
			json.put(KJSON_dataUsage, JSONUtils.toJSON(dataUsages.values()));
		} catch (JSONException e) {
			Log.e(RadioactiveApp.LOG_TAG, e.getMessage());
		}
		return json;
	}
	
	/**
	 * Entries that are not objects, or that DataUsage.fromJSON rejects, are skipped. A missing
	 * day, week or month makes getInt throw, which also discards the parsed usages and falls back
	 * to an empty counter dated today.
	 */
	public static DataCounter fromJSON(JSONObject json) {
		DataCounter dataCounter = null;
		try {
			HashMap<String, DataUsage> dataUsages_fromJSON = new HashMap<String, DataUsage>();
			
			JSONArray json_dataUsages = json.optJSONArray(KJSON_dataUsage);
			if(json_dataUsages != null) {
				int count_dataUsages = json_dataUsages.length();
				for(int i = 0; i < count_dataUsages; i++) {
					JSONObject json_dataUsage = json_dataUsages.optJSONObject(i);
					if(json_dataUsage != null) {
						DataUsage dataUsage = DataUsage.fromJSON(json_dataUsage);
						if(dataUsage != null)
							dataUsages_fromJSON.put(dataUsage.getDataType(), dataUsage);
					}
				}
			} 
			dataCounter = new DataCounter(json.getInt(kJSON_day), json.getInt(kJSON_week), json.getInt(kJSON_month), dataUsages_fromJSON);
		} catch (JSONException e) {
			Log.e(RadioactiveApp.LOG_TAG, e.getMessage());
		}
		
		if(dataCounter == null) {
			Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			dataCounter = new DataCounter(calendarUTC.get(Calendar.DAY_OF_MONTH), calendarUTC.get(Calendar.WEEK_OF_YEAR), calendarUTC.get(Calendar.MONTH) + 1);
		}
		
		return dataCounter;
	}
	
	/**
	 * Builds a new DataUsage of type "all" that is not stored in dataUsages. For example, types
	 * with day totals of 100 and 50 give a day total of 150; week and month are summed the same
	 * way.
	 */
	public DataUsage getAllDataUsage() {
		DataUsage dataUsageAll = new DataUsage(KJSON_dataAll);
		for(DataUsage dataUsage : dataUsages.values()) {
			dataUsageAll.setDataForMonth(dataUsageAll.getDataForMonth() + dataUsage.getDataForMonth());
			dataUsageAll.setDataForWeek(dataUsageAll.getDataForWeek() + dataUsage.getDataForWeek());
			dataUsageAll.setDataForDay(dataUsageAll.getDataForDay() + dataUsage.getDataForDay());			
		}
		return dataUsageAll;
	}
	
	/**
	 * Returns null for a type that has never been updated or loaded.
	 */
	public DataUsage getDataUsage(String dataType) {
		return dataUsages.get(dataType);
	}
	
	/**
	 * Rolls the date first, so the new bytes count toward the new period instead of being zeroed
	 * along with the old one.
	 */
	public synchronized void updateUsage(String dataType, long dataUsed, int day, int week, int month) {
		updateDate(day, week, month);
		updateUsage(dataType, dataUsed);
	}
	
	/**
	 * Adds dataUsed to all three totals, creating a zeroed entry on first use. For example, 300
	 * then 200 bytes leaves day, week and month at 500 each.
	 */
	public synchronized void updateUsage(String dataType, long dataUsed) {
		if(!dataUsages.containsKey(dataType)) {
			dataUsages.put(dataType, new DataUsage(dataType));
		}
		DataUsage usage = dataUsages.get(dataType);
		usage.setDataForDay(usage.getDataForDay() + dataUsed);
		usage.setDataForWeek(usage.getDataForWeek() + dataUsed);
		usage.setDataForMonth(usage.getDataForMonth() + dataUsed);
	}
	
	/**
	 * Resets cascade from the largest changed unit: a new month zeroes all three totals, a new
	 * week zeroes week and day, a new day zeroes only day. Values are compared for inequality, so
	 * a move backwards also resets. The whole date is recorded, so the next update on the same
	 * day zeroes nothing.
	 */
	public synchronized void updateDate(int day, int week, int month) {
		// the smallest time unit the handled is day (not hours, minutes, seconds, etc)
		if(this.month != month) {
			for(DataUsage dataUsage : dataUsages.values()) {
				dataUsage.setDataForMonth(0);
				dataUsage.setDataForWeek(0);
				dataUsage.setDataForDay(0);
			}
			this.month = month;
			this.week = week;
			this.day = day;
			// overwriting might cause some zeroing of prior days, but it's not a big deal
		} else if(this.week != week) {
			// In the same month with a new week, month totals are kept.
			for(DataUsage dataUsage : dataUsages.values()) {
				dataUsage.setDataForWeek(0);
				dataUsage.setDataForDay(0);
			}
			this.week = week;
			this.day = day;
			// overwriting might cause some zeroing of prior days, but it's not a big deal
		} else if(this.day != day) {
			for(DataUsage dataUsage : dataUsages.values()) {
				dataUsage.setDataForDay(0);
			}
			this.day = day;
			// overwriting might cause some zeroing of prior days, but it's not a big deal
		}
		
	}
	
	/**
	 * Gives the same JSON text that save() stores.
	 */
	@Override
	public String toString() {
		return toJSON().toString();
	}
}
