/*
 * Holds one data type's byte totals for a day, week and month, with no logic beyond storage;
 * DataCounter adds to and zeroes them through the setters. It converts to and from JSON under the
 * kJSON_* keys, and to and from an Android Parcel. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package sg.vallavio.analytics.datacounter;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

public class DataUsage implements IJSONifyableObject, Parcelable {
	/**
	 * Key under which DataCounter stores this entry; the sum built by getAllDataUsage uses "all".
	 */
	protected String dataType;
	protected long dataForDay;
	protected long dataForWeek;	
	protected long dataForMonth;
	
	static public final String kJSON_dataType = "dataType";
	static public final String kJSON_dataForDay = "dataForDay";
	static public final String kJSON_dataForWeek = "dataForWeek";
	static public final String kJSON_dataForMonth = "dataForMonth";
	
	public DataUsage(String _dataType) {
		this(_dataType, 0, 0, 0);
	}
	
	public DataUsage(String _dataType, long _dataForDay, long _dataForWeek, long _dataForMonth) {
		this.dataType = _dataType;
		this.dataForDay = _dataForDay;
		this.dataForWeek = _dataForWeek;
		this.dataForMonth = _dataForMonth;
	}

	public String getDataType() {
		return dataType;
	}

	public long getDataForDay() {
		return dataForDay;
	}

	public void setDataForDay(long _dataForDay) {
		this.dataForDay = _dataForDay;
	}

	public long getDataForWeek() {
		return dataForWeek;
	}

	public void setDataForWeek(long _dataForWeek) {
		this.dataForWeek = _dataForWeek;
	}

	public long getDataForMonth() {
		return dataForMonth;
	}

	public void setDataForMonth(long _dataForMonth) {
		this.dataForMonth = _dataForMonth;
	}
	
	/**
	 * Returns null if any of the four keys is missing or cannot be read as the required type;
	 * DataCounter.fromJSON then skips the entry.
	 */
	public static DataUsage fromJSON(JSONObject json) {
		DataUsage dataUsage = null;
		try {
			 dataUsage = new DataUsage(json.getString(kJSON_dataType), json.getLong(kJSON_dataForDay), json.getLong(kJSON_dataForWeek), json.getLong(kJSON_dataForMonth));

		} catch (JSONException e) {
			Log.e(RadioactiveApp.LOG_TAG, e.getMessage());
		}
		
		return dataUsage;
	}
	
	/**
	 * Writes the four keys that fromJSON reads back.
	 */
	public JSONObject toJSON() {
		JSONObject dataJSON = JSONUtils.createJSONObject(this);		
		try {
			dataJSON.put(kJSON_dataType, this.dataType);
			dataJSON.put(kJSON_dataForDay, this.dataForDay);
			dataJSON.put(kJSON_dataForWeek, this.dataForWeek);
			dataJSON.put(kJSON_dataForMonth, this.dataForMonth);
		} catch (JSONException e) {
			Log.e(RadioactiveApp.LOG_TAG, e.getMessage());
		}
		
		return dataJSON;
	}	
	
	@Override
	public String toString() {
		return toJSON().toString();
	}
	
	/**
	 * Android's Parcelable contract uses this to rebuild instances through the package-private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<DataUsage> CREATOR = new Parcelable.Creator<DataUsage>() {
        public DataUsage createFromParcel(Parcel in) {
            return new DataUsage(in);
        }

        public DataUsage[] newArray(int size) {
            return new DataUsage[size];
        }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        // The order string, day, week, month must match the read order in DataUsage(Parcel).
        out.writeString(this.dataType);
        out.writeLong(this.dataForDay);
        out.writeLong(this.dataForWeek);
        out.writeLong(this.dataForMonth);
	}
	
    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    DataUsage(Parcel in) {
        this.dataType = in.readString();
        this.dataForDay = in.readLong();
        this.dataForWeek = in.readLong();
        this.dataForMonth = in.readLong();
    }
    
}
