/*
 * Holds a titled group of podcast feeds parsed from JSON. LoadFromJSON builds each feed through
 * PodcastsViewFeed.LoadFromJSON and appends it in array order, and the index accessors read the
 * resulting list.
 */
package sg.vallavio.views.controllers.podcast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.utils.StringUtils;

public class PodcastsViewSection {
	public static final String DEFAULT_TITLE="";
	
	public final String title;
	public final ArrayList<PodcastsViewFeed> feeds = new ArrayList<PodcastsViewFeed>();
	
	public PodcastsViewSection(String _title)
	{
		title = StringUtils.EmptyIfNull(_title);
	}
	
	/**
	 * Null feeds are ignored; the rest keep insertion order.
	 */
	public void addItem(PodcastsViewFeed item)
	{
		if(item != null) {
			feeds.add(item);
			
			// TODO order items by name?
		}
	}
	
	public PodcastsViewFeed[] getItems()
	{
		return feeds.toArray(new PodcastsViewFeed[0]);
	}
	
	public int getItemsCount()
	{
		return feeds.size();
	}
	
	/**
	 * Returns null for any out-of-range index.
	 */
	public PodcastsViewFeed getItemAt( int itemIndex )
	{
		PodcastsViewFeed item = null;
		try {
			item = feeds.get( itemIndex );
		} catch (IndexOutOfBoundsException e) {
			item = null;
		}
		return item;
	}
	
	public static PodcastsViewSection LoadFromJSON(JSONObject obj) {
		try {
			String title = obj.optString("title");
			PodcastsViewSection section = new PodcastsViewSection( title );
			// A missing or non-array items value throws and ends as null through the catch. An
			// empty array also gives null, but feeds that fail to load are only skipped, so a
			// section may end up with no feeds.
			JSONArray items = obj.getJSONArray("items");
			if( items != null && items.length() > 0 ) {
				PodcastsViewFeed pi;
				JSONObject oi;
				for(int i = 0, l=items.length(); i<l; ++i) {
					oi = items.getJSONObject(i);
					pi = PodcastsViewFeed.LoadFromJSON(oi);
					if(pi!=null) {
						section.addItem(pi);
					}
				}
			}
			else {
				section=null;
			}
			return section;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
