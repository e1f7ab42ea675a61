/*
 * Packs a TitleBar into the argument map inherited from RadioactiveViewControllerArguments under
 * the "titleBar" key, beside the activity, view, listener and auto-update flag, and reads it back
 * with a cast. The no-argument constructor stores null for every value, so getTitleBar then
 * returns null.
 */
package sg.vallavio.views.controllers.title;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.factory.RadioactiveViewControllerArguments;

public class TitleViewControllerArguments extends
		RadioactiveViewControllerArguments
{
	public static final String TITLE_BAR_KEY 		= "titleBar";	

	public TitleViewControllerArguments()
	{
		this(null, null, null, false, null);
	}

	public TitleViewControllerArguments(RadioactiveActivity _activity,
			View _controllerView,
			IRadioactiveViewListener _listener,
			boolean _bAutoUpdateCommonUI,
			TitleBar _title)
	{
		super(_activity, _controllerView,_listener, _bAutoUpdateCommonUI);
		
		this.arguments.put(TitleViewControllerArguments.TITLE_BAR_KEY, _title);
	}

	public TitleBar getTitleBar() 
	{
		return (TitleBar)this.arguments.get(TitleViewControllerArguments.TITLE_BAR_KEY);
	}
}
