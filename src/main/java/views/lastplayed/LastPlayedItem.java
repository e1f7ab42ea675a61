/*
 * Holds one immutable played-track record and builds a list of them from a JSON array whose
 * elements each carry a "song" object and a "playedtime" string. The list feeds the last played
 * list adapter, which reads these public fields directly.
 */
package views.lastplayed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.utils.DateUtils;

public class LastPlayedItem {
	
	public final String id;
	public final String artist;
	public final String track;
	public final String album;
	public final String url_albumArt;
	public final int duration;
	public final String lyrics;
	public final String clipUrl;
	public final String clip3gp;
	public final Date playedtime;

	public LastPlayedItem(String _id, String _artist, String _track, String _album, String _url_albumArt, int _duration,
			String _lyrics, String _clipUrl, String _clip3gp, Date _playedtime) {
		id = _id;
		artist = _artist;
		track = _track;
		album = _album;
		url_albumArt = _url_albumArt;
		duration = _duration;
		lyrics = _lyrics;
		clipUrl = _clipUrl;
		clip3gp = _clip3gp;
		playedtime = _playedtime;
	}
	
	/**
	 * A null array gives an empty list. An element that is not an object, or has no "song" object,
	 * throws inside the loop; the error is printed and the element is skipped, so the list can be
	 * shorter than the array. Missing song fields fall back to the org.json defaults of an empty
	 * string or 0.
	 */
	public static List<LastPlayedItem> LoadFromJSON(JSONArray jsonArr) {
		List<LastPlayedItem> items = new ArrayList<LastPlayedItem>();
		if (jsonArr != null) {
			for (int i = 0; i < jsonArr.length(); i++){
			    try {
			    	JSONObject json = jsonArr.getJSONObject(i);
			    	JSONObject jsonSong = json.getJSONObject("song");
			    	
			    	LastPlayedItem item = new LastPlayedItem(jsonSong.optString("id"), jsonSong.optString("artist"), jsonSong.optString("track"), jsonSong.optString("album"), jsonSong.optString("coverUrl"), jsonSong.optInt("duration"), jsonSong.optString("lyrics"), jsonSong.optString("clipUrl"), jsonSong.optString("clipUrl3gp"), DateUtils.ParseNewApiTime(json.optString("playedtime")));
					items.add(item);
				}
			    catch (Exception e) {
			    	e.printStackTrace();
			    }
			}
		} // End if
		
		return items;
	}
}
