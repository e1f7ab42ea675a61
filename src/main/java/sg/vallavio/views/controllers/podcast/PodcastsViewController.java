/*
 * Builds the podcasts screen from the app config and opens feed and episode views stacked on the
 * main view. The constructor inflates a loading view, finds the optional background image and
 * empty label, and registers with the service. It then runs onConfigUpdated on the cached config
 * before theming. onConfigUpdated parses the podcasts array into sections, queues the thumbnail
 * URLs of loaded sections for caching, and builds a PodcastsSectionsViewController that calls back
 * into this class. The loading view is removed on success; if it is still present when parsing
 * ends, it switches to an error message.
 */
package sg.vallavio.views.controllers.podcast;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class PodcastsViewController extends TitleViewController implements PodcastsSectionsViewController.Listener {

	/**
	 * Rebuilt on every onConfigUpdated that finds a podcasts array and finishes parsing; null
	 * until then.
	 */
	protected PodcastsSectionsViewController view_sections = null;
	/**
	 * Non-null only until the first successful config load; the finally block of onConfigUpdated
	 * uses it as the flag for whether to show the load error.
	 */
	protected LoadingViewController view_loading = null;
	
	/**
	 * Last image passed to setBackgroudDrawable, reused for every feed and episode view opened
	 * from here.
	 */
	protected Drawable background_image = null;

	public PodcastsViewController(RadioactiveActivity _activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title) {
		super(_activity, _controllerView, _listener, false, _title);
		// The loading view and background image are looked up only when the shared app instance
		// exists; otherwise img_bg stays null and backgrounds go to the superclass.
		if(RadioactiveApp.shared != null) {
			LayoutInflater inflater = LayoutInflater.from(mainActivity);
			
			view_loading = new LoadingViewController(mainActivity,
				inflater.inflate( RadioactiveApp.shared.getLayoutIdForName("common_loading"),
							(ViewGroup)findViewById(RadioactiveApp.shared.getViewIdForName("podcasts__loading"))
						),
				this,true);
			
			View v = findViewById(RadioactiveApp.shared.getViewIdForName("podcasts__img_bg"));
			if( v instanceof ImageView ){
				img_bg = (ImageView)v;
			} else {
				img_bg = null;
			}
		} else {
			img_bg = null;
		}
		View v = findViewById(RadioactiveApp.shared.getViewIdForName("podcasts__lbl_empty"));
		if( v instanceof TextView ){
			lbl_empty=(TextView)v;
		} else {
			lbl_empty=null;
		}
		// The service connection must be available here, since onConfigUpdated below also uses it
		// to queue thumbnail downloads.
		mainActivity.service.registerListener(this);
		
		// The first pass uses the cached config; if that has no podcasts array, an existing
		// loading view flips to its error message right away.
		onConfigUpdated(RadioactivePrefs.shared().config, true);
		
		initViewImages();
		
	}

	/**
	 * Assigned in every constructor branch; null when the layout has no ImageView with that id.
	 */
	protected final ImageView img_bg;
	protected TextView lbl_empty;
	
	@Override
	public void setBackgroudDrawable(Drawable image) {
		background_image = image;
		// Without its own image view the background goes to the superclass; a null image hides
		// img_bg rather than clearing it.
		if(img_bg != null) {
			if(image != null)
				img_bg.setImageDrawable(image);
			else
				img_bg.setVisibility(View.GONE);
		} else {
			super.setBackgroudDrawable(image);
		}
	}
	
	@Override
	public void initViewImages() {
		super.initViewImages();
		if(lbl_empty!=null)
			mainActivity.themesManager.themeTextLabel(lbl_empty, "podcasts_lbl_empty");
	}

	@Override
	public void onConfigUpdated(JSONObject config, boolean bFromCache) {
		super.onConfigUpdated(config, bFromCache);
		try {
			JSONArray json_sections = config.optJSONArray("podcasts");
			ArrayList<PodcastsViewSection> sections = new ArrayList<PodcastsViewSection>();
			
			// Returning here still runs the finally block, so a missing podcasts array shows the
			// load error while the loading view remains.
			if(json_sections == null) {
				return;
			}
			
	    	RadioactiveServiceConnection serviceConnection = mainActivity.service;
			
			// process arrays
			for(int i = 0, l=json_sections.length(); i<l; ++i) {
				// Each section is parsed on its own: a JSONException drops only that section, and
				// a null from LoadFromJSON skips it too.
				try {
					PodcastsViewSection section = PodcastsViewSection.LoadFromJSON(json_sections.getJSONObject(i));
					if(section != null){
						sections.add(section);
						
						for(PodcastsViewFeed feed : section.feeds){
							for(PodcastsViewFeed.Entry entries : feed.entries){
								for(PodcastItem item : entries.items){
									if(!StringUtils.IsNullOrEmpty(item.thumbnailUrl)){
										// Thumbnails are requested during parsing, before any view
										// shows them; for example, a section with two feeds
										// holding three items each queues up to six downloads.
										serviceConnection.doDownloadAndStoreToCache(item.thumbnailUrl, true);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			PodcastsViewSection[] sectionsArray = sections.toArray(new PodcastsViewSection[0]);
			
			if(sectionsArray==null)
				return;
			// An empty result, such as an empty podcasts array or every section failing, shows the
			// empty label but still builds an empty section list below.
			if(sectionsArray.length==0 && lbl_empty != null ) {
				lbl_empty.setVisibility(View.VISIBLE);
			} else if(lbl_empty != null) {
				lbl_empty.setVisibility(View.GONE);
			}
			
			// A new controller is built over the same podcasts__sections view on each update, with
			// this class as its listener.
			view_sections = new PodcastsSectionsViewController(mainActivity, findViewById(RadioactiveApp.shared.getViewIdForName("podcasts__sections")), this, title, sectionsArray);
			view_sections.setVisibility(View.VISIBLE);
			
			// Clearing view_loading marks success, so the finally block skips the error message;
			// later config updates never show it again.
			if(view_loading != null)
			{
				view_loading.deflate();
				view_loading=null;
			}
			
		} finally {
			// Reached on the early return or on an unchecked exception, which still propagates
			// after the message is set.
			if(view_loading != null)
			{
				view_loading.onErrorLoading("Error downloading podcasts...");
			}
		}
	}

	/**
	 * Runs the same traversal as onConfigUpdated without touching any view, so thumbnails can be
	 * cached from a config alone; it returns silently when there is no podcasts array.
	 */
	public static void downloadImages(JSONObject config, RadioactiveServiceConnection serviceConnection)
	{
		JSONArray json_sections = config.optJSONArray("podcasts");
		ArrayList<PodcastsViewSection> sections = new ArrayList<PodcastsViewSection>();
		
		if(json_sections == null) {
			return;
		}
		
        // process arrays
		for(int i = 0, l=json_sections.length(); i<l; ++i) {
			try {
				PodcastsViewSection section = PodcastsViewSection.LoadFromJSON(json_sections.getJSONObject(i));
				if(section != null){
					sections.add(section);
					
					for(PodcastsViewFeed feed : section.feeds){
						for(PodcastsViewFeed.Entry entries : feed.entries){
							for(PodcastItem item : entries.items){
								if(!StringUtils.IsNullOrEmpty(item.thumbnailUrl)){
									serviceConnection.doDownloadAndStoreToCache(item.thumbnailUrl, true);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public PodcastsSectionsViewController getView_sections() {
		return view_sections;
	}

	@Override
	public void MoreSectionsList__openView_sectionFeed(PodcastsViewFeed selectedFeed, RadioactiveViewController view) {
		// The feed view is inflated without a parent and given this controller as its listener, so
		// callbacks from it reach this class.
		PodcastsFeedViewController viewFeed = new PodcastsFeedViewController(mainActivity,
			LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("podcasts_feed"), null),
			this,
			title,
			selectedFeed);
		if(background_image != null)
			viewFeed.setBackgroudDrawable(background_image);
		
		mainActivity.view_main.showView(viewFeed, MainViewController.ShowType.STACK_ADD);
	}

	@Override
	public void MoreSectionsList__openView_sectionItem(PodcastItem selectedItem, RadioactiveViewController view) {
		// Built the same way as a feed view, with the shared title bar and the stored background.
		PodcastViewController viewPodcast = new PodcastViewController(mainActivity,
			LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("podcast"), null),
			this,
			title,
			selectedItem);
		if(background_image != null)
			viewPodcast.setBackgroudDrawable(background_image);
		
		mainActivity.view_main.showView(viewPodcast, MainViewController.ShowType.STACK_ADD);
	}
}
