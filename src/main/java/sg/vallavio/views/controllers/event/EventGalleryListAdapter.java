/*
 * Lays out a list in which each event takes two consecutive rows: an even row shows the event
 * title as a section header, and the following odd row shows its date, venue and thumbnail.
 * getItemAtPosition maps a row to its event (position / 2), and getView picks the row kind by
 * parity. A row view is recycled only when its tag holder matches the kind needed. Thumbnails come
 * from files already in the cache, with a themed placeholder otherwise. Callers refresh the rows
 * through onDataSetChanged or onDataSetUpdated.
 */
package sg.vallavio.views.controllers.event;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class EventGalleryListAdapter extends BaseAdapter {

	public final RadioactiveActivity mainActivity;
	
    private List<EventItem> items;
    private final LayoutInflater mInflater;
	
    public EventGalleryListAdapter(Context _context, List<EventItem> _items) {
    	// The context must be a RadioactiveActivity, since its themesManager styles every row; any
    	// other context fails this cast.
    	mainActivity = (RadioactiveActivity)_context;
    	mInflater = LayoutInflater.from(_context);
    	
    	items = _items;
    }
    
	@Override
	public int getCount() {
		// Two rows per event, e.g. 3 events give 6 rows.
		return items.size()*2;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private View getView(String item, View _convertView) {
		
		View convertView = _convertView;
		
		if (convertView != null) {
			// A recycled view may hold an item row. Its tag holder type tells the two layouts
			// apart, so a mismatched view is dropped and a header layout is inflated instead.
			if (!convertView.getTag().getClass().equals(HeaderViewHolder.class)) {
				convertView = null;
			}
		}
		
		HeaderViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("event_section_header"), null);
			holder = new HeaderViewHolder();
			holder.title = (TextView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("title"));
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		mainActivity.themesManager.themeTextLabel(holder.title, "event_section_header");
		holder.title.setText(item);

		return convertView;		
	}

	/**
	 * Builds or refreshes the detail row. The static date and venue captions are themed only when
	 * the layout is inflated, because a recycled view keeps them.
	 */
	private View getView(EventItem item, View _convertView) {
		
		View convertView = _convertView;
		
		if (convertView != null) {
			if (!convertView.getTag().getClass().equals(ItemViewHolder.class)) {
				convertView = null;
			}
		}
		
		ItemViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("event_list_item"), null);
			holder = new EventGalleryListAdapter.ItemViewHolder();
			holder.date = (TextView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("date"));
			
			View temp = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("date_header"));
			TextView temp_tv = (TextView)temp;
			mainActivity.themesManager.themeTextLabel(temp_tv, "event_item_date");

			holder.venue = (TextView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("venue"));
			temp = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("venue_header"));
			temp_tv = (TextView)temp;
			mainActivity.themesManager.themeTextLabel(temp_tv, "event_item_venue");

			holder.thumbnail = (ImageView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("thumbnail"));
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		
		
		holder.date.setText(item.date);
		holder.venue.setText(item.location);
		
		
		// The thumbnail is looked up only in the local cache. If the URL is empty, has no cache
		// file name, or the file cannot be loaded, the placeholder image is shown.
		Drawable img = null;		
		if (!StringUtils.IsNullOrEmpty(item.url_thumbnail)) {
			String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(item.url_thumbnail);
			if (!StringUtils.IsNullOrEmpty(fileName)) {
				img = RadioactiveCacheManager.GetFileDrawable(fileName,true);
			}
		}
		
		if (img == null) {
			holder.thumbnail.setImageDrawable(mainActivity.themesManager.getImageDrawable("event__gallery_nophoto"));
		} else {
			holder.thumbnail.setImageDrawable(img);
		}
		
		return convertView;		
	}
	

	public boolean areAllItemsSelectable() {
        return true;
    }

    private synchronized Object getItemAtPosition(int position) {
    	// Maps both rows of an event to the same entry, e.g. positions 4 and 5 both return
    	// items.get(2).
    	return items.get(position/2);
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View result = null;
		Object obj = getItemAtPosition(position);

		if (obj != null) {
			Class<?> obj__class = obj.getClass();

			if (obj__class.equals(EventItem.class)) { 
				// An even position gives the header for the event title; an odd position gives its
				// detail row.
				if ((position % 2) == 0) {
					result = getView(((EventItem)obj).title, convertView);
				}
				else {
					result = getView(((EventItem)obj), convertView);
				}
			}
		}

		return result;

	}
	
	public synchronized void onDataSetChanged(List<EventItem> _items) {
    	items = _items;
		
		this.notifyDataSetChanged();

    }	
	
    public synchronized void onDataSetUpdated() {
    	this.notifyDataSetChanged();
    }
	
    public final EventItem getSelectedItem(int position) {
    	// Because of the position / 2 mapping, a tap on either the header row or the detail row
    	// yields the same event.
    	Object obj = getItemAtPosition(position);

		if (obj != null && obj.getClass().equals(EventItem.class)) {
			obj = (EventItem)obj;
		} else {
			obj = null;
		}

		return (EventItem)obj;
    }

	static class HeaderViewHolder {
        TextView title;
    }

    static class ItemViewHolder {
        TextView date;
        TextView venue;
        ImageView thumbnail;
    }

}
