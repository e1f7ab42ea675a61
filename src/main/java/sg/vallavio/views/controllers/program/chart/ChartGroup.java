/*
 * Holds one chart group read from a JSON object: an id, descriptions, logo URLs, show times and
 * its chart entries. LoadFromJSON requires the id, description, logo-small, logo, chart and
 * showtimes keys, while subtitle and extra-info are read with optString. Any failure while parsing
 * yields null instead of a partial group.
 */
package sg.vallavio.views.controllers.program.chart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartGroup {
	
	public enum Template{
		Topic_of_day,Gallery,Chart
	}
	
	public final String id;
	/**
	 * Each array holds three values in order: day, start-time, end-time. For example
	 * {"day":1,"start-time":600,"end-time":900} becomes [1, 600, 900].
	 */
	public final List<int[]> showtimes;
	public final String description;
	public final String subtitle;
	public final String url_logo_small;
	public final String url_logo;
	public final Template template;
	public final String extra_info;
	public final List<ChartInfo> items;
	
	

	public ChartGroup(String _id, List<int[]> _showtimes, String _description,
			String _subtitle, String _url_logo_small, String _url_logo, Template _template, String _extra_info, List<ChartInfo> _items){

		id = _id;
		showtimes = _showtimes;
		description = _description;
		subtitle = _subtitle;
		url_logo_small = _url_logo_small;
		url_logo = _url_logo;
		template = _template;
		extra_info = _extra_info;
		items = _items;
	}

	public static ChartGroup LoadFromJSON(JSONObject json
			) {
		try {
		// The template is always Chart, whatever the JSON holds.
		Template template = Template.Chart;
		// Entries inside "chart" that fail to parse are dropped by ChartInfo.LoadFromJSON rather
		// than failing the group.
		List<ChartInfo> items = ChartInfo.LoadFromJSON(json.getJSONArray("chart"));
		List<int[]> showTimes = new ArrayList<int[]>();
		JSONArray showArr = json.getJSONArray("showtimes");
		for (int i = 0; i < showArr.length(); i++) {
			JSONObject showObj = showArr.getJSONObject(i);
			int[] showTime = new int[] {showObj.getInt("day"), showObj.getInt("start-time"), showObj.getInt("end-time")};
			showTimes.add(showTime);
		}
			ChartGroup group = new ChartGroup(json.getString("id"), showTimes, json.getString("description"), json.optString("subtitle"),
			json.getString("logo-small"), json.getString("logo"), template, json.optString("extra-info"), items);
		
		 return group;
		} catch (Exception e) {
			return null;
		}
		}
}
