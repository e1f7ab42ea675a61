/*
 * Lists the chart groups from the configuration's "charts" array and opens a ChartViewController
 * for a tapped group by stacking it on the main view. onConfigUpdated parses the groups into items
 * and queues downloads for logos not yet cached. It also toggles the empty label and attaches a
 * fresh adapter. It then rebuilds itemsUrls, so a completed download of a small logo redraws the
 * list. The constructor sets up the list and header, registers with the service, loads the cached
 * config and finally themes images.
 */
package sg.vallavio.views.controllers.program.chart;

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

public class ChartGalleryViewController extends TitleViewController {

	public final List<ChartGroup> items = new ArrayList<ChartGroup>();
	/**
	 * Maps each group's url_logo_small to its index. With duplicate URLs the last index wins, but
	 * only the key's presence is checked.
	 */
	private final HashMap<String, Integer> itemsUrls = new HashMap<String, Integer>();
	protected ChartGalleryListAdapter adapter = null;
	protected final ListView list_sections;

	public ChartGalleryViewController(final RadioactiveActivity _activity, final View _controllerView,
			final IRadioactiveViewListener _listener, final TitleBar _title) {
		super(_activity, _controllerView, _listener, true, _title);

		// The layout must contain list_sections, or the next line fails on a null list.
		this.list_sections = (ListView) this.findViewById(RadioactiveApp.shared.getViewIdForName("list_sections"));
		this.list_sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ChartGalleryListAdapter _adapter = (ChartGalleryListAdapter)ChartGalleryViewController.this.list_sections.getAdapter();
				final ChartGroup item = _adapter.getSelectedItem(pos);
				if (item != null) {
					// getSelectedView reads items.get(pos), which matches the adapter's position
					// because the adapter wraps this same items list.
					ChartGalleryViewController.this.mainActivity.view_main.showView(ChartGalleryViewController.this.getSelectedView(pos), MainViewController.ShowType.STACK_ADD);
				}
			}
		});
		
		View views_temp = findViewById(RadioactiveApp.shared.getViewIdForName("chart_header"));
		if (views_temp instanceof TextView) {
			mainActivity.themesManager.themeTextLabel((TextView)views_temp, "chart_header");
		}

		mainActivity.service.registerListener(this);
		// The first fill uses the config stored in prefs, marked as from cache.
		onConfigUpdated(RadioactivePrefs.shared().config, true);
		this.initViewImages();
	}
	
	@Override
	public void onConfigUpdated(JSONObject config, boolean bFromCache) {
		super.onConfigUpdated(config, bFromCache);
		
		try {
			// A missing "charts" array throws here, before items is cleared, so the previous
			// groups and adapter stay as they were.
			JSONArray json_charts = config.getJSONArray("charts");
			
			final RadioactiveServiceConnection serviceConnection = mainActivity.service;
			items.clear();
			int numCharts = json_charts.length();
			for (int i = 0; i < numCharts; i++) {
				try
	    	    {
	    	    	// Malformed groups come back null and are skipped. A JSONException on one
	    	    	// entry is caught here, so the remaining entries still load.
	    	    	ChartGroup chartGroup = ChartGroup.LoadFromJSON(json_charts.getJSONObject(i));
					if (chartGroup != null) {
						// A download is queued only for a non-empty URL that has no cached file
						// yet, so cached logos are not fetched again.
						if (
								!(StringUtils.IsNullOrEmpty(chartGroup.url_logo)) && 
								(!RadioactiveCacheManager.IsFileExistFromUrl(chartGroup.url_logo))
								) {
							serviceConnection.doDownloadAndStoreToCache(chartGroup.url_logo, true);
						}
						if (
								!(StringUtils.IsNullOrEmpty(chartGroup.url_logo_small)) && 
								(!RadioactiveCacheManager.IsFileExistFromUrl(chartGroup.url_logo_small))
								) {
							serviceConnection.doDownloadAndStoreToCache(chartGroup.url_logo_small, true);
						}
	    	    		items.add(chartGroup);
					}
	    	    }
	    	    catch(JSONException e)
	    	    {
	    	        e.printStackTrace();
	    	    }
			}
			
			// With no usable groups, the empty label is made visible, otherwise it is hidden.
			final View empty = findViewById(RadioactiveApp.shared.getViewIdForName("chart__lbl_empty"));
			if (empty != null) {
				empty.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
			}
			
			// Each config update builds a new adapter over the items list itself, then
			// onDataSetChanged indexes the small logos.
			adapter = new ChartGalleryListAdapter(mainActivity, items);
			list_sections.setAdapter(adapter);
			onDataSetChanged();
		}
	    catch(JSONException e)
	    {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Requests every group's logo and small logo whether or not they are cached already, and
	 * leaves items and the views untouched.
	 */
	public static void downloadImages(JSONObject config, final RadioactiveServiceConnection serviceConnection) {
		try {
			JSONArray json_charts = config.getJSONArray("charts");
			int numCharts = json_charts.length();
			for (int i = 0; i < numCharts; i++) {
				try
	    	    {
	    	    	ChartGroup chartGroup = ChartGroup.LoadFromJSON(json_charts.getJSONObject(i));
					if (chartGroup != null) {
						if (!(StringUtils.IsNullOrEmpty(chartGroup.url_logo))) {
							serviceConnection.doDownloadAndStoreToCache(chartGroup.url_logo, true);
						}
						if (!(StringUtils.IsNullOrEmpty(chartGroup.url_logo_small))) {
							serviceConnection.doDownloadAndStoreToCache(chartGroup.url_logo_small, true);
						}
					}
	    	    }
	    	    catch(JSONException e)
	    	    {
	    	        e.printStackTrace();
	    	    }
			}
		}
	    catch(JSONException e)
	    {
	        e.printStackTrace();
	    }
	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(
			final String fileUrl, final boolean bCompletedWithError) {

		super.RadioactiveService__onFileDownloadOperationCompleted(
				fileUrl, bCompletedWithError);

		// Redraws only after a successful download of a URL present in itemsUrls, which holds
		// small logos only. Completed full-size logo downloads do not redraw the list.
		if (!bCompletedWithError && ((itemsUrls.get(fileUrl) == null?(-1):(itemsUrls.get(fileUrl).intValue())) != -1)) {
			adapter.onDataSetUpdated();
		}
	}

	/**
	 * Must run after adapter is assigned, since it ends by calling the adapter.
	 */
	protected void onDataSetChanged() {
		this.itemsUrls.clear();
		for (int i=0; i < this.items.size(); i++) {
			final ChartGroup entry = this.items.get(i);
			this.itemsUrls.put(entry.url_logo_small, i);
		}
		this.adapter.onDataSetUpdated();
	}
	
	/**
	 * Each tap builds a new ChartViewController from the inflated "chart" layout, with this
	 * controller as listener and the shared title bar.
	 */
	protected RadioactiveViewController getSelectedView(int pos) {
		final ChartViewController v = new ChartViewController(mainActivity, LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("chart"), null), this, title, items.get(pos));
		return (v);
	}
}
