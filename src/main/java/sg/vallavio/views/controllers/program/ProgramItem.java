/*
 * Holds one program's schedule and display data. LoadFromJSON builds it from JSON, picking a
 * Template, loading that template's extra list and turning showtimes into [day, start, end] int
 * arrays. isPlaying and getPlayTimeForDate match a Calendar against those arrays with the same
 * rule, which also covers slots running past midnight. The second returns a formatted time range
 * instead of a boolean.
 */
package sg.vallavio.views.controllers.program;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.views.controllers.gallery.GalleryItem;
import sg.vallavio.views.controllers.program.chart.ChartInfo;

public class ProgramItem {
	
	public final String id;
	/**
	 * Days run from 1 (Monday) to 7 (Sunday) and times are HHMM integers such as 1430. A start
	 * above the end marks a slot that ends on the next day.
	 */
	public final List<int[]> showtimes; //e.g.: [day,start-time,end-time]
	public final String description;
	public final String subtitle;
	
	public final String url_logo_small;
	public String url_logo_small_filename;
	
	public final String url_logo;
	public final String url_meta;
	public final Template template;
	public final String extra_info;
	public final Object extras;
	
	/**
	 * Read when the class loads, so RadioactiveApp.shared must be set before any ProgramItem is
	 * used.
	 */
	public static String THUMB_SIZE = RadioactiveApp.shared.getString("Program__logo_small_size");
	
	public ProgramItem(String _id, List<int[]> _showtimes, String _description, String _subtitle, String _url_logo_small, String _url_logo, String _url_meta, Template _template, String _extra_info, Object _extras) {
		super();
		id=_id;
		showtimes=_showtimes;
		description=_description;
		subtitle=_subtitle;
		
		url_logo_small=_url_logo_small;
		setLogoSmallImageFile(_url_logo_small,THUMB_SIZE);
		
		url_logo=_url_logo;
		template=_template;
		extra_info=_extra_info;
		extras=_extras;
		url_meta=_url_meta;
	}
	
	/**
	 * Stores the cache file path for url, or null when url is null.
	 */
	public void setLogoSmallImageFile(String url, String  size) {
		if(url!=null) {
			url_logo_small_filename = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url);
		}
		else
			url_logo_small_filename = url;
	}
	
	public boolean isPlaying(Calendar dateNow) {
		
		for(int[] showtime : showtimes) {
			// Calendar counts Sunday as 1, so this maps Monday through Saturday to 1 through 6 and
			// Sunday to 7.
			int day = dateNow.get(Calendar.DAY_OF_WEEK) - 1; if(day==0) day=7;
			
			int day1 =showtime[0];
			int stime = showtime[1];
			int etime = showtime[2];
			int time = dateNow.get(Calendar.HOUR_OF_DAY)*100 + dateNow.get(Calendar.MINUTE);
				
			int oldday = day-1; if(oldday==0) oldday=7;
				
			// A slot from today matches from its start until its end, or until midnight if it
			// wraps. A slot from yesterday matches only when it wraps and now is before its end.
			// Example: [5, 2200, 200] on Saturday at 01:30 gives day 6, oldday 5 and 130 < 200, so
			// the result is true.
			if( day1==day || day1==oldday )
				if(day1==day && time>=stime && ( stime>etime || time<etime) )
					return true;
				else if(day1!=day && stime>etime && time<etime)
					return true;
		}
		
		return false;
	}
	
	public String getPlayTimeForDate(Calendar dateNow) {
		
		for(int[] showtime : showtimes) {
			int day = dateNow.get(Calendar.DAY_OF_WEEK) - 1; 
			DecimalFormat pf = new DecimalFormat("00");
			DecimalFormat pf2 = new DecimalFormat("00");
			// Hours shift by 8 and wrap at 24, and minutes are padded to two digits. Start 1430
			// prints 22:30 and 2005 prints 4:05, because the hour itself is not padded.
			String line = ((showtime[1]/100)+8)%24 + ":" + pf2.format(showtime[1]%100) + " - " + ((showtime[2]/100)+8)%24  + ":" + pf.format(showtime[2]%100);
			
			if(day==0) day=7;
			
			int day1 =showtime[0];
			int stime = showtime[1];
			int etime = showtime[2];
			int time = dateNow.get(Calendar.HOUR_OF_DAY)*100 + dateNow.get(Calendar.MINUTE);
				
			int oldday = day-1; if(oldday==0) oldday=7;
				
			if( day1==day || day1==oldday )
				if(day1==day && time>=stime && ( stime>etime || time<etime) )
					return line;
				else if(day1!=day && stime>etime && time<etime)
					return line;
		}
		
		return null;
	}
	
	public static enum Template {
		Topic_of_day,Gallery,Chart
	}
	
	public static ProgramItem LoadFromJSON(JSONObject json) {
		try {
			/*{
        	"id": "Adagio - Music for Meditation",
        	"showtimes": [{day:1,"start-time": 0, "end-time": 1100}, {day:2,"start-time": 0, "end-time": 1100}, {day:3,"start-time": 0, "end-time": 1100}, {day:4,"start-time": 0, "end-time": 1100}],
			"template": "topic-of-day",
			"description": "I'm the TOPIC OF THE DAY for the DJ of the slot",
			"subtitle": "By Jane Doe",
			"logo-small": "http://img.example/logo-small.jpg",
			"logo": "http://img.example/logo.jpg",
			"logo-meta": "http://img.example/logo-meta.jpg",
			"extra-info": "..."
        	}*/
			
			Template template = null;
			List<?> extras = null;
			String strTemplate = json.getString("template");
			if("chart".equals(strTemplate)) {
				template=Template.Chart;
				// optJSONArray gives null when chart is missing, so a chart program still loads.
				// Gallery uses getJSONArray and requires its array.
				extras=ChartInfo.LoadFromJSON(json.optJSONArray("chart"));
			}
			else if("topic-of-day".equals(strTemplate)) {
				template=Template.Topic_of_day;
				extras=null;
			}
			else if("gallery".equals(strTemplate)) {
				template=Template.Gallery;
				extras=GalleryItem.LoadFromJSON(json.getJSONArray("gallery"));
			}
			else
				throw new Exception("Template type not Specified.");
			
			List<int[]> showtimes = new ArrayList<int[]>();
			JSONArray js_showtimes = json.getJSONArray("showtimes");
			for(int i=0; i<js_showtimes.length(); i++) {
				JSONObject js_showtime = js_showtimes.getJSONObject(i);
				showtimes.add(new int[]{js_showtime.getInt("day"),js_showtime.getInt("start-time"),js_showtime.getInt("end-time")});
			}
			
			// A missing id, description, logo-small or logo throws and leads to null. Subtitle,
			// logo-meta and extra-info fall back to an empty string.
			return new ProgramItem(json.getString("id"),showtimes,json.getString("description"),json.optString("subtitle"),json.getString("logo-small"),json.getString("logo"),json.optString("logo-meta"),template,json.optString("extra-info"),extras);
		} 
		catch (Exception e) {e.printStackTrace();}
		return null;
	}
}
