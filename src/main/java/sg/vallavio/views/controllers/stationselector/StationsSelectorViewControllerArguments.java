package sg.vallavio.views.controllers.stationselector;

import android.view.View;

import java.util.List;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

/**
 * Adds the station list to the title controller arguments under STATION_ITEMS_KEY.
 */
public class StationsSelectorViewControllerArguments extends TitleViewControllerArguments{
	public static final String STATION_ITEMS_KEY = "stationItems";

	/**
	 * Arguments for StationsSelectorViewController, which shows the stations that are available to select.
	 * 	The StationsSelectorViewController checks whether the station themes are ready, showing the loading view until then.
	 *  User can use this view controller to select a new station to be tuned in.
	 *  
	 * @param _activity - Reference to the activity
	 * @param _controllerView - The view to consume
	 * @param _listener - Callback
	 * @param _bAutoUpdateCommonUI - Passed on to the title view controller arguments
	 * @param _title - The title bar view controller
	 * @param _stationItems - Station items
	 */
	public StationsSelectorViewControllerArguments(RadioactiveActivity _activity,
			View _controllerView, IRadioactiveViewListener _listener,
			boolean _bAutoUpdateCommonUI, TitleBar _title, List<StationItem> _stationItems) {
		super(_activity, _controllerView, _listener, _bAutoUpdateCommonUI, _title);
		arguments.put(STATION_ITEMS_KEY, _stationItems);		
	}
	/**
	 * Every value is null or false, so getStationItems returns whatever the parent stores for a
	 * null list.
	 */
	public StationsSelectorViewControllerArguments(){
		this(null, null, null, false, null, null);
	}	
	
	// - Station Items
	public List<StationItem> getStationItems(){
		// Unchecked cast: this returns whatever was put under STATION_ITEMS_KEY, so only a List of
		// StationItem should be stored there.
		return (List<StationItem>) arguments.get(STATION_ITEMS_KEY);
	}
}
