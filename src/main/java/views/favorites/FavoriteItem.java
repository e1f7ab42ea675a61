/*
 * Immutable record of one favourite song, with a factory that turns a JSON array of objects into a
 * list of these records.
 */
package views.favorites;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteItem {
	public final String id;
	public final String album;
	public final String track;
	public final String artist;
	public final String lyrics;
	public final String coverUrl;
	public final String clipUrl;
	
	
	public FavoriteItem(String _id, String _album, String _track, String _artist, String _lyrics, String _coverUrl, String _clipUrl) {
		this.id = _id;
		this.album = _album;
		this.track = _track;
		this.artist = _artist;
		this.lyrics = _lyrics;
		this.coverUrl = _coverUrl;
		this.clipUrl = _clipUrl;
	}

	/**
	 * Returns an empty list for a null array. Each element needs all seven string keys. An element
	 * that lacks one, or is not an object, makes the org.json getter throw; it is logged and
	 * skipped, so the list can be shorter than the array.
	 */
	public static List<FavoriteItem> LoadFromJSON(JSONArray jsonArr) {
		List<FavoriteItem> items = new ArrayList<FavoriteItem>();
		if(jsonArr != null) {
			for(int i=0; i<jsonArr.length(); i++) {
				try {
					JSONObject json = jsonArr.getJSONObject(i);
					items.add(new FavoriteItem(
									json.getString("id"), 
									json.getString("album"), 
									json.getString("track"), 
									json.getString("artist"), 
									json.getString("lyrics"), 
									json.getString("coverUrl"), 
									json.getString("clipUrl")								
								));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}
	
}
