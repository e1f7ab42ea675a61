/*
 * Carries the activity, the controller's view, its listener and the auto-update flag into a
 * controller's constructor. Subclass values go in a shared map, and the factory casts these
 * arguments to the subclass its controller type needs.
 */
package sg.vallavio.views.factory;

import android.view.View;

import java.util.HashMap;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;

/**
 * The constructor arguments every controller takes; subclasses keep their own ones in arguments
 * under their keys.
 */
public class RadioactiveViewControllerArguments {
	/**
	 * Filled and read by subclasses under their own keys; nothing is put in it here.
	 */
	protected final HashMap<String, Object> arguments = new HashMap<String, Object>();

	private final RadioactiveActivity mainActivity;
	private final View controllerView;
	private final IRadioactiveViewListener listener;
	private final boolean bAutoUpdateCommonUI;

	/**
	 * Each value is stored as given, with no null check.
	 */
	public RadioactiveViewControllerArguments(RadioactiveActivity _mainActivity, View _controllerView,
			IRadioactiveViewListener _listener, boolean _bAutoUpdateCommonUI) {
		mainActivity = _mainActivity;
		controllerView = _controllerView;
		listener = _listener;
		bAutoUpdateCommonUI = _bAutoUpdateCommonUI;
	}

	public RadioactiveActivity getMainActivity() {
		return mainActivity;
	}

	public View getControllerView() {
		return controllerView;
	}

	public IRadioactiveViewListener getRadioactiveViewListener() {
		return listener;
	}

	public boolean getAutoUpdateCommonUI() {
		return bAutoUpdateCommonUI;
	}
}
