/*
 * Holds one chart entry: its id, thumbnail URL, title, artist, description and its current and
 * previous position. The constructor also records the cache filename where the thumbnail's image
 * is stored. LoadFromJSON turns an array into entries and drops those that fail to parse.
 */
package sg.vallavio.views.controllers.program.chart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;

public class ChartInfo  {
		
		/**
		 * Read once when the class initializes, so RadioactiveApp.shared must be set before
		 * ChartInfo is first used.
		 */
		public static String THUMB_SIZE = RadioactiveApp.shared.getString("Chart__logo_small_size");
		/**
		 * Set by setImageFile during construction. Unlike the other fields, it is not final.
		 */
		public String url_thumbnailFilename;
		
		public final String id;
		public final String url_thumbnail;
		public final String title;
		public final String artist;
		public final String description;
		public final int position;
		public final int previous;

		

		public ChartInfo(String _id, String _url_thumbnail, String _title, String _artist, String _description,
				int _position, int _previous){

			id = _id;
			url_thumbnail = _url_thumbnail;
			setImageFile(_url_thumbnail, THUMB_SIZE);
			title = _title;
			artist = _artist;
			description = _description;
			position = _position;
			previous = _previous;
		}

		
		
		/**
		 * Stores the cache file the URL's image lands in; size is ignored.
		 */
		public void setImageFile(final String url, final String size) {
			this.url_thumbnailFilename = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url);
		}

		/**
		 * A null array gives an empty list. Entries missing a required key are dropped with a
		 * stack trace, and order is kept. For example, three entries whose middle one lacks
		 * "artist" yield a list of two.
		 */
		public static List<ChartInfo> LoadFromJSON(JSONArray jsonArr
				) {
			List<ChartInfo> items = new ArrayList<ChartInfo>();
			if (jsonArr != null) {
				for (int i = 0; i < jsonArr.length(); i++) {
					try {
						JSONObject json = jsonArr.getJSONObject(i);
						// "description" is optional. "position" and "previous" must be integers.
						items.add(new ChartInfo(json.getString("id"), json.getString("thumbnail"), json.getString("title"), json.getString("artist"), json.optString("description"),
								json.getInt("position"), json.getInt("previous")));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			return items; 
		}
}
