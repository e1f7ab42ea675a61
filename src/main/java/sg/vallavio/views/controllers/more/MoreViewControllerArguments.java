/*
 * Argument bundle for MoreViewController. It extends the title-bar arguments with a second
 * TitleBar, stored in the inherited arguments map under CHILD_TITLEBAR and read back by
 * getChildTitleBar.
 */
package sg.vallavio.views.controllers.more;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class MoreViewControllerArguments extends TitleViewControllerArguments {

	public static final String CHILD_TITLEBAR = "child_title";

	//==========================================================================

	public MoreViewControllerArguments() {
		// Every value is null or false, so getChildTitleBar returns null for this form.
		this(null, null, null, false, null, null);
	}

	//==========================================================================

	public MoreViewControllerArguments(RadioactiveActivity _activity, View _controllerView, IRadioactiveViewListener _listener, boolean _bAutoUpdateCommonUI, TitleBar _title, TitleBar _childTitle) {
		super(_activity, _controllerView, _listener, _bAutoUpdateCommonUI, _title);

		arguments.put(CHILD_TITLEBAR, _childTitle);
	}

	//==========================================================================

	public TitleBar getChildTitleBar() {
		// The cast holds only while the value under this key is a TitleBar or null; any other
		// object put there makes it throw ClassCastException.
		return (TitleBar) arguments.get(CHILD_TITLEBAR);
	}

	//==========================================================================
}
