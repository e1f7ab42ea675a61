/*
 * Immutable record of one event, built from a JSON object by LoadFromJSON.
 */
package sg.vallavio.views.controllers.event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventItem {
	
	public final String title;	
	public final String subtitle;
	public final String date;
	public final String location;	
	public final String url_thumbnail;
	public final String url_poster;
	public final String description;
	
	public EventItem(String _title,
			String _subtitle,			
			String _date,
			String _venue,			
			String _url_thumbnail,
			String _url_poster,
			String _description) {
		title = _title;		
		subtitle = _subtitle;		
		date = _date;
		location = _venue;		
		url_thumbnail = _url_thumbnail;
		url_poster = _url_poster;
		description = _description;
	}
	
	/**
	 * The keys title, subtitle, date, location, thumbnail and poster are required: getString
	 * throws if any is missing, and the method then returns null instead of an item. description
	 * is optional and becomes an empty string when absent. The JSON key "location" feeds the
	 * _venue parameter.
	 */
	public static EventItem LoadFromJSON(JSONObject json) {
		EventItem result = null;
		try {
			result = new EventItem(
					json.getString("title"),
					json.getString("subtitle"),					
					json.getString("date"),
					json.getString("location"),					
					json.getString("thumbnail"),
					json.getString("poster"),
					json.optString("description")
					);
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}	
}
