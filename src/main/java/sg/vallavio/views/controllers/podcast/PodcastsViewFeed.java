/*
 * Holds one podcast feed: a title and its items grouped into per-day entries. LoadFromJSON reads
 * the title and the items array, passing each item through PodcastItem.LoadFromJSON and then
 * addItem, which keeps entries sorted newest day first. The index accessors read that list.
 */
package sg.vallavio.views.controllers.podcast;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.utils.DateUtils;
import sg.vallavio.utils.StringUtils;

public class PodcastsViewFeed {
	public static final String DEFAULT_TITLE="";
	
	public final String title;
	public ArrayList<Entry> entries = new ArrayList<Entry>();
	
	public PodcastsViewFeed(String _title)
	{
		title = StringUtils.EmptyIfNull(_title);
	}
	
	// entries are kept ordered by day, newest first
	public void addItem(PodcastItem item)
	{
		// Days are compared by the millisecond value of the day that DateUtils.getDateDay returns,
		// the same key that Entry stores.
		long i_date = DateUtils.getDateDay( item.date ).getTime();
		
		Entry entry = null;
		int i, sz = entries.size();
		// Walks the descending list: before the first older day it inserts a new entry, and on a
		// matching day it appends to that entry. For example, days [5, 3] plus an item on day 4
		// inserts at index 1, giving [5, 4, 3].
		for(i=0; i < sz; ++i){
			entry = entries.get(i);
			if(entry.i_date < i_date) {
				entry = null;
				Entry newEntry = new Entry(item.date);
				newEntry.items.add(item);
				entries.add(i,newEntry);
				break;
			}
			if(entry.i_date == i_date) {
				entry.items.add(item);
				
				// TODO order items by name?
				break;
			}
		}
		// No break happened, so either the item is older than every entry or the list was empty;
		// it gets a new last entry.
		if(i == sz || sz == 0) {
			entry = new Entry(item.date);
			entry.items.add(item);
			entries.add(entry);
		}
	}
	
	public Entry[] getItems()
	{
		return entries.toArray(new Entry[0]);
	}
	
	public int getItemsCount()
	{
		return entries.size();
	}
	
	public Entry getItemAt( int itemIndex )
	{
		// Any index outside the list, negative ones included, yields null instead of throwing.
		Entry item = null;
		try {
			item = entries.get( itemIndex );
		} catch (IndexOutOfBoundsException e) {
			item = null;
		}
		return item;
	}
	
	public static PodcastsViewFeed LoadFromJSON(JSONObject obj) {
		try {
			String title = obj.optString("title");
			PodcastsViewFeed section = new PodcastsViewFeed( title );
			// getJSONArray throws if items is missing or is not an array; the catch below turns
			// that into a null feed.
			JSONArray items = obj.getJSONArray("items");
			if( items != null && items.length() > 0 ) {
				PodcastItem pi;
				JSONObject oi;
				for(int i = 0, l=items.length(); i<l; ++i) {
					oi = items.getJSONObject(i);
					pi = PodcastItem.LoadFromJSON(oi);
					if(pi!=null) {
						section.addItem(pi);
					}
				}
			}
			else {
				// An empty items array also yields null, while a non-empty one whose items all
				// fail to load yields a feed with no entries.
				section=null;
			}
			return section;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * One day's items in arrival order; date is the normalized day, not the first item's exact
	 * time.
	 */
	static public class Entry {
		public final ArrayList<PodcastItem> items = new ArrayList<PodcastItem>();
		public final Date date;
		public final long i_date;
		public Entry(Date _date){
			date = DateUtils.getDateDay( _date );
			i_date = date.getTime();
		}
	}
}
