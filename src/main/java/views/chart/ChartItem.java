/*
 * Holds one immutable chart entry and parses a JSON chart array into a list of them. Each array
 * element wraps its song fields in a "song" object.
 */
package views.chart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartItem
{
	public final String id;
	public final String url_albumArt;
	public final String title;
	public final String artist;
	public final String description;
	public final String lyrics;
	public final String clipUrl;
	public final int position;
	public final int vote;

	public ChartItem(String _id, String _url_albumArt, String _title, String _artist, String _description,
	                 String _lyrics, String _clipUrl,
	                 int _position, int _vote)
	{
		id = _id;
		url_albumArt = _url_albumArt;
		title = _title;
		artist = _artist;
		description = _description;
		lyrics = _lyrics;
		clipUrl = _clipUrl;
		position = _position;
		vote = _vote;
	}

	/**
	 * id, coverUrl, track and artist are read with getString, which throws when they are missing;
	 * the catch then skips that element, so the list can be shorter than the array. The optional
	 * fields fall back to "" through optString. position is the array index plus one, so a skipped
	 * element leaves a gap in the ranks. vote is fixed at 4.
	 */
	public static List<ChartItem> LoadFromJSON(JSONArray jsonArr)
	{
		List<ChartItem> items = new ArrayList<ChartItem>();
		if (jsonArr != null)
		{
			for (int i = 0; i < jsonArr.length(); i++)
			{
				try
				{
					JSONObject jsonChart = jsonArr.getJSONObject(i);
					JSONObject jsonSong = jsonChart.getJSONObject("song");

					items.add(new ChartItem(jsonSong.getString("id"), jsonSong.getString("coverUrl"),
							jsonSong.getString("track"), jsonSong.getString("artist"),
							jsonSong.optString("description"), jsonSong.optString("lyrics"),
							jsonSong.optString("clipUrl"), i + 1, 4));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return items;
	}
}
