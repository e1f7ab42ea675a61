/*
 * Screen that lists the events found in the configuration's "events" array and opens a detail
 * screen when one is tapped. onConfigUpdated rebuilds the shared items list in place and creates
 * the adapter once over that same list. onDataSetChanged then indexes thumbnail URLs by position
 * and refreshes the rows. When the service reports a finished download whose URL is one of those
 * thumbnails, the list is redrawn so the cached image appears. downloadImages is a static helper
 * that queues thumbnail and poster downloads for events not yet in the cache.
 */
package sg.vallavio.views.controllers.event;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class EventGalleryViewController extends TitleViewController {
	
	public final List<EventItem> items = new ArrayList<EventItem>();
	/**
	 * Only whether a URL is present is used; when two events share a thumbnail, the later position
	 * wins.
	 */
	private final HashMap<String,Integer> itemsUrls = new HashMap<String, Integer>(); // url -> pos
	
	private EventGalleryListAdapter adapter = null;
	
	public final ListView list_sections;
	protected final TextView lbl_event_header;
	protected final TextView lbl_empty;
	
	public EventGalleryViewController(RadioactiveActivity _activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title) {
		
		super(_activity, _controllerView, _listener, true, _title);
		
		list_sections = (ListView)findViewById(RadioactiveApp.shared.getViewIdForName("list_sections"));
		
		list_sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {				
				
				EventGalleryListAdapter _adapter = (EventGalleryListAdapter) list_sections.getAdapter();
				// There are twice as many rows as events. getSelectedItem and getSelectedView both
				// halve the position, so a tap on either row of an event opens that event.
				EventItem item = _adapter.getSelectedItem(pos);
								
				if (item != null) {
					mainActivity.view_main.showView(getSelectedView(pos),MainViewController.ShowType.STACK_ADD);
				}				
				
			}
		});	
		
		View temp = findViewById(RadioactiveApp.shared.getViewIdForName("event_header"));

		if (temp instanceof TextView)
			lbl_event_header = (TextView)temp;
		else
			lbl_event_header = null;
		
		temp = findViewById(RadioactiveApp.shared.getViewIdForName("event__lbl_empty"));
		if (temp instanceof TextView)
			lbl_empty = (TextView)temp;
		else
			lbl_empty = null;
		
		
        mainActivity.service.registerListener(this);
        // Fills the list right away from the stored configuration, passing true to mark it as
        // coming from cache.
        this.onConfigUpdated(RadioactivePrefs.shared().config, true);
        
        this.initViewImages();
	}

	@Override
	public void initViewImages() {
		super.initViewImages();
		if (lbl_event_header != null) {
			mainActivity.themesManager.themeTextLabel(lbl_event_header, "event_header");
		}
		
		if (lbl_empty != null) {
			mainActivity.themesManager.themeTextLabel(lbl_empty, "event_lbl_empty");
		}		
	}	

	@Override
	public void onConfigUpdated(JSONObject config, boolean bFromCache) {
		super.onConfigUpdated(config, bFromCache);
		
		try {
			// If the configuration has no "events" array, getJSONArray throws and the whole update
			// is skipped, leaving the previous items on screen.
			JSONArray json_events = config.getJSONArray("events");
			items.clear();
			
			int numEvents = json_events.length();
			for (int i=0;i<numEvents;i++) {
				try {
					// An event missing a required field comes back null and is left out, so the
					// list can be shorter than the JSON array.
					EventItem eventItem = EventItem.LoadFromJSON(json_events.getJSONObject(i));
					if (eventItem != null) {
						items.add(eventItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (items.size() == 0) {
				if (lbl_empty != null) {
					lbl_empty.setVisibility(View.VISIBLE);
				}
			} else if (lbl_empty != null) {
				lbl_empty.setVisibility(View.GONE);
			}
			
			// The adapter holds a reference to this same items list, so it is created only once;
			// later updates change the list and just notify.
			if (adapter == null) {
				adapter = new EventGalleryListAdapter(mainActivity, items);
				list_sections.setAdapter(adapter);
			}
			
			onDataSetChanged();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only URLs with no cached file are requested, so calling this again after the downloads
	 * finish queues nothing new.
	 */
	public static void downloadImages(JSONObject config, RadioactiveServiceConnection serviceConnection) {
		JSONArray json_events = config.optJSONArray("events");

		if (json_events != null) {

			int numEvents = json_events.length();

			for (int i=0;i<numEvents;i++) {

				try {
					EventItem eventItem = EventItem.LoadFromJSON(json_events.getJSONObject(i));

					if (eventItem != null) {

						if (!StringUtils.IsNullOrEmpty(eventItem.url_thumbnail)
								&& !RadioactiveCacheManager.IsFileExistFromUrl(eventItem.url_thumbnail)) {
							serviceConnection.doDownloadAndStoreToCache(eventItem.url_thumbnail, true);
						}

						if (!StringUtils.IsNullOrEmpty(eventItem.url_poster)
								&& !RadioactiveCacheManager.IsFileExistFromUrl(eventItem.url_poster)) {
							serviceConnection.doDownloadAndStoreToCache(eventItem.url_poster, true);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}	
	
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		
		if (!bCompletedWithError) {
			
			// Only completions for a known thumbnail URL trigger a redraw; poster downloads and
			// other files are ignored here.
			int newP = itemsUrls.get(fileUrl) == null?-1:itemsUrls.get(fileUrl);
			if (newP != -1) {
				adapter.onDataSetUpdated();
			}
			
		}
		
	}
    
    
	protected void onDataSetChanged() {
    	
		// The index is rebuilt from scratch so positions match the freshly loaded list.
		this.itemsUrls.clear();
		
		for(int pos = 0; pos<this.items.size(); pos++) {
    	    EventItem entry = this.items.get(pos);
    	    
    	    this.itemsUrls.put(entry.url_thumbnail, pos);
    	}		
		
    	this.adapter.onDataSetUpdated();
    }	
	
	/**
	 * Builds a new detail controller for the event at row pos, halving pos as the adapter does,
	 * e.g. row 3 opens items.get(1).
	 */
	RadioactiveViewController getSelectedView(int pos) {
		return new EventViewController(this.mainActivity, 
        		LayoutInflater.from(this.mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("event"), null), 
        		this, 
        		this.title, 
        		this.items.get(pos/2));	
	}

}
