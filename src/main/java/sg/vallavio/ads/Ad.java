package sg.vallavio.ads;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.DateUtils;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

/**
 * Description 
 *{ 
 *   type: "audio|image|video",
 *   expiryDate: <date>,     // Date string in UTC/GMT expected
 *   startDate: <date>,      // Date string in UTC/GMT expected - start playing ad after this date
 *   startTime: <hhmm>,      // Start playing ad from this time (of current day, GMT) - omit to not apply constraint
 *   endTime: <hhmm>,        // Stop playing ad after this time (of current day, GMT) - omit to not apply constraint
 *   priority: <int>,        // Priority of Ad to Play
 *
 *   stationId: <string>,    // null means play on entire app
 *   clickthruUrl: <string>, // where to go to when user click on the ad
 *   reportUrl: <string>,    // where to let the server know the ad has been played
 *
 *   file: { ... },          // A description of the file (see ResourceFile)
 *   
 *   frequencySeconds: <int> // how frequent to play this ad again, in seconds
 *   durationSeconds: <int>  // how many seconds does this ad run for minumum
 *   
 *   -- These are statistics --
 *   dateLastPlayed: <date>    // Date we last played this AD
 *   numTimePlayed: <long>    // number of times we played this AD
 *}
 */
public class Ad implements IJSONifyableObject {
  // -- Constants
  static public final String kJSON_type = "type";
  static public final String kJSON_expiryDate = "expiryDate";
  static public final String kJSON_startDate = "startDate";
  static public final String kJSON_startTime = "startTime";
  static public final String kJSON_endTime = "endTime";
  static public final String kJSON_priority = "priority";
  static public final String kJSON_durationSeconds = "durationSeconds";
  
  static public final String kJSON_reportUrl = "reportUrl";
  static public final String kJSON_clickthruUrl = "clickthruUrl";
  static public final String kJSON_file = "file";
  static public final String kJSON_stationId = "stationId";
  static public final String kJSON_frequencySeconds = "frequencySeconds";
  
  static public final String kJSON_dateLastPlayed = "dateLastPlayed";
  static public final String kJSON_numTimePlayed = "numTimePlayed";
  
  static public boolean DEBUG = false;
  
  static public final int DEFAULT_SPLASH_AD_DURATION_SECONDS = 10;//seconds
  
  // -- Const Class Variables  
  static public enum AdType{
    audio, video, image;
  }

  // -- Instance Variables
  private String stationId = null;
  public String managerKey = null;
  public AdsManager manager = null;
  private Date dateLastPlayed = null;
  private long numTimePlayed = 0;
  
  private AdType type;
  private String clickthruUrl;
  private String reportUrl;
  private ResourceFile file;
  private int frequencySeconds;
  private int durationSeconds;
  private Date expiryDate;
  private Date startDate;
  private int startTime;
  private int endTime;
  private int priority;

  // -- Const instance variable
  public final transient String id;
  
  // -- Methods (and Constructors)
  public Ad(AdType _type, String _stationId, String _reportUrl, String _clickthruUrl, ResourceFile _file, int _frequencySeconds,
	  Date _expiryDateOrNull, Date _startDateOrNull, int _startTime, int _endTime, int _durationSeconds, int _priority){
    this.type = _type;
    // Empty and missing station ids both become null, so both mean the ad plays on any station.
    this.stationId =  StringUtils.NullIfEmpty(_stationId);
    
    this.clickthruUrl = RadioactiveApp.shared.prepareUrl(_clickthruUrl);
    this.reportUrl = RadioactiveApp.shared.prepareUrl(_reportUrl);
    this.file = _file;

    this.frequencySeconds = _frequencySeconds;
    this.durationSeconds = _durationSeconds;
    this.expiryDate = _expiryDateOrNull;
    this.startDate = _startDateOrNull;
    this.startTime = _startTime;
    this.endTime = _endTime;
    this.priority = _priority;

    // The file must not be null; the id and hashCode both read it.
    if (this.file.resourceId != null){
      // Example: station "913fm", resource "jingle", extension "mp3" gives "RES:913fm:jingle.mp3";
      // with no station it is "RES::jingle.mp3". equals compares only this id.
      this.id = "RES:" + StringUtils.EmptyIfNull(this.stationId) + ":" + file.resourceId + "." + StringUtils.EmptyIfNull(file.fileExtension);
    } else {
      this.id = "FILE:" + StringUtils.EmptyIfNull(this.stationId) + ":" + file.getFilePath();
    }
  }

  @Override
  public int hashCode(){
	// The hash follows the file while equals follows the id, so both agree only while equal ids
	// come from files that hash alike.
	return this.file.hashCode();  
  }
  
  /**
   * The id is fixed at construction and is not rebuilt here, even when the station id or file is
   * replaced.
   */
  public void updateFromReference(Ad ref){
	this.type = ref.type;
	  
	this.expiryDate = ref.expiryDate;
	this.startDate = ref.startDate;
	  
	this.startTime = ref.startTime;
    this.endTime = ref.endTime;

	this.priority = ref.priority;
	  
	this.stationId = ref.stationId;
	this.reportUrl = ref.reportUrl;
	this.clickthruUrl = ref.clickthruUrl;
	
	// The old file is deleted from storage only when the reference brings a different one.
	if (!this.file.equals(ref.file)){
	  this.file.delete();
	  this.file = ref.file;
	}
	
	this.frequencySeconds = ref.frequencySeconds;
	this.durationSeconds = ref.durationSeconds;
  }
  
  public AdType type(){
    return type;
  }

  public String stationId(){
    return stationId;
  }

  public String reportUrl(){
    return reportUrl;
  }

  public String clickthruUrl(){
	return clickthruUrl;
  }
  
  public ResourceFile file(){
    return file;
  }

  public int duration(){
    return durationSeconds;
  }

  public int frequencySeconds(){
    return frequencySeconds;
  }

  public boolean deleteFile() {
	return file.delete();
  }
  
  public Date dateLastPlayed(){
    return dateLastPlayed;
  }
  
  public long timeLastPlayed(){
    // Returns 0 when the ad has never been played.
    return dateLastPlayed == null ? 0 : dateLastPlayed.getTime();
  }  
  
  public long numTimePlayed(){
	return numTimePlayed;
  }
  
  public void resetNumTimePlayed(){
	numTimePlayed = 0;  
  }
  
  public int priority(){
    return priority;
  }
  
  public void set_played(){
	Date currentDateTime = new Date();  
	long timeElapsedSinceLastPlayed = Long.MAX_VALUE;
	if (this.dateLastPlayed() != null){
	  timeElapsedSinceLastPlayed = currentDateTime.getTime() - this.dateLastPlayed().getTime();
	}
	
	this.numTimePlayed++;
	this.dateLastPlayed = currentDateTime;
	
    // The first play is always reported. After that, with a 30 second duration, replays within
    // 30000 ms are counted but not reported.
    if (null != this.manager && timeElapsedSinceLastPlayed > this.durationSeconds * 1000){
      this.manager.report_played(this);
    }
  }
  
  
  // -- Playability checks
  public boolean hasExpired() {
	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // A null expiry never expires; an expiry at or before now counts as expired. Epoch millis do
    // not depend on the calendar's zone.
    return (expiryDate == null || expiryDate.getTime() - c.getTimeInMillis() > 0) ? false : true;
  }

  /**
   * Check every conditions constant with Any Station Id ;
   *
   * Can be a config, like you can only play once in a while, can play for a certain period of time
   * @return
   */
  protected boolean canPlayNow() {
	if (hasExpired()){
	  if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "NO - Ad Expired");
	  return false;
	} else {
      // The GMT zone matters below: hour and minute are read in GMT, so time windows are GMT
      // times.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      
      //Has ad started yet?
      if (null != startDate && calendar.getTimeInMillis() - startDate.getTime()  < 0){
      	if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "NO - Ad cannot be started");
      	return false;
      }

      //check current time
      long nowMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
      
      // -1 disables either bound. Both bounds are inclusive, and a window with start after end
      // never matches.
      if ( startTime >= 0 && startTime > nowMinutes ) {
        if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "NO - before start Time");
          return false;
      }

      if ( endTime >= 0 && endTime < nowMinutes ) {
        if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "NO - after end Time");
        return false;
      }
      
      if (dateLastPlayed == null) {// means never played yet, so its ok
        if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "YES - Never been played");    	  
        return true;
      } else if (System.currentTimeMillis() - dateLastPlayed.getTime() > (frequencySeconds + durationSeconds) * 1000) {// means last played longer ago than frequency plus duration
        if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "YES - Havent been played in a while");    	  
        return true;
      } else {// too recently played
        if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "NO - have been played too recently");    	  
        return false;
      }
	}
  }

  /**
   * This is an advertisement that play for any station; or the current station
   *
   * Station IDs should be one of the following:
   *    AD:
   *      - Empty = Need to be played on any station
   *      - Or not empty should match the current stationId.
   **/
  public boolean canPlayForStation(String stationIdOrNull) {
	if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "Can Play For Station? " + stationIdOrNull + " - Ad:" + this);
    
    // not ok if ad has a stationId that doesn't match, unspecified ad serves every station
    if (!StringUtils.IsNullOrEmpty(stationId) && !stationId.equals(stationIdOrNull)) {
      if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "NO - Station Ids do not match");
    	
      return false;
    }
    
    // Check for Any Station - everything else is game
    return canPlayForAnyStation();
  }

  /**
   * Checks whether this advertisement can play regardless of station:
   * its file must exist and the playability conditions must hold.
   **/
  public boolean canPlayForAnyStation() {
	  if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "Can Play For Any Station? Ad:" + this);
	  // A missing file rejects the ad before any time checks run.
	  if (!file.exists()){
		if (DEBUG) Log.d(RadioactiveApp.LOG_TAG, "NO - file doesn't exist");  
	    return false;
	  }

	  return canPlayNow(); 
  }

  // -- JSON Methods
  // converts hhmm to minutes of the day
  static private int getAdTime(int storageFormat){
    // hhmm to minutes: 1430 gives 14 * 60 + 30 = 870. Minutes are not range checked, so 1275 gives
    // 795.
    int hh = storageFormat / 100;
    int mm = storageFormat - (hh * 100);
    return hh * 60 + mm;
  }

  // converts minutes of the day back to hhmm, as fromJSON reads it; -1 (no bound) stays -1
  static private int getStorageTime(int adTime){
    return adTime < 0 ? adTime : (adTime / 60) * 100 + adTime % 60;
  }

  static public Ad fromJSON(JSONObject json) {
    try {
      Date expiryDate = DateUtils.ParseSQLTime(json.optString(kJSON_expiryDate));
      // An ad already expired at parse time is dropped and yields null, the same as a parse
      // failure.
      if (expiryDate != null && expiryDate.getTime() - Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() <= 0){
        return null;
      }	
    	
      Date startDate = DateUtils.ParseSQLTime(json.optString(kJSON_startDate));

      // An absent key gives -1, which canPlayNow treats as no bound.
      int startTime = json.has(kJSON_startTime) ? Ad.getAdTime( json.getInt(kJSON_startTime) ) : -1;
      int endTime = json.has(kJSON_endTime) ? Ad.getAdTime( json.getInt(kJSON_endTime) ) : -1;
      
      // The type must be exactly audio, video or image, and a file object is required; otherwise
      // this throws and fromJSON returns null.
      Ad rslt = new Ad(AdType.valueOf(json.getString(kJSON_type)), 
          json.optString(kJSON_stationId), 
          json.optString(kJSON_reportUrl), json.optString(kJSON_clickthruUrl), 
          ResourceFile.fromJSON(json.getJSONObject(kJSON_file)), 
          json.optInt(kJSON_frequencySeconds),
          expiryDate, startDate, 
          startTime, endTime, json.optInt(kJSON_durationSeconds), json.optInt(
	  Ad.kJSON_priority));

      rslt.dateLastPlayed = DateUtils.ParseSQLTime(json.optString(kJSON_dateLastPlayed));
      rslt.numTimePlayed = json.optLong(kJSON_numTimePlayed);
      return rslt;
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return null;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject obj = JSONUtils.createJSONObject(this);
    try {
      obj.put(kJSON_type, type);
      obj.put(kJSON_stationId, stationId);
      obj.put(kJSON_reportUrl, reportUrl);
      obj.put(kJSON_clickthruUrl, clickthruUrl);
      obj.put(kJSON_file, file.toJSON());
      obj.put(kJSON_dateLastPlayed, JSONUtils.toJSON(dateLastPlayed));
      obj.put(kJSON_numTimePlayed, numTimePlayed);
      obj.put(kJSON_frequencySeconds, frequencySeconds);
      obj.put(kJSON_durationSeconds, durationSeconds);
      obj.put(kJSON_expiryDate, JSONUtils.toJSON(expiryDate));
      obj.put(kJSON_startDate, JSONUtils.toJSON(startDate));
      obj.put(kJSON_startTime, JSONUtils.toJSON(Integer.valueOf(getStorageTime(startTime))));
      obj.put(kJSON_endTime, JSONUtils.toJSON(Integer.valueOf(getStorageTime(endTime))));
      obj.put(kJSON_priority, JSONUtils.toJSON(Integer.valueOf(priority)));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj;
  }

  @Override
  public String toString(){
    // Builds the full JSON each call; the DEBUG logs use it through string concatenation.
    return this.toJSON().toString();
  }
  
  @Override
  public boolean equals(Object o){
    if (null!=o && o instanceof Ad){
      return this.id.equals(((Ad)o).id);
    }
    
    return false;
  }
}
