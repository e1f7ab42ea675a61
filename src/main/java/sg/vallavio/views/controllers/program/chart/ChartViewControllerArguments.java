/*
 * Extends the title-controller argument bundle with a ChartGroup stored under CHART_GROUP in the
 * inherited arguments map. ChartViewController's single-argument constructor reads it back through
 * getChartGroup.
 */
package sg.vallavio.views.controllers.program.chart;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class ChartViewControllerArguments extends TitleViewControllerArguments {
	public static final String CHART_GROUP = "chart_group";

	/**
	 * Stores null for every value, so getChartGroup returns null.
	 */
	public ChartViewControllerArguments() {
		this(null, null, null, false, null, null);
	}

	public ChartViewControllerArguments(final RadioactiveActivity _mainActivity, final View _controllerView,
			final IRadioactiveViewListener _listener, final boolean _bAutoUpdateCommonUI, final TitleBar _titleBar,
			final ChartGroup _chartGroup) {
		super(_mainActivity, _controllerView, _listener, _bAutoUpdateCommonUI, _titleBar);
		arguments.put(CHART_GROUP, _chartGroup);
	}

	public ChartGroup getChartGroup(){
		// Casts the map entry back; a value of another type under this key would throw
		// ClassCastException.
		return (ChartGroup)arguments.get(CHART_GROUP);
	}
}
