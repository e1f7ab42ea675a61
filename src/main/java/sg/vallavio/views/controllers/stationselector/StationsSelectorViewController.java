/*
 * Shows the selectable stations in a ListView and keeps each station's readiness in step with the
 * themes manager. The constructor finds the optional background, tuned-to and list views by name,
 * shows a loading view and runs checkThemeReady. That check reschedules itself every second on the
 * activity handler until every station's theme is unzipped. onConfigUpdated turns parsed config
 * into StationItem objects and passes them to updateStations, which swaps in a new adapter and
 * restarts the check if the previous one had finished. A tap on a ready row is forwarded when the
 * listener implements StationsListener.
 */
package sg.vallavio.views.controllers.stationselector;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.config.parser.IConfigParser;
import sg.vallavio.app.config.parser.ParserFactory;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.themes.Theme;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class StationsSelectorViewController extends TitleViewController {
	// - Interfaces		
	public static interface StationsListener extends IRadioactiveViewListener{
		/**
		 * called when station is selected
		 * @param stationId
		 */
		void Stations__onStationSelected(String stationId);
	}	
	
	// - UI Related
	protected LoadingViewController view_loading = null;

	// - Views
	protected final ListView list_stations;
	/**
	 * These views are final but come from the layout. Every branch below assigns them, using null
	 * when RadioactiveApp.shared is missing or the view is absent or of another type.
	 */
	protected final ImageView img_tunedTo;
	protected final ImageView img_bg;

	// - Variables	
	protected boolean isInitialized = false;
	/**
	 * The adapter holds this same list, so setIsReady calls in checkThemeReady reach the rows
	 * directly.
	 */
	protected List<StationItem> stationItems = new ArrayList<StationItem>();
	protected StationsListAdapter stationsAdapter;
	

	public StationsSelectorViewController(StationsSelectorViewControllerArguments args) {
		this(args.getMainActivity(), args.getControllerView(), args.getRadioactiveViewListener(), args.getTitleBar(), args.getStationItems());
	}

	public StationsSelectorViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, List<StationItem> _stationItems) {
		super(activity, _controllerView, _listener, false, _title);		
		stationItems = _stationItems;
		stationsAdapter = new StationsListAdapter(mainActivity, stationItems);

		if (RadioactiveApp.shared != null){
			LayoutInflater inflater = LayoutInflater.from( mainActivity );
			
			// - Others
			view_loading = new LoadingViewController( mainActivity, inflater.inflate(RadioactiveApp.shared.getLayoutIdForName("common_loading"), (ViewGroup) findViewById( RadioactiveApp.shared.getViewIdForName("stations__loading") )), this, true);
			view_loading.setVisibility(View.VISIBLE);
		
			// - View Images
			View tunedToView = findViewById( RadioactiveApp.shared.getViewIdForName("stations__img_tunedTo") );
			if ( tunedToView != null && tunedToView instanceof ImageView ){
				img_tunedTo = (ImageView) tunedToView;
			}else{
				img_tunedTo = null;
			}
			
			// - Background
			View bgView = findViewById( RadioactiveApp.shared.getViewIdForName("stations__img_bg") );
			if ( bgView != null && bgView instanceof ImageView ){
				img_bg = (ImageView) bgView;
			}else{
				img_bg = null;
			}		
		
			// - Main List
			View listView = findViewById(RadioactiveApp.shared.getViewIdForName("stations__list"));
			if (listView != null && listView instanceof ListView){
				list_stations = (ListView) listView;
				list_stations.setAdapter(stationsAdapter);
				list_stations.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(
							AdapterView<?> parent, android.view.View view, int pos, long id) {
						// The adapter is read from the list rather than from the field, so after
						// updateStations a tap resolves against the new items. Taps on rows whose
						// theme is not ready are ignored.
						StationsListAdapter adapter = ((StationsListAdapter)list_stations.getAdapter());
						final StationItem item = adapter.getSelectedItem(pos);
						if (item.getIsReady()){
							IRadioactiveViewListener m_listener = listener.get();
							if (m_listener instanceof StationsListener ){
								((StationsListener) m_listener).Stations__onStationSelected(item.getId());
							}
						}							
					}					
				});				
			}else{
				list_stations = null;
			}			
		}else{
			list_stations = null;
			img_tunedTo = null;
			img_bg = null;
		}

		// - Initialize
		initViewImages();
		// The first check runs synchronously. With an empty list it finishes at once, and the
		// loading view stays up until updateStations removes it.
		checkThemeReady.run();
	}
	
	@Override
	public void setBackgroudDrawable(Drawable image) {
		if (img_bg != null){
			if (image != null){
				img_bg.setImageDrawable(image);		
			}else{
				img_bg.setVisibility(View.GONE);
			}
		}else{
			super.setBackgroudDrawable(image);
		}	
	}

	/**
	 * Update station list
	 * @param _stationItems
	 */
	public synchronized void updateStations(List<StationItem> _stationItems){
		stationItems = _stationItems;

		if (list_stations != null){
			stationsAdapter = null;
			stationsAdapter = new StationsListAdapter(mainActivity, stationItems);
			list_stations.setAdapter(stationsAdapter);	
		}
		
		initViewImages();
		// The check is restarted only when the last one finished. A check still queued keeps
		// running and reads the new stationItems on its next pass.
		if (isInitialized){
			isInitialized = false; // reset to allow re-initialization
			checkThemeReady.run();
		}

		// The loading view is dropped whenever a list arrives, even if none of its stations are
		// ready yet.
		if (view_loading != null){
			view_loading.deflate();
			view_loading = null;
		}
	}
	
	protected final Runnable checkThemeReady = new Runnable(){
		@Override
		public void run() {		
			// Any queued copy is cleared first, so calling run directly while a check is pending
			// does not leave two loops running.
			mainActivity.mHandler.removeCallbacks(checkThemeReady);
			boolean allStationsReady = true;
			for (StationItem station : stationItems){
				Theme stationTheme = mainActivity.themesManager.getTheme(station.getThemeName());

				if (stationTheme != null){
					// Readiness copies the theme's unzipped state, and the adapter is notified
					// only when that state changes.
					if (station.getIsReady() != stationTheme.isUnzipped()){
						station.setIsReady(stationTheme.isUnzipped());
						stationsAdapter.onDataSetUpdated();
					}
					
					allStationsReady &= station.getIsReady(); // note: needs to use "&=" => calls getIsReady is "&"

					// The first ready station removes the loading view and reloads the themed
					// images.
					if ( view_loading != null && station.getIsReady() ){
						view_loading.deflate();
						view_loading = null;
						initViewImages();
					}	
				}else{
					// A station for which getTheme returns null is treated as ready at once.
					station.setIsReady(true);
					stationsAdapter.onDataSetUpdated();
					
					if ( view_loading != null ){
						view_loading.deflate();
						view_loading = null;
					}						
				}
			}		
			
			if (!allStationsReady){
				mainActivity.mHandler.postDelayed(checkThemeReady, 1000);
			}else{
				isInitialized = true;
			}		
		}		
	};	
	
	public ListView getListView(){
		return list_stations;
	}

	public StationsListAdapter getListAdapter(){
		return stationsAdapter;
	}	

	@Override
	public void onConfigUpdated(JSONObject config, boolean bFromCache) {
		// - Parse data with parser
		IConfigParser configParser = ParserFactory.getParser(RadioactiveApp.shared.getStationConfigParser(), config, new Object[]{false});
		if (configParser != null){
			final Object obj = configParser.parse();
			if (obj instanceof List<?>){
				ArrayList<StationItem> items = new ArrayList<StationItem>();
				try{
					// The cast is unchecked. A non-String element throws ClassCastException in the
					// loop header, and the catch then skips the update entirely.
					List<String> orderedStations = (List<String>) obj;
					for (String stationId : orderedStations){
						// Ids missing from the available stations map are dropped, so the items
						// keep the parsed order minus unknown stations.
						final MusicStation musicStation = RadioactivePrefs.shared().availableStations.get(stationId);
						if (musicStation != null){
							final Drawable stationImage;		
							// Without a logo URL the themed button drawable named after the id is
							// used, e.g. station__btn_jazz for id jazz. Otherwise the cached logo
							// file is loaded.
							if (StringUtils.IsNullOrEmpty(musicStation.logoUrl)){
								stationImage = mainActivity.themesManager.getButtonDrawable("station__btn_" + musicStation.id);
							}else{
								stationImage = RadioactiveCacheManager.GetFileDrawable( RadioactiveCacheManager.GetAbsoluteFilenameFromUrl( musicStation.logoUrl ), true );
							}
							
							// Items start not ready and without a divider or image URL;
							// checkThemeReady sets readiness later. A station with no theme object
							// gets an empty theme name.
							items.add( new StationItem(musicStation.id, musicStation.name, musicStation.description, (musicStation.theme == null) ? "" : musicStation.theme.optString("theme"), stationImage, null, false) );
						}
					}
					
					updateStations(items);
				}catch(ClassCastException ex){
					ex.printStackTrace();				
				}
			}
		}
	}
	
	// - Custom
	@Override
	public void initViewImages(){
		super.initViewImages();

		// - Tuned to panel image
		if (img_tunedTo != null){
			img_tunedTo.setImageDrawable( mainActivity.themesManager.getImageDrawable( "station__tunedto" ) );
		}	

		// - List image refreshing
		if (list_stations != null){
			// Forces visible rows back through getView so that they pick up the new drawables.
			list_stations.invalidateViews();
		}	
	}	
}
